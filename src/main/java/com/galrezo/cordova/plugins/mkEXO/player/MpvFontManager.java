/*
 * Copies the app's bundled subtitle font into <configDir>/fonts, where mpv (started with
 * sub-font-provider=none) looks for fonts.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.util.Log;

import com.evdelia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class MpvFontManager {

    private static final String TAG = "MpvFontManager";

    private MpvFontManager() {}

    /** A font already in place is kept; a failed copy is logged and leaves mpv on its defaults. */
    static void ensureFonts(Context context, File configDir) {
        File fonts = new File(configDir, "fonts");
        File target = new File(fonts, "noto_naskh_arabic_regular.ttf");
        if (target.length() > 0) return;
        fonts.mkdirs();
        try (InputStream in = context.getResources().openRawResource(R.font.noto_naskh_arabic_regular);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            Log.w(TAG, "police de sous-titres non copiee", e);
            target.delete();
        }
    }
}
