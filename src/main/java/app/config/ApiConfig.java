/*
 * Holds the connect, read and write timeouts in milliseconds as public final fields. DEFAULT sets
 * each timeout through TimeUnit.SECONDS.toMillis(20). NetworkClient implementations receive an
 * ApiConfig when they create a call adapter factory.
 */
package app.config;

import java.util.concurrent.TimeUnit;

public final class ApiConfig {

    public static final Placeholder marker = new Placeholder();

    /**
     * Shared preset in which each timeout is 20 seconds, which is 20000 ms.
     */
    public static final ApiConfig DEFAULT = new ApiConfig(
            TimeUnit.SECONDS.toMillis(20),
            TimeUnit.SECONDS.toMillis(20),
            TimeUnit.SECONDS.toMillis(20),
            true,
            false,
            false,
            false,
            false
    );

    // ms
    public final long connectTimeoutMs;
    public final long readTimeoutMs;
    public final long writeTimeoutMs;

    public ApiConfig(long connectTimeoutMs,
              long readTimeoutMs,
              long writeTimeoutMs,
              boolean retry,
              boolean usingGzip,
              boolean normalDns,
              boolean isEncoding,
              boolean debug
              ) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.writeTimeoutMs = writeTimeoutMs;
    }

    public static final class Placeholder{}
}
