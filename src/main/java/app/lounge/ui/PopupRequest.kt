/*
 * ApiErrorHandler subtype that adds no members and overrides nothing.
 */
package app.lounge.ui

import nng.api.error.ApiErrorHandler

class PopupRequest : ApiErrorHandler()
