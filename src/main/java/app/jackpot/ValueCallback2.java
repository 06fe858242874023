package app.jackpot;

/**
 * Single-method callback that receives one long value.
 */
public interface ValueCallback2 {
    void onValue(long value);
}
