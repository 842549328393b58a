package com.galrezo.cordova.plugins.mkEXO;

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

  @After
  public void stop() {
    if (Plugin.player != null) Plugin.player.close();
    Plugin.player = null;
    server.close();
  }
}
