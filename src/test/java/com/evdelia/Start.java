package com.evdelia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start command: the host's part. It starts MainActivity under Robolectric, then runs the steps
 * of -Dapp.run, separated by ";;":
 *   ACTION JSON-ARGS   hands the action to the plug-in registered in config.xml, as cordova.exec does
 *   key CODE [HELD-MS] sends the key down, holds it (default 50 ms), then up, to dispatchKeyEvent
 *   wait MS            lets the main looper (and the network) run for that long
 * Every PluginResult is printed; the window is saved as a PNG (-Dapp.png, default target/app.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowLoadingWebView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  public static final String SERVICE = "mkEXO";

  /** Lets the main looper and other threads run for ms milliseconds. */
  public static void run(long ms) throws InterruptedException {
    for (long t = 0; t < ms; t += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      createSurfaces();
      Thread.sleep(10);
    }
  }

  private static final java.util.Set<android.view.SurfaceView> CREATED =
      java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

  /** As a device does, creates the surface of each SurfaceView a shown dialog has on screen. */
  private static void createSurfaces() {
    for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && dialog.getWindow() != null) createSurfaces(dialog.getWindow().getDecorView());
    }
  }

  private static void createSurfaces(View view) {
    if (view instanceof android.view.SurfaceView && view.isShown() && CREATED.add((android.view.SurfaceView) view)) {
      org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
      android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(false));
      android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
          android.view.SurfaceHolder.class.getClassLoader(), new Class<?>[] {android.view.SurfaceHolder.class},
          (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
      for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<>(fake.getCallbacks())) {
        c.surfaceCreated(holder);
        c.surfaceChanged(holder, android.graphics.PixelFormat.RGBX_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
      }
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) createSurfaces(((android.view.ViewGroup) view).getChildAt(i));
    }
  }

  public static CordovaWebView webView(CordovaActivity activity) throws Exception {
    java.lang.reflect.Field f = CordovaActivity.class.getDeclaredField("appView");
    f.setAccessible(true);
    return (CordovaWebView) f.get(activity);
  }

  /**
   * Offers Robolectric's pass-through decoder for the video of the test media (H.264), as a device
   * offers its own decoders to Media3; their audio, where they have some, is PCM.
   */
  public static void offerCodecs() {
    for (String mime : new String[] {"video/avc"}) {
      MediaFormat format = new MediaFormat();
      format.setString(MediaFormat.KEY_MIME, mime);
      MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
          .setMediaFormat(format).setIsEncoder(false);
      if (mime.startsWith("video")) caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
      String name = "passthrough." + mime;
      ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
      ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> out.put(in)));
    }
  }

  /** Creates MainActivity and brings it to the screen. */
  public static MainActivity launch() throws Exception {
    offerCodecs();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    run(200);
    return activity;
  }

  /** Sends the action to the plug-in; what comes back is printed and added to the returned list. */
  public static List<PluginResult> exec(CordovaActivity activity, String action, String args) throws Exception {
    CordovaWebView webView = webView(activity);
    CordovaPlugin plugin = webView.getPluginManager().getPlugin(SERVICE);
    List<PluginResult> results = new CopyOnWriteArrayList<>();
    CallbackContext callback = new CallbackContext(action + SystemClock.uptimeMillis(), webView) {
      @Override public void sendPluginResult(PluginResult result) {
        if (!isFinished()) {
          results.add(result);
          System.out.println("[" + action + "] status=" + PluginResult.StatusMessages[result.getStatus()]
              + " message=" + result.getMessage() + " keepCallback=" + result.getKeepCallback());
        }
        super.sendPluginResult(result);
      }
    };
    if (!plugin.execute(action, args, callback)) {
      callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    }
    run(50);
    return results;
  }

  /**
   * Sends the key to the focused window, as a device does: the top dialog's, else the activity's.
   * A key takes that window out of touch mode first, as on a device, so D-pad focus works.
   */
  public static void key(CordovaActivity activity, int code, long heldMs) throws Exception {
    android.view.Window.Callback target = focused(activity);
    View decor = target instanceof android.app.Dialog ? ((android.app.Dialog) target).getWindow().getDecorView()
        : activity.getWindow().getDecorView();
    Object root = View.class.getMethod("getViewRootImpl").invoke(decor);
    if (root != null) {
      java.lang.reflect.Method leave = root.getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
      leave.setAccessible(true);
      leave.invoke(root, false);
    }
    long down = SystemClock.uptimeMillis();
    System.out.println("[key " + code + "] down handled=" + focused(activity).dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0)));
    run(heldMs);
    System.out.println("[key " + code + "] up handled=" + focused(activity).dispatchKeyEvent(
        new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0)));
  }

  private static android.view.Window.Callback focused(CordovaActivity activity) {
    List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      if (dialogs.get(i).isShowing()) return dialogs.get(i);
    }
    return activity;
  }

  @Test
  public void start() throws Exception {
    MainActivity activity = launch();
    System.out.println("[start] launch page " + shadowOf((android.webkit.WebView) webView(activity).getView()).getLastLoadedUrl());
    for (String step : System.getProperty("app.run", "").split(";;")) {
      step = step.trim();
      if (step.isEmpty()) continue;
      String[] p = step.split("\\s+", 2);
      String rest = p.length > 1 ? p[1].trim() : "";
      if (p[0].equals("wait")) {
        run(Long.parseLong(rest));
      } else if (p[0].equals("key")) {
        String[] k = rest.split("\\s+");
        key(activity, Integer.parseInt(k[0]), k.length > 1 ? Long.parseLong(k[1]) : 50);
      } else {
        exec(activity, p[0], rest.isEmpty() ? "[]" : rest);
      }
      run(100);
    }
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    // The player's dialogs are windows of their own, drawn over the activity's at their place.
    for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
      if (!dialog.isShowing() || dialog.getWindow() == null) continue;
      View window = dialog.getWindow().getDecorView();
      canvas.save();
      canvas.translate(dialog.getWindow().getAttributes().x, dialog.getWindow().getAttributes().y);
      window.draw(canvas);
      canvas.restore();
    }
    String png = System.getProperty("app.png", "target/app.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("[start] window saved to " + png);
  }
}
