/*
 * Checks two behaviours of the web view client installed in a Robolectric-launched activity. The
 * first test intercepts a GET through that client. The host name is looked up through a local
 * DNS-over-HTTPS stub named by a system property, and the page is then fetched from a second local
 * server. The test checks the status, the MIME type, the CORS header, the body and what each
 * server received. The second test reports a crashed renderer and expects the activity to finish
 * and relaunch itself. The system property is shared process state, so the first test restores it
 * in finally.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evdelia.LocalServer;
import com.evdelia.MainActivity;
import com.evdelia.ShadowLoadingWebView;
import com.evdelia.ShadowServiceWorkerController;
import com.evdelia.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowLoadingWebView.class})
public class MySystemWebViewClientTest {

  // Builds a minimal request that only varies by URL: a GET that is not for the main frame, not a
  // redirect and has no gesture, carrying a JSON Accept header.
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "application/json"); }
    };
  }

  @Test
  public void targetGetIsFetchedThroughDohAndAnsweredWithCorsHeaders() throws Exception {
    MainActivity activity = Start.launch();
    WebView page = (WebView) Start.webView(activity).getView();
    MySystemWebViewClient client = (MySystemWebViewClient) shadowOf(page).getWebViewClient();
    String before = System.getProperty(DohDns.PROPRIETE_POINT);
    try (LocalServer doh = new LocalServer(uri -> uri.contains("name=panel.example.test")
            ? "{\"Status\":0,\"Answer\":[{\"type\":1,\"data\":\"127.0.0.1\",\"TTL\":60}]}" : "{\"Status\":3}");
         LocalServer panel = new LocalServer(uri -> "{\"user_info\":{\"status\":\"Active\"}}")) {
      // Must be set before intercepting so the lookup uses the stub; the %s in the template
      // receives the host name, as the assertion on the stub's first request shows.
      System.setProperty(DohDns.PROPRIETE_POINT, doh.url("/resolve?name=%s&type=A"));
      WebResourceResponse response = client.shouldInterceptRequest(page,
          get("http://panel.example.test:" + panel.port() + "/player_api.php?username=u"));
      assertNotNull(response);
      assertEquals(200, response.getStatusCode());
      assertEquals("application/json", response.getMimeType());
      assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
      assertEquals("{\"user_info\":{\"status\":\"Active\"}}",
          new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
      response.getData().close();
      // Proves the name was resolved through the DNS stub and not through system DNS.
      assertTrue(doh.requests.get(0).contains("name=panel.example.test"));
      assertEquals("/player_api.php?username=u", panel.requests.get(0));
    } finally {
      System.setProperty(DohDns.PROPRIETE_POINT, before);
    }
  }

  @Test
  public void deadRenderProcessRelaunchesTheApp() throws Exception {
    MainActivity activity = Start.launch();
    WebView page = (WebView) Start.webView(activity).getView();
    RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
    // True tells the WebView that the app handled the loss of its renderer.
    assertTrue(shadowOf(page).getWebViewClient().onRenderProcessGone(page, detail));
    assertTrue(activity.isFinishing());
    // The next started activity being MainActivity shows the app relaunched itself rather than
    // only closing.
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
