/*
 * String keys for stored settings: country selection, tab position, searched port ID and privacy.
 */
package jp.gr.java_conf.hanitaro.tide;

/**
 * キー定数
 */
public class PreferenceKey {
    public static final String SELECT_COUNTRY_INDEX = "KEY_SELECT_COUNTRY";
	public static final String TAB_POSITION = "KEY_TAB_POSITION";
    public static final String SEARCH_PORT_ID = "KEY_SEARCH_PORT_ID";
    public static final String PRIVACY = "KEY_PRIVACY";
}
