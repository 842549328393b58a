/*
 * Holds the view tag Plugin uses to find the VOD backdrop, avoiding duplicates.
 */
package com.galrezo.cordova.plugins.mkEXO;

/** Fond noir posé sur la vue racine pendant l'ouverture d'une VOD. */
final class VodBackdrop {
  static final String TAG = "ap-vod-backdrop";
}
