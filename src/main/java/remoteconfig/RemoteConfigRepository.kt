/*
 * Holds the remote config, which a background fetch replaces in one write.
 */
package remoteconfig

import coveragedata.CoverageServerClient
import java.io.IOException
import kotlin.concurrent.thread

data class RemoteConfig(val fiveGEnabled: Boolean)

/** Settings from the coverage server's remote config; the defaults (5G off) hold until a fetch has arrived. */
class RemoteConfigRepository(private val client: CoverageServerClient) {
    @Volatile
    private var config = RemoteConfig(fiveGEnabled = false)

    fun getConfig() = config

    fun fetch() = thread {
        try {
            // Only the exact value "true" turns 5G on; a missing key gives false, and an
            // IOException keeps the current config.
            config = RemoteConfig(fiveGEnabled = client.config()["fiveGEnabled"] == "true")
        } catch (e: IOException) {
        }
    }
}
