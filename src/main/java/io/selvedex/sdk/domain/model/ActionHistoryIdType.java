package io.selvedex.sdk.domain.model;

/**
 * Whose action history a server call addresses: the device's or the signed-in user's.
 */
public enum ActionHistoryIdType {
  DEVICE_ID("device_id"),
  USER_ID("user_id");

  private final String value;

  ActionHistoryIdType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
