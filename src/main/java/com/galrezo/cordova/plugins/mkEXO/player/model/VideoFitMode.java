/*
 * How the video fills the player (the display page's modes).
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

public enum VideoFitMode { DEFAULT, FIT_TO_SCREEN, STRETCH_TO_FILL, CROP_TO_FILL, ASPECT_16_9, ASPECT_4_3 }
