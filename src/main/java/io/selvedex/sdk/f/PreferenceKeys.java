/*
 * Names the DataRegistry keys as string constants whose text is the constant's name in lower case,
 * so a key seen in stored data maps straight back to its constant. The type prefix on each name
 * fixes how that key's value is written and read, and a PreferenceUpdate with one of these keys
 * and a null value removes the key instead.
 */
package io.selvedex.sdk.f;

/**
 * Keys of the DataRegistry. The prefix names the stored type: a key is always written and read
 * with that type.
 */
public final class PreferenceKeys {
    /**
     * Private and empty: the class only carries static constants and is not meant to be
     * instantiated.
     */
    private PreferenceKeys() {
    }

    public static final String BOOLEAN_IS_PUSH_ENABLE = "boolean_is_push_enable";
    public static final String BOOLEAN_IS_PUSH_ENABLE_OS = "boolean_is_push_enable_os";
    public static final String BOOLEAN_LOCATION_PERMISSION_GRANTED = "boolean_location_permission_granted";
    /**
     * Latitude and longitude are two separate double keys, so a location takes two writes, one per
     * key.
     */
    public static final String DOUBLE_LOCATION_LAT = "double_location_lat";
    public static final String DOUBLE_LOCATION_LNG = "double_location_lng";
    /**
     * Holds a DfnInAppMessageFetchMode value (0 for device, 1 for user); fromInteger turns any
     * other stored number, such as -1, into null.
     */
    public static final String INT_IN_APP_MESSAGE_FETCH_MODE_VALUE = "int_in_app_message_fetch_mode_value";
    /**
     * A long, not a boolean, even though the name speaks of a flag; read it as a long.
     */
    public static final String LONG_POP_UP_STOP_FLAG = "long_pop_up_stop_flag";
    /**
     * The push_db settings from here on are longs, including use_stacking and
     * use_title_for_stacking, so their on and off values are stored as numbers.
     */
    public static final String LONG_PUSH_DB_ARGB = "long_push_db_argb";
    public static final String LONG_PUSH_DB_IMPORTANCE = "long_push_db_importance";
    public static final String LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT = "long_push_db_notification_channel_light";
    public static final String LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE = "long_push_db_notification_channel_vibrate";
    public static final String LONG_PUSH_DB_PRIORITY = "long_push_db_priority";
    public static final String LONG_PUSH_DB_USE_STACKING = "long_push_db_use_stacking";
    public static final String LONG_PUSH_DB_USE_TITLE_FOR_STACKING = "long_push_db_use_title_for_stacking";
    public static final String LONG_PUSH_DB_VISIBILITY = "long_push_db_visibility";
    public static final String STRING_ABX_NOTIFICATION_ID = "string_abx_notification_id";
    public static final String STRING_IN_APP_MESSAGE_TOKEN = "string_in_app_message_token";
    public static final String STRING_LAST_FIRSTOPEN_ID = "string_last_firstopen_id";
    public static final String STRING_LOCATION_LWID = "string_location_lwid";
    public static final String STRING_PUSH_DB_LARGE_ICON_NAME = "string_push_db_large_icon_name";
    public static final String STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION = "string_push_db_notification_channel_description";
    public static final String STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME = "string_push_db_notification_channel_name";
    public static final String STRING_PUSH_DB_SMALL_ICON_NAME = "string_push_db_small_icon_name";
    public static final String STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT = "string_push_db_stacking_big_content_summary_text";
    public static final String STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE = "string_push_db_stacking_big_content_title";
    public static final String STRING_PUSH_DB_STACKING_CONTENT_TEXT = "string_push_db_stacking_content_text";
    public static final String STRING_PUSH_DB_STACKING_CONTENT_TITLE = "string_push_db_stacking_content_title";
    public static final String STRING_REGISTRATION_ID = "string_registration_id";
    public static final String STRING_DEVICE_ID = "string_device_id";
    /**
     * User properties are a single string key, so the whole property map is stored as one text
     * entry.
     */
    public static final String STRING_USER_PROPERTIES = "string_user_properties";
    public static final String BOOLEAN_SDK_DISABLED = "boolean_sdk_disabled";
    public static final String BOOLEAN_GDPR_PENDING = "boolean_gdpr_pending";
    public static final String LONG_LAST_PAUSE_TIME = "long_last_pause_time";
    public static final String LONG_EVENT_SEQUENCE = "long_event_sequence";
    public static final String STRING_DEEPLINK_REMOVE_PARAMS = "string_deeplink_remove_params";
}
