/*
 * Builds Calendar instances in the time zone of a port looked up through PortManager. portId is
 * static and shared by all callers; it starts at 321, setPortId changes it, and
 * getDisplayedCalendarInstance uses it. getCalendarInstance takes an explicit id instead.
 */
package jp.gr.java_conf.hanitaro.tide.calendar;

import java.util.Calendar;
import java.util.TimeZone;

import jp.gr.java_conf.hanitaro.tide.Port;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;

public class CalendarManager {
    private static int portId = 321;

    public static void setPortId(int portId) {
        CalendarManager.portId = portId;
    }

    public static Calendar getDisplayedCalendarInstance() {
        Port port = PortManager.getInstance().getPort(CalendarManager.portId);
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize.
        return Calendar.getInstance(TimeZone.getTimeZone(port.getTimezone()));
    }

    public static Calendar getCalendarInstance(int portId) {
        Port port = PortManager.getInstance().getPort(portId);
        return Calendar.getInstance(TimeZone.getTimeZone(port.getTimezone()));
    }
}
