package com.ralvanix.baiyang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on this machine, where Robolectric is the Android host: launches MainActivity
 * from the launcher intent, asks the WebView's client for the start page as the WebView would,
 * waits for the ranking request and closes the activity. Run by the README, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent intent = launcherIntent();
        if (Boolean.getBoolean("cdvStartInBackground")) {
            intent.putExtra("cdvStartInBackground", true);
        }
        ActivityController<MainActivity> controller = launch(intent);
        WebView webView = webViewOf(controller.get());
        String url = shadowOf(webView).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        System.out.println(url + " -> " + page.getMimeType());
        System.out.println(text(page));
        controller.pause().stop().destroy();
    }

    /** Takes MainActivity to resumed, finishes the start page as the WebView would and waits for the ranking request. */
    static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(webViewOf(controller.get())).performSuccessfulPageLoadClientCallbacks();
        awaitRankingRequest();
        return controller;
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The ranking thread's last log line is its third separator line. */
    static void awaitRankingRequest() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowLog.getLogsForTag("NativeNetworkTest").stream()
                .filter(item -> item.msg.startsWith("=====")).count() < 3) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the ranking request did not finish");
            }
            Thread.sleep(20);
        }
    }
}
