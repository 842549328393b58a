/*
 * A DNS-over-HTTPS answer for one host, as DnsOverHttpsResolver returns and caches it: the queried
 * domain, its first CNAME (or null), its first IPv4 address, and whether the host resolved to a
 * non-local address.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import androidx.annotation.Nullable;

public class DnsInfo {
    public final String domain;
    @Nullable public final String canonicalName;
    public final String ipv4;
    public final boolean ipNonLocal;

    public DnsInfo(String domain, @Nullable String canonicalName, String ipv4, boolean ipNonLocal) {
        this.domain = domain;
        this.canonicalName = canonicalName;
        this.ipv4 = ipv4;
        this.ipNonLocal = ipNonLocal;
    }
}
