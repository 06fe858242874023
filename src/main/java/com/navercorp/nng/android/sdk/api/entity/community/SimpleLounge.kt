/*
 * Describes a lounge by its id, name, member count and joined flag.
 */
package com.navercorp.nng.android.sdk.api.entity.community

class SimpleLounge(
    val loungeId: String? = null,
    val loungeName: String? = null,
    val memberCount: Int = 0,
    val joined: Boolean = false
)
