/*
 * mpv's folders: its config folder (fonts go in its "fonts" subfolder) under the app's files, and
 * its cache folder (shader and ICC caches) under the app's cache.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;

import java.io.File;

final class MpvDirs {

    static final class Dirs {
        final String configDir;
        final String cacheDir;

        Dirs(String configDir, String cacheDir) {
            this.configDir = configDir;
            this.cacheDir = cacheDir;
        }
    }

    private MpvDirs() {}

    /** Creates both folders when missing and returns their paths. */
    static Dirs prepare(Context context) {
        File config = new File(context.getFilesDir(), "mpv");
        File cache = new File(context.getCacheDir(), "mpv");
        config.mkdirs();
        cache.mkdirs();
        return new Dirs(config.getAbsolutePath(), cache.getAbsolutePath());
    }
}
