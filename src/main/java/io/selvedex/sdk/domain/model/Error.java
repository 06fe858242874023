/*
 * Failed Result holding only a message; its private constructor leaves of as the sole factory, and
 * isSuccess always returns false.
 */
package io.selvedex.sdk.domain.model;

public final class Error<T> extends Result<T> {
  public final String message;

  private Error(String message) {
    this.message = message;
  }

  public static <T> Error<T> of(String message) {
    return new Error<>(message);
  }

  @Override
  public boolean isSuccess() {
    return false;
  }

  @Override
  public String toString() {
    return "Error(" + message + ")";
  }
}
