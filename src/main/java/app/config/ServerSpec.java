/*
 * Pairs a server's base URL with the NetworkClient used to call it.
 */
package app.config;

import app.config.client.NetworkClient;

public interface ServerSpec {

    String getBaseUrl();

    NetworkClient getClient();
}
