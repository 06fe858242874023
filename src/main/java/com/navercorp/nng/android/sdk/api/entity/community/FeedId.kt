/*
 * Carries one feed id, which is zero unless one is given.
 */
package com.navercorp.nng.android.sdk.api.entity.community

class FeedId(
    val feedId: Long = 0
)
