/*
 * Drives ColorPickerPreference under Robolectric on a framework PreferenceActivity. open builds
 * the screen and taps the preference. shown renders the dialog as its colour text followed by the
 * opacity, red, green and blue seek bar positions, and press clicks a dialog button and runs
 * queued work. The tests check that cancel stores nothing. They check that moving one channel
 * keeps the others and that OK stores the value, tells the listener and reopens with it. They also
 * check how ColorManager falls back when nothing is saved.
 */
package jp.gr.java_conf.hanitaro.lib.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.hanitaro.lib.R;
import jp.gr.java_conf.hanitaro.tide.manager.ColorManager;

/**
 * ColorPickerPreference on another program's framework preference screen, and ColorManager's
 * saved colours.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerPreferenceTest {

    /**
     * An empty PreferenceActivity, so the preference runs on the framework preference classes
     * rather than the androidx ones.
     */
    public static class HostActivity extends PreferenceActivity {
    }

    private HostActivity host;
    private SharedPreferences sp;
    private ColorPickerPreference preference;
    /**
     * Values the change listener received, in order; the listener returns the true from add, so
     * each change is accepted.
     */
    private final List<Object> changes = new ArrayList<>();

    /**
     * A screen with the preference on it (key graph_bar, defaultColor black at opacity CC); the
     * user taps it.
     */
    private AlertDialog open() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        sp = PreferenceManager.getDefaultSharedPreferences(host);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "graph_bar")
                .addAttribute(R.attr.defaultColor, "#CC000000")
                .build();
        preference = new ColorPickerPreference(host, attrs);
        preference.setOnPreferenceChangeListener((changed, value) -> changes.add(value));
        PreferenceScreen screen = host.getPreferenceManager().createPreferenceScreen(host);
        screen.addPreference(preference);
        host.setPreferenceScreen(screen);
        // Running the queued main-thread work lets the list build its row, so that position 0 is
        // the preference; the second idle lets the dialog finish showing.
        shadowOf(Looper.getMainLooper()).idle();
        host.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) preference.getDialog();
    }

    private static String shown(AlertDialog dialog) {
        StringBuilder sb = new StringBuilder(((TextView) dialog.findViewById(R.id.colorTextView)).getText());
        for (int id : new int[] {R.id.opacitySeekBar, R.id.rSeekBar, R.id.gSeekBar, R.id.bSeekBar}) {
            sb.append(' ').append(((SeekBar) dialog.findViewById(id)).getProgress());
        }
        return sb.toString();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheDefaultColourAndCancelSavesNothing() {
        AlertDialog dialog = open();
        // 204 is 0xCC, the opacity from defaultColor, and black has 0 in all three channels.
        assertEquals("#CC000000 204 0 0 0", shown(dialog));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sp.contains("graph_bar"));
        assertEquals(0, changes.size());
    }

    @Test
    public void redSeekBarKeepsTheOpacityAndOkSavesTheColourAndTellsTheListenerAndItOpensWithIt() {
        AlertDialog dialog = open();
        SeekBar red = dialog.findViewById(R.id.rSeekBar);
        red.setProgress(255);
        // Calls the preference's listener method directly with fromUser true, as a drag by the
        // user would.
        preference.onProgressChanged(red, 255, true);
        assertEquals("#CCFF0000 204 255 0 0", shown(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xCCFF0000, sp.getInt("graph_bar", 0));
        assertEquals(List.of(0xCCFF0000), changes);

        // Reopening builds a new preference on a new host, so the colour must come from the saved
        // value and not from the earlier dialog.
        assertEquals("#CCFF0000 204 255 0 0", shown(open()));
        assertEquals(0xCCFF0000, new ColorManager(host).getColor("graph_bar"));
    }

    @Test
    public void colorManagerGivesTheResourceColourWhenNoneIsSaved() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ColorManager colorManager = new ColorManager(activity);
        assertEquals(activity.getColor(jp.gr.java_conf.hanitaro.tide.R.color.graph_bar), colorManager.getColor("graph_bar"));
        // For a key with nothing saved and no such colour, ColorManager is expected to return
        // opaque blue, 0xFF0000FF.
        assertEquals(0xFF0000FF, colorManager.getColor("no_such_colour"));
    }
}
