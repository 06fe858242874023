package io.selvedex.sdk.c;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

/**
 * Keeps the in-app message campaigns fetched from the server and shows them on the foreground
 * activity, on request or when a trigger event is logged.
 */
public interface InAppMessageManager {

  void fetch(Completion<Result<Empty>> completion);

  void getAll(Completion<Result<List<DfnInAppMessage>>> completion);

  void open(String campaignId, Completion<Result<Empty>> completion);

  void deleteAll();

  /** Opens the best campaign whose trigger matches this event, if any may be shown now. */
  void onEvent(String category, String name);
}
