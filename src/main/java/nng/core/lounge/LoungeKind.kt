package nng.core.lounge

/**
 * Kind of lounge the SDK serves. NNG and NVS lounges need no join request; a CAFE lounge is joined
 * through the NNG service (LoungeDialogs.requestLounge).
 */
enum class LoungeKind {
    NNG,
    NVS,
    CAFE
}
