package nng.api.facade

import nng.core.LoungeInfo
import nng.core.lounge.LoungeKind

/**
 * Subclasses share one resolver obtained when the facade is constructed.
 */
abstract class BaseApiFacade {

    val api = LoungeInfo.instance.resolver()

    init {
        // The resolver is looked up once more; the result is not kept.
        LoungeInfo.instance.resolver()
    }

    var environment = LoungeKind.NNG
}
