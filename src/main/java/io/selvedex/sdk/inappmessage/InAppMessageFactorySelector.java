/*
 * Maps an in-app message's type string to one of three message factories, each built once from the
 * same ContentInfo. Every call for a given type therefore returns the same factory instance.
 */
package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Selects a factory that matches the in app message type
 */
public class InAppMessageFactorySelector {
  public final FullScreenMessageFactory fullScreenFactory;
  public final ModalMessageFactory modalFactory;
  public final StickyBannerMessageFactory stickyBannerFactory;

  public InAppMessageFactorySelector(ContentInfo contentInfo) {
    fullScreenFactory = new FullScreenMessageFactory(contentInfo);
    modalFactory = new ModalMessageFactory(contentInfo);
    stickyBannerFactory = new StickyBannerMessageFactory(contentInfo);
  }

  /**
   * An unknown type logs a warning and returns null, so callers must check for null; a null type
   * string makes the switch throw a NullPointerException.
   */
  public InAppMessageFactory selectFactory(DfnInAppMessage message) {
    switch (message.getType()) {
      case "sticky_banner":
        return stickyBannerFactory;
      case "full_screen":
        return fullScreenFactory;
      case "modal":
        return modalFactory;
      default:
        AbxLog.w("Invalid in app message type. Cannot get factory.", true);
        return null;
    }
  }
}
