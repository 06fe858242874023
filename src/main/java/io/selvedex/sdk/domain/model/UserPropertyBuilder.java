package io.selvedex.sdk.domain.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects user properties (already typed, e.g. "string:abc") to be merged into the stored ones.
 */
public class UserPropertyBuilder {
  private final Map<String, Object> properties = new LinkedHashMap<>();

  public UserPropertyBuilder put(String key, Object value) {
    properties.put(key, value);
    return this;
  }

  public Map<String, Object> build() {
    return new LinkedHashMap<>(properties);
  }
}
