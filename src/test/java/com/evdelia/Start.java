package com.evdelia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import org.robolectric.android.controller.ActivityController;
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
 *   key CODE [HELD-MS] the key down, held (default 50 ms, repeating), then up, through the focused window's input path
 *   tap X Y            a finger's tap at (X, Y) dp of the screen
 *   swipe X1 Y1 X2 Y2 [MS]  a finger moved from (X1, Y1) to (X2, Y2) dp over MS (default 300)
 *   lifecycle pause|resume|pip|unpip|rotate|destroy   what the system does to the activity
 *   wait MS            lets the main looper (and the network) run for that long
 * Every PluginResult is printed; the window is saved as a PNG (-Dapp.png, default target/app.png).
 * The device is a phone, or a TV with -Dapp.device=tv.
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

  private static final java.util.Map<android.view.SurfaceView, android.view.SurfaceHolder> CREATED = new java.util.WeakHashMap<>();

  /**
   * As a device does, creates the surface of each SurfaceView a shown dialog has on screen, while
   * the app is in the foreground.
   */
  private static void createSurfaces() {
    if (system != null && !system.get().getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) return;
    for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && dialog.getWindow() != null) createSurfaces(dialog.getWindow().getDecorView());
    }
  }

  private static void createSurfaces(View view) {
    if (view instanceof android.view.SurfaceView && view.isShown() && !CREATED.containsKey(view)) {
      org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
      // An ImageReader's surface is valid in both of Robolectric's graphics modes.
      android.media.ImageReader reader = android.media.ImageReader.newInstance(Math.max(1, view.getWidth()),
          Math.max(1, view.getHeight()), android.graphics.PixelFormat.RGBA_8888, 2);
      android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
          android.view.SurfaceHolder.class.getClassLoader(), new Class<?>[] {android.view.SurfaceHolder.class},
          (proxy, method, args) -> method.getName().equals("getSurface") ? reader.getSurface() : method.invoke(fake, args));
      CREATED.put((android.view.SurfaceView) view, holder);
      for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<>(fake.getCallbacks())) {
        c.surfaceCreated(holder);
        c.surfaceChanged(holder, android.graphics.PixelFormat.RGBX_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
      }
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) createSurfaces(((android.view.ViewGroup) view).getChildAt(i));
    }
  }

  /** As a device does when the app goes to the background, destroys the surfaces it created. */
  private static void destroySurfaces() {
    for (java.util.Map.Entry<android.view.SurfaceView, android.view.SurfaceHolder> e : new java.util.ArrayList<>(CREATED.entrySet())) {
      for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<>(shadowOf(e.getKey()).getFakeSurfaceHolder().getCallbacks())) {
        c.surfaceDestroyed(e.getValue());
      }
    }
    CREATED.clear();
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

  /**
   * Makes the device a TV, before launch: a landscape 960 x 540 dp television screen, the UI mode
   * type TELEVISION and the leanback feature.
   */
  public static void tv() {
    org.robolectric.RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
    android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
    shadowOf((android.app.UiModeManager) app.getSystemService(android.content.Context.UI_MODE_SERVICE))
        .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
    shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
  }

  /** Makes the device a common phone, before launch: a portrait 411 x 891 dp screen. */
  public static void phone() {
    org.robolectric.RuntimeEnvironment.setQualifiers("+w411dp-h891dp-port");
  }

  /** The system's side of the activity that launch created. */
  public static ActivityController<MainActivity> system;

  /** Creates MainActivity and brings it to the screen. */
  public static MainActivity launch() throws Exception {
    offerCodecs();
    system = Robolectric.buildActivity(MainActivity.class).setup();
    run(200);
    return system.get();
  }

  /**
   * What the system does to the activity: pause (home: paused, then stopped, the surfaces
   * destroyed), resume (back to the app, the surfaces created again), pip (picture in picture
   * entered; the activity is paused there), unpip, rotate (the orientation's configuration
   * change), destroy.
   */
  public static void lifecycle(String what) {
    MainActivity activity = system.get();
    android.content.res.Configuration config = new android.content.res.Configuration(activity.getResources().getConfiguration());
    switch (what) {
      case "pause": system.pause().stop(); destroySurfaces(); break;
      case "resume": system.restart().resume(); break;
      case "pip":
        activity.enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
        system.pause();
        activity.onPictureInPictureModeChanged(true, config);
        break;
      case "unpip":
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        activity.onPictureInPictureModeChanged(false, config);
        system.resume();
        break;
      case "rotate":
        config.orientation = config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
            ? android.content.res.Configuration.ORIENTATION_LANDSCAPE : android.content.res.Configuration.ORIENTATION_PORTRAIT;
        system.configurationChange(config);
        break;
      case "destroy": system.pause().stop(); destroySurfaces(); system.destroy(); break;
      default: throw new IllegalArgumentException("lifecycle " + what);
    }
    System.out.println("[lifecycle " + what + "] done");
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
   * It goes through that window's input path, so an unhandled D-pad key moves the focus and
   * ENTER/CENTER clicks the focused view; the window leaves touch mode first, as on a device. A key
   * held past the repeat timeout repeats.
   */
  public static void key(CordovaActivity activity, int code, long heldMs) throws Exception {
    android.view.ViewRootImpl root = focusedRoot(focusedWindow(activity));
    if (root == null) return;
    java.lang.reflect.Method leave = root.getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
    leave.setAccessible(true);
    leave.invoke(root, false);
    long down = SystemClock.uptimeMillis();
    root.dispatchInputEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_DPAD));
    // Held, the key repeats as a device's does: from the repeat timeout on, once every repeat
    // delay, the first repeat flagged as a long press.
    long at = android.view.ViewConfiguration.getKeyRepeatTimeout();
    for (int repeat = 1; at < heldMs; repeat++, at += android.view.ViewConfiguration.getKeyRepeatDelay()) {
      run(down + at - SystemClock.uptimeMillis());
      root.dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat, 0, -1, 0,
          repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0, InputDevice.SOURCE_DPAD));
    }
    run(down + heldMs - SystemClock.uptimeMillis());
    root.dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_DPAD));
    shadowOf(Looper.getMainLooper()).idle();
    View focus = focusedWindow(activity).findFocus();
    System.out.println("[key " + code + "] focus " + (focus instanceof android.widget.TextView
        ? "\"" + ((android.widget.TextView) focus).getText() + "\"" : focus == null ? "none" : focus.getClass().getSimpleName()));
  }

  /** A tap of a finger at (x, y) dp of the screen, on the top shown window at that point. */
  public static void tap(CordovaActivity activity, float x, float y) throws Exception {
    swipe(activity, x, y, x, y, 50);
    run(android.view.ViewConfiguration.getDoubleTapTimeout() + 50);
  }

  /** A finger put down at (x1, y1) dp, moved to (x2, y2) over ms, then lifted. */
  public static void swipe(CordovaActivity activity, float x1, float y1, float x2, float y2, long ms) throws Exception {
    float px = activity.getResources().getDisplayMetrics().density;
    View window = windowAt(activity, x1 * px, y1 * px);
    android.view.ViewRootImpl root = focusedRoot(window);
    int[] at = new int[2];
    window.getLocationOnScreen(at);
    long down = SystemClock.uptimeMillis();
    int steps = (int) Math.max(1, ms / 16);
    for (int i = 0; i <= steps + 1; i++) {
      float f = Math.min(1f, i / (float) steps);
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
          (x1 + (x2 - x1) * f) * px - at[0], (y1 + (y2 - y1) * f) * px - at[1], 0);
      e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      root.dispatchInputEvent(e);
      if (i <= steps) run(ms / steps);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The root of window's input path, given the window focus (the stages drop an unfocused window's keys). */
  private static android.view.ViewRootImpl focusedRoot(View window) {
    android.view.ViewRootImpl root = window.getViewRootImpl();
    if (root != null && !window.hasWindowFocus()) {
      ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(root)).callWindowFocusChanged(true);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return root;
  }

  /** The decor view of the focused window: the top shown dialog's, else the activity's. */
  private static View focusedWindow(CordovaActivity activity) {
    List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
    }
    return activity.getWindow().getDecorView();
  }

  /** The decor view of the top shown window holding the point (pixels of the screen). */
  private static View windowAt(CordovaActivity activity, float x, float y) {
    List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      if (!dialogs.get(i).isShowing()) continue;
      View window = dialogs.get(i).getWindow().getDecorView();
      int[] at = new int[2];
      window.getLocationOnScreen(at);
      if (x >= at[0] && y >= at[1] && x < at[0] + window.getWidth() && y < at[1] + window.getHeight()) return window;
    }
    return activity.getWindow().getDecorView();
  }

  @Test
  public void start() throws Exception {
    if ("tv".equals(System.getProperty("app.device"))) tv();
    else phone();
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
      } else if (p[0].equals("tap") || p[0].equals("swipe")) {
        String[] a = rest.split("\\s+");
        float[] v = new float[a.length];
        for (int i = 0; i < a.length; i++) v[i] = Float.parseFloat(a[i]);
        if (p[0].equals("tap")) tap(activity, v[0], v[1]);
        else swipe(activity, v[0], v[1], v[2], v[3], a.length > 4 ? (long) v[4] : 300);
      } else if (p[0].equals("lifecycle")) {
        lifecycle(rest);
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
