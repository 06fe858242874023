package nng.core.lounge

/**
 * What one lounge service is reached with: the lounge id that goes into request paths and the
 * client credentials that go into the request headers.
 */
data class LoungeService(
    val id: String,
    val clientId: String,
    val clientSecret: String
)
