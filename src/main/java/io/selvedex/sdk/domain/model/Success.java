/*
 * Successful Result holding one value, built only through of; isSuccess always returns true, and
 * toString wraps the value's own text.
 */
package io.selvedex.sdk.domain.model;

public final class Success<T> extends Result<T> {
  public final T value;

  private Success(T value) {
    this.value = value;
  }

  public static <T> Success<T> of(T value) {
    return new Success<>(value);
  }

  @Override
  public boolean isSuccess() {
    return true;
  }

  @Override
  public String toString() {
    return "Success(" + value + ")";
  }
}
