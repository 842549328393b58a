/*
 * Launches MainActivity under Robolectric before each test and checks, through the shadowed
 * WebView, what the page receives: the launch URL, the window's orientation, flags and hidden
 * bars, the document events that key presses fire, and the soft keyboard that the page's keyboard
 * bridge shows and hides. Each test starts from a reset plug-in state, so the order of tests does
 * not matter.
 */
package com.evdelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.galrezo.cordova.plugins.mkEXO.Plugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The two shadows let Cordova's web view start under Robolectric: one supplies a service worker
 * controller, and the other reports each loadUrl as started and finished.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowLoadingWebView.class})
public class MainActivityTest {
  private MainActivity activity;
  private WebView page;

  @Before
  public void start() throws Exception {
    // The phone/TV mode is kept in a static once resolved: start each test from a fresh process.
    Field mode = Plugin.class.getDeclaredField("mobileAppMode");
    mode.setAccessible(true);
    mode.set(null, null);
    // The static player is cleared too, so a launch never finds one left over from an earlier
    // test.
    Plugin.player = null;
    activity = Start.launch();
    // This is the Android WebView behind Cordova's appView, which Start.webView reads by
    // reflection; its shadow records the last loaded URL and the last evaluated script.
    page = (WebView) Start.webView(activity).getView();
  }

  @Test
  public void startLoadsTheLaunchPageInPhoneModeWithTheScreenKeptOn() {
    assertEquals("https://localhost/index.html", shadowOf(page).getLastLoadedUrl());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    int flags = activity.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
    // The requested-visible mask has zero in both bar bits only when the status bar and the
    // navigation bar are both hidden.
    int shown = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
    assertEquals("system bars hidden", 0, shown & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
  }

  @Test
  public void colourKeyReachesThePageAsItsDocumentEvent() throws Exception {
    Start.key(activity, KeyEvent.KEYCODE_PROG_BLUE, 50);
    assertEquals("cordova.fireDocumentEvent('bleubutton');", shadowOf(page).getLastEvaluatedJavascript());
  }

  @Test
  public void backHeldOneSecondSendsGohomeAndAShortBackDoesNot() throws Exception {
    // A 100 ms press ends before the repeat timeout, so Start.key sends only down and up; a 1200
    // ms press also sends repeats, the first flagged as a long press.
    Start.key(activity, KeyEvent.KEYCODE_BACK, 100);
    assertNotEquals("cordova.fireDocumentEvent('gohome');", shadowOf(page).getLastEvaluatedJavascript());
    Start.key(activity, KeyEvent.KEYCODE_BACK, 1200);
    assertEquals("cordova.fireDocumentEvent('gohome');", shadowOf(page).getLastEvaluatedJavascript());
  }

  @Test
  public void enterHeldOneSecondSendsYellowOnlyOnAMoviePage() throws Exception {
    Start.key(activity, KeyEvent.KEYCODE_ENTER, 1200);
    // Off a movie page, no script reaches the page at all.
    assertEquals(null, shadowOf(page).getLastEvaluatedJavascript());
    page.loadUrl("https://localhost/index.html#/movie/12");
    // This gives the main looper time to run the page-finished callbacks that the shadow posts
    // after loadUrl.
    Start.run(50);
    Start.key(activity, KeyEvent.KEYCODE_ENTER, 1200);
    assertEquals("cordova.fireDocumentEvent('yellowbutton');", shadowOf(page).getLastEvaluatedJavascript());
  }

  @Test
  public void pageKeyboardBridgeShowsAndHidesTheSoftKeyboard() throws Exception {
    MainActivity.KeyboardBridge bridge = (MainActivity.KeyboardBridge) shadowOf(page).getJavascriptInterface("AndroidKeyboard");
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    bridge.show();
    // This gives the main looper time to run anything the bridge posted before the keyboard's
    // state is checked.
    Start.run(50);
    assertTrue(shadowOf(imm).isSoftInputVisible());
    bridge.hide();
    Start.run(50);
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }
}
