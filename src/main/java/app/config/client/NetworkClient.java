package app.config.client;

import app.config.ApiConfig;

import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import retrofit2.CallAdapter;
import retrofit2.Converter;

/**
 * Supplies the dispatcher, interceptors and headers. createCall receives the timeouts held in
 * ApiConfig.
 */
public interface NetworkClient {

    Converter.Factory getDispatcher();

    List<Interceptor> getInterceptors();

    Map<String, String> getHeaders();

    CallAdapter.Factory createCall(ApiConfig config);
}
