package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.evdelia.LocalServer;
import com.evdelia.MainActivity;
import com.evdelia.ShadowLoadingWebView;
import com.evdelia.ShadowServiceWorkerController;
import com.evdelia.Start;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowLoadingWebView.class})
public class PluginTest {
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    Plugin.player = null;
    activity = Start.launch();
  }

  private List<PluginResult> exec(String action, String args) throws Exception {
    return Start.exec(activity, action, args);
  }

  private static PluginResult only(List<PluginResult> results) {
    assertEquals(1, results.size());
    return results.get(0);
  }

  @Test
  public void setAppModeIsPersistedAndReappliesTheOrientation() throws Exception {
    assertEquals(PluginResult.Status.OK.ordinal(), only(exec("setAppMode", "[false]")).getStatus());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertTrue(activity.getSharedPreferences("evdelia_orientation", Context.MODE_PRIVATE).contains("mobile_app"));
    exec("setAppMode", "[true]");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(activity.getSharedPreferences("evdelia_orientation", Context.MODE_PRIVATE).getBoolean("mobile_app", false));
    // getAppMode reports the device (a phone here), whatever mode was set.
    exec("setAppMode", "[false]");
    assertEquals("true", only(exec("getAppMode", "[]")).getMessage());
  }

  @Test
  public void onATvGetAppModeAnswersFalse() throws Exception {
    Start.tv();
    activity = Start.launch();
    assertEquals("false", only(exec("getAppMode", "[]")).getMessage());
  }

  @Test
  public void restartAppRecreatesTheActivity() throws Exception {
    PluginResult result = only(exec("restartApp", "[]"));
    assertEquals(PluginResult.Status.NO_RESULT.ordinal(), result.getStatus());
    assertTrue(activity.isFinishing() || activity.isChangingConfigurations() || activity.isDestroyed());
  }

  @Test
  public void showToastShowsTheMessageAndAMissingMessageIsAJsonError() throws Exception {
    exec("showToast", "[{\"msg\":\"Bonjour\"}]");
    assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());
    assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), only(exec("showToast", "[{}]")).getStatus());
    assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), only(exec("showToast", "[]")).getStatus());
  }

  @Test
  public void unknownActionAndPlayerActionsWithoutPlayerAreInvalid() throws Exception {
    assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), only(exec("fly", "[]")).getStatus());
    assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), only(exec("stop", "[]")).getStatus());
  }

  @Test
  public void dnsSettingsChangeTheReportedState() throws Exception {
    assertEquals("google", only(exec("dnsSetProvider", "[\"google\"]")).getMessage().replace("\"", ""));
    assertEquals("google", only(exec("dnsSetProvider", "[\"nowhere\"]")).getMessage().replace("\"", ""));
    assertEquals("0", only(exec("dnsSetEnabled", "[false]")).getMessage());
    JSONObject state = new JSONObject(only(exec("dnsGetState", "[]")).getMessage());
    assertEquals(false, state.getBoolean("enabled"));
    assertEquals("google", state.getString("provider"));
    assertEquals("google", state.getString("activeProvider"));
    assertEquals(4, state.getJSONArray("providers").length());
    assertEquals("1", only(exec("dnsSetEnabled", "[]")).getMessage());
    assertEquals(PluginResult.Status.OK.ordinal(), only(exec("dnsClearCache", "[]")).getStatus());
    exec("dnsSetProvider", "[\"cloudflare\"]");
  }

  @Test
  public void dnsProbeAnswersOneOnlyForJsonWithUserInfo() throws Exception {
    try (LocalServer panel = new LocalServer(uri -> uri.contains("ok") ? "{\"user_info\":{\"auth\":1}}" : "{\"error\":1}")) {
      for (String[] c : new String[][] {{"ok", "1"}, {"no", "0"}}) {
        List<PluginResult> results = exec("dnsProbe", "[\"" + panel.url("/player_api.php?" + c[0]) + "\",\"system\",3000]");
        for (int i = 0; i < 100 && results.isEmpty(); i++) Start.run(20);
        assertEquals(c[1], only(results).getMessage());
      }
    }
  }
}
