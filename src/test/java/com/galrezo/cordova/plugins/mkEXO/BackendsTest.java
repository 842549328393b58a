/*
 * Runs the player plug-in on each of its playback backends and checks what a viewer would see.
 * Each test drives the plug-in through Start.exec and Start.run. It then reads either the
 * overlay's time text or private fields fetched by reflection. The backend tests show one clip,
 * check that the controller chose the requested backend, and then check that the time advances,
 * jumps after fastForward and holds while paused. The other tests cover close, mpv after the
 * surfaces are recreated, and the stream proxy resolving a host through a local DoH answer.
 */
package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evdelia.LocalServer;
import com.evdelia.R;
import com.evdelia.Start;
import com.galrezo.cordova.plugins.mkEXO.cordova.DohDns;
import com.galrezo.cordova.plugins.mkEXO.cordova.StreamProxy;
import com.galrezo.cordova.plugins.mkEXO.player.DualPlayerController;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import zechs.mpv.MPVLib;

public class BackendsTest extends PlayerTestBase {
  /**
   * Looks only at fields declared on the object's own class, not on its superclasses. Any other
   * name throws NoSuchFieldException.
   */
  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private DualPlayerController controller() throws Exception {
    return (DualPlayerController) field(Plugin.player, "controller");
  }

  /** The position the overlay shows, in ms (its text is h:mm:ss or mm:ss). */
  private int position() {
    String text = ((TextView) Plugin.player.getDialog().findViewById(R.id.progress_time)).getText().toString();
    int seconds = 0;
    // Folds each part in base 60, so "1:02:05" gives ((0*60+1)*60+2)*60+5 = 3725 s, which returns
    // 3725000 ms. A blank part counts as 0. The result has whole-second resolution, so callers
    // compare over gaps of a second or more.
    for (String part : text.split(":")) seconds = seconds * 60 + (part.trim().isEmpty() ? 0 : Integer.parseInt(part.trim()));
    return seconds * 1000;
  }

  private void show(String backend) throws Exception {
    JSONObject c = new JSONObject().put("url", server.url("/media/clip.mov")).put("title", "Canal")
        .put("logo", "").put("currentPlayer", backend);
    Start.exec(activity, "show", "[" + c + "]");
    // Gives the clip 2.5 s to load and start before any position is read.
    Start.run(2500);
  }

  private void playsAndSeeksAndPauses(String backend, DualPlayerController.Backend expected) throws Exception {
    show(backend);
    assertEquals(expected, controller().getBackend());
    int first = position();
    Start.run(1000);
    assertTrue(backend + " position " + first + " -> " + position(), position() > first);
    int before = position();
    Plugin.player.fastForward();
    Start.run(1000);
    // The jump must be at least 8000 ms past the position before it. This allows for the
    // one-second run that follows.
    assertTrue(backend + " seek " + before + " -> " + position(), position() >= before + 8_000);
    Plugin.player.playPause();
    // The 500 ms settle keeps a late tick from counting against the paused check.
    Start.run(500);
    int paused = position();
    Start.run(1000);
    assertEquals(backend + " paused", paused, position());
  }

  @Test
  public void vlcBackendPlaysSeeksAndPauses() throws Exception {
    playsAndSeeksAndPauses("vlc", DualPlayerController.Backend.VLC);
  }

  @Test
  public void mpvBackendPlaysSeeksAndPauses() throws Exception {
    playsAndSeeksAndPauses("mpv", DualPlayerController.Backend.MPV);
  }

  @Test
  public void mpvPlaysTheCurrentStreamAgainOnANewSurface() throws Exception {
    show("mpv");
    // The "?b" query makes this URL differ from the one show used. The assertion therefore proves
    // the newer stream is the one reloaded.
    Start.exec(activity, "setStream", "[\"" + server.url("/media/clip.mov?b") + "\"]");
    Start.run(500);
    // Pause destroys the surfaces that Start created. Resume and the run after it create them
    // again.
    Start.lifecycle("pause");
    Start.lifecycle("resume");
    Start.run(500);
    assertEquals(server.url("/media/clip.mov?b"), MPVLib.getPropertyString("path"));
  }

  @Test
  public void closeRightAfterAPauseDropsTheMedia3EventsStillQueued() throws Exception {
    show("exo");
    Plugin.player.playPause();
    Plugin.player.close();
    Start.run(200);
    assertNull(field(Plugin.player, "controller"));
  }

  @Test
  public void closeReleasesTheBackend() throws Exception {
    show("vlc");
    Object vlc = field(controller(), "vlc");
    Plugin.player.close();
    Start.run(500);
    assertTrue((Boolean) field(vlc, "released"));
    assertNull(field(Plugin.player, "controller"));
  }

  @Test
  public void streamProxyRelaysAStreamThroughItsLoopbackPort() throws Exception {
    String before = System.getProperty(DohDns.PROPRIETE_POINT);
    try (LocalServer doh = new LocalServer(uri -> uri.contains("name=media.example.test")
        ? "{\"Status\":0,\"Answer\":[{\"type\":1,\"data\":\"127.0.0.1\",\"TTL\":60}]}" : "{\"Status\":3}")) {
      // Any lookup naming media.example.test gets 127.0.0.1. Every other name gets Status 3.
      System.setProperty(DohDns.PROPRIETE_POINT, doh.url("/resolve?name=%s&type=A"));
      String url = "http://media.example.test:" + server.port() + "/media/short.mov";
      String relayed = StreamProxy.proxifier(url);
      assertNotEquals(url, relayed);
      assertTrue(relayed, relayed.startsWith("http://127.0.0.1:"));
      byte[] expected;
      try (InputStream in = LocalServer.class.getResourceAsStream("/media/short.mov")) {
        expected = in.readAllBytes();
      }
      try (InputStream in = new URL(relayed).openStream()) {
        assertArrayEquals(expected, in.readAllBytes());
      }
    } finally {
      System.setProperty(DohDns.PROPRIETE_POINT, before);
    }
  }
}
