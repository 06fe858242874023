/*
 * ResultListener for calls whose result type is Void, with nothing overridden.
 */
package app.lounge.ui

import nng.api.ResultListener

class VoidResultHolder : ResultListener<Void>() {}
