package io.selvedex.sdk.domain.model;

import java.util.Map;

/**
 * The stored user properties and when they last changed (null when never saved).
 */
public class UserPropertyModel {
  public final Long updatedAt;
  public final Map<String, Object> properties;

  public UserPropertyModel(Long updatedAt, Map<String, Object> properties) {
    this.updatedAt = updatedAt;
    this.properties = properties;
  }
}
