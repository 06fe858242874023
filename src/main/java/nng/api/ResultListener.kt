package nng.api

/**
 * Success callback of an ApiCall, called on the main thread. The default does nothing, so a
 * listener may override only what it needs.
 */
open class ResultListener<T> {
    open fun onResponse(result: T) {}
}
