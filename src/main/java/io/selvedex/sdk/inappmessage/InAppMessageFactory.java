package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Builds the dialog that shows one in-app message on an activity. The caller shows it.
 */
public interface InAppMessageFactory {
  Dialog create(Activity activity, DfnInAppMessage message);
}
