package app.config;

/**
 * URL scheme of a request; the factory lower-cases the name.
 */
public enum ApiProtocol {
    HTTPS
}
