/*
 * Wraps a list of boards, each with id, name and write flag.
 */
package com.navercorp.nng.android.sdk.api.entity.community

class Boards(
    val boards: List<Board> = emptyList()
)

class Board(
    val boardId: Int = 0,
    val boardName: String? = null,
    val writable: Boolean = false
)
