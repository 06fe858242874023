/*
 * Holds one page of feed rows with its paging, which makes it a Pageable result.
 */
package com.navercorp.nng.android.sdk.api.entity.community

import com.navercorp.nng.android.sdk.api.entity.paging.Pageable
import com.navercorp.nng.android.sdk.api.entity.paging.Paging

class Feeds(
    val content: List<SimpleFeed> = emptyList(),
    override val paging: Paging? = null
) : Pageable
