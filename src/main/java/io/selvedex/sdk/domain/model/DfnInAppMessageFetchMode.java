package io.selvedex.sdk.domain.model;

/**
 * Whether in-app campaigns are fetched for the device or for the signed-in user.
 */
public enum DfnInAppMessageFetchMode {
  DEVICE_ID(0, "device_id"),
  USER_ID(1, "user_id");

  private final int value;
  private final String key;

  DfnInAppMessageFetchMode(int value, String key) {
    this.value = value;
    this.key = key;
  }

  public int getValue() {
    return value;
  }

  /** The name the campaign server takes in fetch_mode. */
  public String getKey() {
    return key;
  }

  /** Unknown values (and -1, "unset") give null. */
  public static DfnInAppMessageFetchMode fromInteger(int value) {
    for (DfnInAppMessageFetchMode mode : values()) {
      if (mode.value == value) {
        return mode;
      }
    }
    return null;
  }
}
