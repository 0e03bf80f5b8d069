/*
 * STAND-IN for the host's TUN device: a Robolectric shadow of VpnService.Builder (registered in
 * robolectric.properties). Robolectric's own Builder can't parse addresses off Android and
 * establishes nothing; this one records what the app asks for and hands back one end of a pipe
 * as the TUN descriptor.
 */
package cc.hk2026.glasswing.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject lateinit var real: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowed = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers += address }

    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also { disallowed += packageName }

    @Implementation fun establish(): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        peers += pipe[1]
        return pipe[0]
    }

    companion object {
        /** The other ends of the pipes, kept open while the tunnel runs. */
        private val peers = mutableListOf<ParcelFileDescriptor>()
    }
}
