/*
 * Wraps one game id string, which is empty unless one is given.
 */
package com.navercorp.nng.android.sdk.api.entity.community

class GameIdParam(
    val gameId: String = ""
)
