package com.navercorp.nng.android.sdk.api.entity.community

/**
 * The signed-in user as a lounge member; a null restrictStatus counts as unrestricted.
 */
class SimpleUser(
    val nickname: String? = null,
    val restrictStatus: RestrictStatus? = null
) {
    fun isRestrict(): Boolean = restrictStatus?.isRestrict() == true
}
