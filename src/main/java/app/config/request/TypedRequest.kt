package app.config.request

import app.config.ApiProtocol
import app.config.ServerSpec

/**
 * responseType must return the class matching T.
 */
interface TypedRequest<T> {

    val protocol: ApiProtocol

    val serverSpec: ServerSpec

    val responseType: Class<T>
}
