// Stand-in for the parts of android.net.Network that the Robolectric host lacks: name lookups through the
// host's own resolver, so a request that the app sends over a chosen network reaches this machine.
package stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkStandIn : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)

}
