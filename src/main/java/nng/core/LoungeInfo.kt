package nng.core

import android.content.Context
import nng.core.lounge.LoungeKind
import nng.core.lounge.LoungeService

/**
 * SDK-wide state: the application context, the lounge, its kind, the client credentials and the
 * SDK version. The SDK's start makes the one [instance].
 *
 * Server hosts are not held here: each nng.api.ApiServer constant takes its host:port through
 * `ApiServer.configure(...)`, which the start calls with the settings it receives.
 */
class LoungeInfo @JvmOverloads constructor(
    context: Context,
    val loungeId: String,
    clientId: String,
    clientSecret: String,
    val version: String,
    val kind: LoungeKind = LoungeKind.CAFE
) {
    private val appContext: Context = context.applicationContext ?: context

    // One lounge and one credential pair serve every kind.
    private val service = LoungeService(loungeId, clientId, clientSecret)

    fun context(): Context = appContext

    fun resolver(): LoungeInfo = this

    fun resolve(kind: LoungeKind): LoungeService = service

    companion object {
        @JvmStatic
        lateinit var instance: LoungeInfo
    }
}
