/*
 * The HTTP User-Agent that the three backends send: the player sets it from the config's
 * userAgent before it builds a backend.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import com.galrezo.cordova.plugins.mkEXO.Configuration;

import org.json.JSONObject;

public final class AgentHttp {

    private static volatile String agent = new Configuration(new JSONObject()).getUserAgent();

    private AgentHttp() {}

    public static void definir(String userAgent) {
        if (userAgent != null && !userAgent.trim().isEmpty()) agent = userAgent;
    }

    public static String actuel() {
        return agent;
    }
}
