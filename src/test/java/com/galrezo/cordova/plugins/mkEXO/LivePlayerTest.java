package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdelia.R;
import com.evdelia.Start;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LivePlayerTest extends PlayerTestBase {
  private JSONObject live(String path) throws Exception {
    long now = System.currentTimeMillis();
    return new JSONObject().put("url", server.url(path)).put("title", "Canal Test").put("logo", "")
        .put("channelNumber", "7").put("channelGroup", "Infos")
        .put("epgTitle", "Le journal").put("epgStart", now - 600_000).put("epgEnd", now + 1_200_000)
        .put("errorStrings", new JSONObject().put("errPrefix", "Error").put("errHttp404", "this channel is gone."));
  }

  private List<PluginResult> show(JSONObject config, long ms) throws Exception {
    List<PluginResult> results = Start.exec(activity, "show", "[" + config + "]");
    Start.run(ms);
    return results;
  }

  private <T extends View> T view(int id) {
    return Plugin.player.getDialog().findViewById(id);
  }

  private int position() {
    return ((SeekBar) view(R.id.seekbar_progress)).getProgress();
  }

  @Test
  public void showPlaysTheStreamWithChannelAndEpgOnTheOverlay() throws Exception {
    assertEquals(PluginResult.Status.NO_RESULT.ordinal(), show(live("/media/clip.mov"), 2500).get(0).getStatus());
    Dialog dialog = Plugin.player.getDialog();
    assertTrue(dialog.isShowing());
    int first = position();
    Start.run(1000);
    assertTrue("position advances: " + first + " -> " + position(), position() > first && first > 0);
    assertEquals("7", ((TextView) view(R.id.live_number)).getText().toString());
    assertEquals("Canal Test", ((TextView) view(R.id.exo_title)).getText().toString());
    assertEquals("Le journal", ((TextView) view(R.id.live_program)).getText().toString());
    int epg = ((ProgressBar) view(R.id.live_progress)).getProgress();
    assertTrue("EPG progress " + epg, epg > 300 && epg < 400);
  }

  @Test
  public void showWhosePlayerCannotBeBuiltAnswersAnErrorAndTheNextShowBuildsOne() throws Exception {
    assertEquals(PluginResult.Status.ERROR.ordinal(), Start.exec(activity, "show", "[]").get(0).getStatus());
    assertNull(Plugin.player);
    show(live("/media/clip.mov"), 2000);
    assertTrue(Plugin.player.getDialog().isShowing());
    assertTrue(position() > 0);
  }

  @Test
  public void showAgainWithAnotherUrlReusesThePlayer() throws Exception {
    show(live("/media/clip.mov"), 1500);
    mkPlayer first = Plugin.player;
    show(live("/media/clip.mov?second"), 2000);
    assertSame(first, Plugin.player);
    assertTrue(server.requests.stream().anyMatch(r -> r.endsWith("?second")));
    assertTrue(position() > 0);
  }

  @Test
  public void missingStreamShowsTheLocalisedErrorBanner() throws Exception {
    show(live("/media/none.mov"), 9000);
    TextView banner = view(R.id.player_message_text);
    assertNotNull(banner);
    assertEquals("Error : this channel is gone (HTTP 404)", banner.getText().toString());
  }

  @Test
  public void toggleFullscreenSwitchesTheWindowedPlayerToFullscreen() throws Exception {
    show(live("/media/clip.mov").put("widthPlayer", 200).put("hieghtPlayer", 120), 500);
    assertTrue(Plugin.player.getDialog().getWindow().getAttributes().width > 0);
    Start.exec(activity, "toggleFullscreen", "[]");
    PluginResult state = Start.exec(activity, "getFullscreen", "[]").get(0);
    assertEquals("{\"fullScreen\":true}", state.getMessage());
    assertEquals(WindowManager.LayoutParams.MATCH_PARENT, Plugin.player.getDialog().getWindow().getAttributes().width);
  }

  @Test
  public void formatButtonShowsOnlyOnTheLivePlayerAndOpensTheDisplayPage() throws Exception {
    show(live("/media/clip.mov"), 500);
    Start.exec(activity, "toggleFullscreen", "[]");
    TextView format = view(R.id.fit_live_label);
    assertTrue(format.isShown());
    assertTrue(!view(R.id.fit_label).isShown());
    tap(format);
    assertNotNull(com.evdelia.Views.text(view(R.id.layout_main), "Fill (crop)"));
  }

  @Test
  public void stopHaltsPlayback() throws Exception {
    show(live("/media/clip.mov"), 2000);
    Start.exec(activity, "stop", "[]");
    int stopped = position();
    Start.run(1000);
    assertEquals(stopped, position());
  }

  @Test
  public void closeThenShowAgainReopensThePlayer() throws Exception {
    show(live("/media/clip.mov"), 1000);
    Start.exec(activity, "close", "[]");
    assertNull(Plugin.player.getDialog());
    show(live("/media/clip.mov"), 2000);
    assertTrue(Plugin.player.getDialog().isShowing());
    assertTrue(position() > 0);
  }

  @Test
  public void setControllerChangesTheOverlayTitle() throws Exception {
    show(live("/media/clip.mov"), 500);
    Start.exec(activity, "setController", "[{\"streamTitle\":\"Nouveau titre\",\"streamEpg\":\"Suite\"}]");
    assertEquals("Nouveau titre", ((TextView) view(R.id.exo_title)).getText().toString());
    assertEquals("Suite", ((TextView) view(R.id.exo_subtitle)).getText().toString());
  }

  @Test
  public void setStreamPlaysTheConfigsUrlUnderItsTitleAndABareUrlKeepsTheConfig() throws Exception {
    show(live("/media/clip.mov"), 1000);
    Start.exec(activity, "setStream", "[{\"url\":\"" + server.url("/media/clip.mov?b") + "\",\"title\":\"Autre chaîne\"}]");
    Start.run(1500);
    assertTrue(server.requests.stream().anyMatch(r -> r.endsWith("?b")));
    assertEquals("Autre chaîne", ((TextView) view(R.id.exo_title)).getText().toString());
    Start.exec(activity, "setStream", "[\"" + server.url("/media/clip.mov?c") + "\"]");
    Start.run(2000);
    assertTrue(server.requests.stream().anyMatch(r -> r.endsWith("?c")));
    assertTrue(position() > 0);
  }

  @Test
  public void setStreamAfterTheTrialHasExpiredPlaysNothingNew() throws Exception {
    show(live("/media/clip.mov"), 1000);
    Start.exec(activity, "setStream", "[" + live("/media/clip.mov?new").put("trialExpire", true) + "]");
    Start.run(1000);
    assertTrue(server.requests.stream().noneMatch(r -> r.endsWith("?new")));
    assertEquals("Trial mode", ShadowToast.getTextOfLatestToast());
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp-port")
  public void tapOnAPhoneNeighbourChannelAsksThePageForThatChannel() throws Exception {
    show(live("/media/clip.mov").put("prevChannelNumber", "11").put("prevChannelName", "Sport Zero")
        .put("nextChannelNumber", "13").put("nextChannelName", "Sport Dos"), 500);
    Start.exec(activity, "toggleFullscreen", "[]");
    WebView page = (WebView) Start.webView(activity).getView();
    tap(view(R.id.next_channel_label));
    assertEquals("cordova.fireDocumentEvent('nextchannel');", shadowOf(page).getLastEvaluatedJavascript());
    tap(view(R.id.prev_channel_label));
    assertEquals("cordova.fireDocumentEvent('prevchannel');", shadowOf(page).getLastEvaluatedJavascript());
  }

  @Test
  public void colourKeyOnFullscreenLiveLeavesFullscreenAndReachesThePage() throws Exception {
    show(live("/media/clip.mov"), 500);
    Start.exec(activity, "toggleFullscreen", "[]");
    Start.key(activity, KeyEvent.KEYCODE_PROG_RED, 50);
    assertTrue(!Plugin.player.isFullscreen());
    WebView page = (WebView) Start.webView(activity).getView();
    assertEquals("cordova.fireDocumentEvent('redbutton');", shadowOf(page).getLastEvaluatedJavascript());
  }

  @Test
  public void rightOnAFullscreenLivePlayerOpensTheSettingsMenu() throws Exception {
    show(live("/media/clip.mov"), 500);
    Start.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 50);
    assertTrue(!Plugin.player.menuDialogHasDisplayed());
    Start.exec(activity, "toggleFullscreen", "[]");
    Start.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 50);
    assertTrue(Plugin.player.menuDialogHasDisplayed());
  }

  @Test
  public void backHeldOneSecondClosesThePlayerAndSendsGohome() throws Exception {
    show(live("/media/clip.mov"), 500);
    Start.key(activity, KeyEvent.KEYCODE_BACK, 1200);
    assertNull(Plugin.player.getDialog());
    WebView page = (WebView) Start.webView(activity).getView();
    assertEquals("cordova.fireDocumentEvent('gohome');", shadowOf(page).getLastEvaluatedJavascript());
  }

  @Test
  public void castButtonSaysCastIsUnavailableAndPlaybackGoesOn() throws Exception {
    show(live("/media/clip.mov"), 1500);
    android.widget.ImageButton button = view(R.id.btn_cast);
    assertEquals(new android.graphics.PorterDuffColorFilter(activity.getColor(R.color.av_text),
        android.graphics.PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
    button.performClick();
    Start.run(100);
    assertEquals("Cast is not available", ShadowToast.getTextOfLatestToast());
    int at = position();
    Start.run(1000);
    assertTrue(position() > at);
  }

  @Test
  public void activityPauseAndResumeReachThePlayerAndDestroyClosesIt() throws Exception {
    show(live("/media/clip.mov"), 2000);
    Start.lifecycle("pause");
    Start.run(300);
    int paused = position();
    Start.run(1000);
    assertEquals(paused, position());
    Start.lifecycle("resume");
    Start.run(1000);
    assertTrue(position() > paused);
    Start.lifecycle("pip");
    assertEquals(View.GONE, view(R.id.top_control_bar).getVisibility());
    Start.run(1000);
    assertTrue("plays on in picture in picture", position() > paused + 1000);
    mkPlayer player = Plugin.player;
    Start.lifecycle("destroy");
    assertNull(player.getDialog());
  }

  @Test
  public void expiredTrialPlaysNothing() throws Exception {
    show(live("/media/clip.mov").put("trialExpire", true), 500);
    assertNull(Plugin.player.getDialog());
    assertEquals("Trial mode", ShadowToast.getTextOfLatestToast());
    assertTrue(server.requests.isEmpty());
  }
}
