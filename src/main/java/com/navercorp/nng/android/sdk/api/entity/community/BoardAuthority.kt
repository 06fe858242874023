/*
 * Holds a board id with flags for reading and writing it.
 */
package com.navercorp.nng.android.sdk.api.entity.community

class BoardAuthority(
    val boardId: Int = 0,
    val readable: Boolean = false,
    val writable: Boolean = false
)
