package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdelia.R;
import com.evdelia.Start;
import com.evdelia.Views;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VodPlayerTest extends PlayerTestBase {
  private JSONObject vod(String path) throws Exception {
    return new JSONObject().put("url", server.url(path)).put("title", "Le Pilote").put("logo", "")
        .put("seriesTitle", "La Série").put("season", "1").put("episode", "2");
  }

  private void showVod(JSONObject config, long ms) throws Exception {
    Start.exec(activity, "showVod", "[" + config + "]");
    Start.run(ms);
  }

  private View root() {
    return Plugin.player.getDialog().findViewById(R.id.layout_main);
  }

  private int position() {
    return ((SeekBar) root().findViewById(R.id.seekbar_progress)).getProgress();
  }

  private View backdrop() {
    return activity.getWindow().getDecorView().findViewWithTag(VodBackdrop.TAG);
  }

  @Test
  public void showVodPlaysFullscreenWithTheVodChromeAndNoBackdrop() throws Exception {
    showVod(vod("/media/clip.mov"), 2500);
    assertTrue(Plugin.player.isVodPlayer() && Plugin.player.isFullscreen());
    assertNull(backdrop());
    assertTrue(position() > 0);
    assertEquals("Series · Season 1", ((TextView) root().findViewById(R.id.vod_eyebrow)).getText().toString());
    assertEquals("Episode 2 · Le Pilote", ((TextView) root().findViewById(R.id.vod_line)).getText().toString());
    TextView remaining = root().findViewById(R.id.remaining_time);
    assertTrue(remaining.getText().toString(), remaining.getText().toString().startsWith("\u2212"));
    assertEquals(View.VISIBLE, root().findViewById(R.id.ends_at).getVisibility());
    assertNull("no LIVE badge on a VOD", Views.text(root(), "LIVE"));
    assertTrue(root().findViewById(R.id.fit_label).isShown() && !root().findViewById(R.id.fit_live_label).isShown());
  }

  @Test
  public void resumePromptContinuesAtTheStartPositionOrStartsOver() throws Exception {
    showVod(vod("/media/clip.mov").put("startPositionMs", 12_000), 500);
    assertTrue(Plugin.player.isVodDialogShowing());
    assertNotNull(backdrop());
    View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    Views.text(prompt, "Continue watching (").performClick();
    Start.run(1500);
    assertTrue("resumed at " + position(), position() >= 12_000);
    assertNull(backdrop());

    Start.exec(activity, "showVod", "[" + vod("/media/clip.mov").put("startPositionMs", 12_000) + "]");
    Start.run(300);
    Views.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Start over").performClick();
    Start.run(1500);
    assertTrue("started over at " + position(), position() < 3_000);
  }

  @Test
  public void rightSeeksForwardAndLeftBack() throws Exception {
    showVod(vod("/media/clip.mov"), 2000);
    int before = position();
    Start.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 50);
    Start.run(1200);
    int after = position();
    assertTrue(before + " -> " + after, after >= before + 9_000);
    Start.key(activity, KeyEvent.KEYCODE_DPAD_LEFT, 50);
    Start.run(1200);
    assertTrue(after + " -> " + position(), position() <= after - 8_000);
  }

  @Test
  public void downTwiceOpensTheMenuAndTheCountResets() throws Exception {
    showVod(vod("/media/clip.mov"), 500);
    Start.key(activity, KeyEvent.KEYCODE_DPAD_DOWN, 50);
    assertEquals("Click again to display the settings", ShadowToast.getTextOfLatestToast());
    assertEquals(1, Plugin.player.ok);
    Start.run(1600);
    assertEquals(0, Plugin.player.ok);
    Start.key(activity, KeyEvent.KEYCODE_DPAD_DOWN, 50);
    Start.key(activity, KeyEvent.KEYCODE_DPAD_DOWN, 50);
    assertTrue(Plugin.player.menuDialogHasDisplayed());
  }

  @Test
  public void verticalSwipeOnTheLeftChangesTheWindowBrightness() throws Exception {
    showVod(vod("/media/clip.mov"), 500);
    Start.swipe(activity, 100, 230, 100, 60, 300);
    float brightness = Plugin.player.getDialog().getWindow().getAttributes().screenBrightness;
    assertTrue("brightness " + brightness, brightness > 0f);
  }

  @Test
  public void upNextCardCountsDownThenPlaysTheNextEpisodeUnderItsOwnTitle() throws Exception {
    showVod(vod("/media/short.mov").put("upNextSeconds", 3)
        .put("upNext", new JSONObject().put("title", "Le Retour").put("url", server.url("/media/short.mov?next"))), 1500);
    assertNotNull("the card shows", Views.text(root(), "Play now"));
    Start.run(3500);
    assertTrue(server.requests.stream().anyMatch(r -> r.endsWith("?next")));
    assertEquals("Episode 3 · Le Retour", ((TextView) root().findViewById(R.id.vod_line)).getText().toString());
    Start.run(3000);
    assertNull("no card for the episode that the card played", Views.text(root(), "Play now"));
  }

  @Test
  public void backClosesTheVodAndClearsThePlayer() throws Exception {
    showVod(vod("/media/clip.mov"), 500);
    mkPlayer player = Plugin.player;
    Start.key(activity, KeyEvent.KEYCODE_BACK, 50);
    assertNull(Plugin.player);
    assertNull(player.getDialog());
  }

  @Test
  public void backHeldQuitsTheApp() throws Exception {
    showVod(vod("/media/clip.mov"), 500);
    Start.key(activity, KeyEvent.KEYCODE_BACK, 1200);
    assertTrue(activity.isFinishing());
    assertNull(Plugin.player);
  }
}
