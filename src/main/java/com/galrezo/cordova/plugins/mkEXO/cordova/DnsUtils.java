/*
 * Helpers of DnsOverHttpsResolver.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DnsUtils {

    private DnsUtils() {}

    /**
     * True when the host resolves to at least one address that is not local (loopback, private
     * range, link-local or unspecified): only such hosts are worth a DoH query.
     */
    static boolean resolveIpNonLocal(String host) throws UnknownHostException {
        for (InetAddress a : InetAddress.getAllByName(host)) {
            if (!a.isLoopbackAddress() && !a.isSiteLocalAddress() && !a.isLinkLocalAddress()
                    && !a.isAnyLocalAddress()) {
                return true;
            }
        }
        return false;
    }
}
