/*
 * Contract for sending jackpot requests, either singly or as a list of parameter maps. Results
 * come back as a JackpotResponse or a Throwable through Kotlin Function1 callbacks, and the
 * contract also exposes the Context and request parameters.
 */
package app.jackpot;

import android.content.Context;

import com.navercorp.nng.android.core.api.entity.JackpotResponse;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface JackpotApi {
    Context getContext();
    void requestJackpotList(List<? extends Map<String, ? extends Object>> maps, final Function1<? super JackpotResponse, Unit> handler, final Function1<? super Throwable, Unit> onError);
    void requestJackpot(Map<String, ? extends Object> data, final Function1<? super JackpotResponse, Unit> handler, final Function1<? super Throwable, Unit> onError);
    Map<String, Object> getRequestParams();
}
