package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

import com.evdelia.LocalServer;
import com.evdelia.MainActivity;
import com.evdelia.ShadowLoadingWebView;
import com.evdelia.ShadowServiceWorkerController;
import com.evdelia.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app started with no player, and a local server of the test media. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowLoadingWebView.class})
public abstract class PlayerTestBase {
  protected MainActivity activity;
  protected LocalServer server;

  @Before
  public void start() throws Exception {
    Plugin.player = null;
    activity = Start.launch();
    server = LocalServer.media();
  }

  /** A finger's tap on the middle of the view, as the user sees it on the screen. */
  protected void tap(View view) throws Exception {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    float density = activity.getResources().getDisplayMetrics().density;
    Start.tap(activity, (at[0] + view.getWidth() / 2f) / density, (at[1] + view.getHeight() / 2f) / density);
  }

  @After
  public void stop() {
    if (Plugin.player != null) Plugin.player.close();
    Plugin.player = null;
    server.close();
  }
}
