package app.config.request;

import app.config.ApiProtocol;
import app.config.ServerSpec;

/**
 * getResponseType must return the class matching T.
 */
public interface TypedRequest<T> {

    ApiProtocol getEndpoint();

    ServerSpec getServerSpec();

    Class<T> getResponseType();
}
