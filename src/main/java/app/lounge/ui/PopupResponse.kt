/*
 * ApiErrorHandler subtype, likewise empty, that keeps all inherited behavior.
 */
package app.lounge.ui

import nng.api.error.ApiErrorHandler

class PopupResponse : ApiErrorHandler()
