package app.config.client;

import app.config.ApiConfig;

import c.f;

import java.util.List;
import java.util.Map;

import okhttp3.u;

/**
 * Supplies the dispatcher, interceptors and headers. createCall receives the timeouts held in
 * ApiConfig.
 */
public interface NetworkClient {

    f.a_2 getDispatcher();

    List<u> getInterceptors();

    Map<String, String> getHeaders();

    c.c_2.a_2 createCall(ApiConfig config);
}
