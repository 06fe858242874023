package app.config.client;

import app.config.ApiConfig;

import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import retrofit2.CallAdapter;
import retrofit2.Converter;

/**
 * Supplies the converter factory, interceptors and headers. createCallAdapterFactory receives
 * the timeouts held in ApiConfig.
 */
public interface NetworkClient {

    Converter.Factory getConverterFactory();

    List<Interceptor> getInterceptors();

    Map<String, String> getHeaders();

    CallAdapter.Factory createCallAdapterFactory(ApiConfig config);
}
