/*
 * Drives MainActivity under Robolectric and checks what its launch, WebView setup, ranking
 * request, asset interception and lifecycle callbacks leave behind. Each test starts through
 * AppLauncher.launch. That call resumes the activity, completes the start page load and blocks
 * until the NativeNetworkTest log shows the ranking request done, so every assertion runs after
 * that background work. The WebView is taken as the first child of the content view. Results are
 * read from Robolectric shadows: the loaded URL, the evaluated JavaScript, the settings and the
 * NativeNetworkTest log lines.
 */
package com.ralvanix.baiyang;

import static com.ralvanix.baiyang.AppLauncher.launch;
import static com.ralvanix.baiyang.AppLauncher.launcherIntent;
import static com.ralvanix.baiyang.AppLauncher.text;
import static com.ralvanix.baiyang.AppLauncher.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsStartPageInCordovaWebViewFullScreen() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        WebView webView = webViewOf(activity);

        assertTrue(webView instanceof SystemWebView);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The three flags are masked out of the decor view's visibility so other bits the activity
        // sets cannot break the equality; with all three set, the masked value equals immersive
        // exactly.
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void webViewSettingsReachTheWebView() throws Exception {
        WebView webView = webViewOf(launch(launcherIntent()).get());
        WebSettings settings = webView.getSettings();

        assertFalse(settings.supportZoom());
        assertFalse(settings.getBuiltInZoomControls());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getAllowFileAccessFromFileURLs());
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
    }

    @Test
    public void rankingRequestLogsSuccessFailureAndUnreachableServer() throws Exception {
        // The server's handler thread reads this value, so an AtomicInteger lets the second launch
        // switch the reply to 503 without rebuilding the server.
        AtomicInteger status = new AtomicInteger(200);
        // This test serves the ranking request on this address and port; if another process
        // already holds port 10009, create throws and the test fails before any launch.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 10009), 0);
        server.createContext("/ranking.json", exchange -> {
            byte[] body = "{\"ranking\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            launch(launcherIntent());
            assertLogged("响应码: 200", "响应内容: {\"ranking\":[]}", "✓✓✓ 原生层网络请求成功！✓✓✓");

            // Clearing is needed twice over: assertLogged only checks presence, so the 200 run's
            // lines would still match. awaitRankingRequest counts separator lines across the whole
            // tag, so with the old three still present the next launch would not wait for the new
            // request.
            ShadowLog.clear();
            status.set(503);
            launch(launcherIntent());
            assertLogged("响应码: 503", "✗✗✗ 原生层网络请求失败！响应码: 503");
        } finally {
            server.stop(0);
        }

        // This launch runs after server.stop, so nothing listens on the port and the request is
        // expected to end in the exception branch.
        ShadowLog.clear();
        launch(launcherIntent());
        assertLogged("✗✗✗ 原生层网络请求异常！");
    }

    @Test
    public void clientServesAssetsAndDecryptsEncryptedOnes() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // This call goes through the WebResourceRequest overload by way of a proxy, while the
        // calls below use the String overload, so both entry points are covered; game.js is
        // expected to come back decrypted.
        WebResourceResponse encrypted = client.shouldInterceptRequest(webView, request("file:///android_asset/www/game.js"));
        assertEquals("application/javascript", encrypted.getMimeType());
        assertEquals("window.gameState = \"decrypted\";", text(encrypted));

        WebResourceResponse plain = client.shouldInterceptRequest(webView, "http://localhost/index.html");
        assertEquals("text/html", plain.getMimeType());
        assertEquals(new String(activity.getAssets().open("www/index.html").readAllBytes(), StandardCharsets.UTF_8),
                text(plain));

        // Three outcomes are told apart here: a foreign host gets a response with null data, while
        // a missing asset and a data: URL get no response at all.
        assertNull(client.shouldInterceptRequest(webView, "https://example.com/game.js").getData());
        assertNull(client.shouldInterceptRequest(webView, "file:///android_asset/www/missing.js"));
        assertNull(client.shouldInterceptRequest(webView, "data:image/png;base64,iVBORw0KGgo="));
    }

    @Test
    public void startInBackgroundMovesTaskToBack() throws Exception {
        MainActivity activity = launch(launcherIntent().putExtra("cdvStartInBackground", true)).get();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pauseAndResumeReachWebViewAndGame() throws Exception {
        ActivityController<MainActivity> controller = launch(launcherIntent());
        ShadowWebView webView = shadowOf(webViewOf(controller.get()));
        // Resume already evaluated the game's resume hook during launch; pause must then replace
        // it as the last evaluated script.
        assertEquals("if(window.gameResume) window.gameResume();", webView.getLastEvaluatedJavascript());

        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        assertEquals("if(window.gamePause) window.gamePause();", webView.getLastEvaluatedJavascript());
    }

    @Test
    @Config(shadows = TimersShadowWebView.class)
    public void stopPausesTimersAndDestroyReleasesWebView() throws Exception {
        ActivityController<MainActivity> controller = launch(launcherIntent());
        // Shadow.extract returns the custom shadow installed by @Config, which exposes
        // timersPaused alongside the stock shadow's records.
        TimersShadowWebView webView = Shadow.extract(webViewOf(controller.get()));

        controller.pause().stop();
        assertTrue(webView.timersPaused);

        // Destroy is expected to clear the cache including disk files and then destroy the
        // WebView.
        controller.destroy();
        assertTrue(webView.didClearCacheIncludeDiskFiles());
        assertTrue(webView.wasDestroyCalled());
    }

    /** Records WebView.pauseTimers, which Robolectric's own shadow does not. */
    @Implements(WebView.class)
    public static class TimersShadowWebView extends ShadowWebView {
        /**
         * Set when pauseTimers runs and never reset, so it shows whether the call happened at any
         * point in the test.
         */
        boolean timersPaused;

        @Implementation
        protected void pauseTimers() {
            timersPaused = true;
        }
    }

    private static WebResourceRequest request(String url) {
        // Every method called on the proxy returns Uri.parse(url), which is what getUrl needs when
        // the client reads the request.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Each message must equal a whole log line under NativeNetworkTest. Order is not checked, and
     * the message itself is the failure text.
     */
    private static void assertLogged(String... messages) {
        for (String message : messages) {
            assertTrue(message, ShadowLog.getLogsForTag("NativeNetworkTest").stream()
                    .anyMatch(item -> item.msg.equals(message)));
        }
    }
}
