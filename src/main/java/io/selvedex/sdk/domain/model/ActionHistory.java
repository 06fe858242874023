/*
 * Immutable record of one action history entry: the constructor sets each field once and the
 * getters only return them, so a changed entry means building a new object.
 */
package io.selvedex.sdk.domain.model;

/**
 * One action history entry (a received push, for example). data holds the entry's JSON text.
 */
public class ActionHistory {
  private final String historyId;
  private final String actionType;
  private final long timestamp;
  private final String data;
  private final boolean synced;
  private final String token;

  /**
   * No argument is checked, so a null id, type, data or token passes straight through to its
   * getter.
   */
  public ActionHistory(String historyId, String actionType, long timestamp, String data, boolean synced, String token) {
    this.historyId = historyId;
    this.actionType = actionType;
    this.timestamp = timestamp;
    this.data = data;
    this.synced = synced;
    this.token = token;
  }

  public String getHistoryId() {
    return historyId;
  }

  public String getActionType() {
    return actionType;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getData() {
    return data;
  }

  public boolean isSynced() {
    return synced;
  }

  public String getToken() {
    return token;
  }
}
