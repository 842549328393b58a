/*
 * What a backend plays: VOD gets the larger buffers; anything else is live.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

public enum MediaType { LIVE, VOD }
