/*
 * An entry of DnsOverHttpsResolver's cache: the answer and its absolute expiry time in epoch
 * milliseconds.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

public class CacheEntry {
    public final DnsInfo info;
    public final long expiresAtMillis;

    public CacheEntry(DnsInfo info, long expiresAtMillis) {
        this.info = info;
        this.expiresAtMillis = expiresAtMillis;
    }
}
