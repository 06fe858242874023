/*
 * Callback interface that receives a single long value through onValue.
 */
package app.jackpot;

public interface JackpotLogSendListener {
    void onValue(long value);
}
