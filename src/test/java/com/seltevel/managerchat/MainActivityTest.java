/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and check what
 * it sets up: the Capacitor web view and its loaded URL, the messages notification channel, the
 * dark content view padded by bar insets, timed theme-colour polling, push-script retries, and
 * that destroy stops scheduled scripts. Every test runs with the shadow service-worker controller
 * below, and @Before fakes an installed WebView package before building the activity. The helpers
 * read the bridge's WebView and the content background, and move the main looper's clock forward
 * in simulated seconds so the timing tests can reach scheduled script evaluations.
 */
package com.seltevel.managerchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.CapacitorWebView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The device's part: Robolectric has no WebView provider to hand out a controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller that does nothing: its settings come back null
            // and any client passed in is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The device's part: an installed WebView package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // This must be set before the activity is built so the fake package is already in place
        // while setup runs.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        // Start the activity that the launcher's MAIN/LAUNCHER intent resolves to.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.seltevel.managerchat");
        // The test fails here if the manifest's launcher entry resolves to a class other than
        // MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the bridge exists and
        // its timers are scheduled before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    private int contentBackground() {
        // The cast assumes the content background is a plain ColorDrawable; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor();
    }

    private static void idle(int seconds) {
        // Runs every main-looper task due within the given span and advances the clock, so timed
        // work runs without real waiting.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void launchBringsUpTheBridgeOnTheChatWebApp() {
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        assertTrue(webView() instanceof CapacitorWebView);
        assertNotNull(shadowOf(webView()).getJavascriptInterface("ThemeColorBridge"));
        assertEquals("https://app.chat-backend.example", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void launchCreatesTheMessagesChannel() {
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("messages");
        assertEquals("Сообщения", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Уведомления о новых сообщениях от клиентов", channel.getDescription());
        assertTrue(channel.shouldVibrate());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.parseColor("#667eea"), channel.getLightColor());
        assertTrue(channel.canShowBadge());
    }

    @Test
    public void contentIsDarkAndPaddedByConsumedBarInsets() {
        assertEquals(Color.parseColor("#151517"), contentBackground());

        View content = activity.findViewById(android.R.id.content);
        // The status bar gives a 24 px top inset and the navigation bar a 48 px bottom inset, so
        // the padding asserts below expect exactly those two values.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .build();
        WindowInsetsCompat result = ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
        // Consumed insets show that the content view absorbed the bar insets when it applied them
        // as padding.
        assertTrue(result.isConsumed());
    }

    @Test
    public void pageThemeColorRepaintsTheContent() throws Exception {
        // After 3 s the first theme poll has run; the second check passes only if a later poll
        // replaced the push script as the last evaluation.
        idle(3);
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("getComputedStyle"));
        idle(3); // the push script comes at 5 s, the poll again at 6 s
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("getComputedStyle"));

        Object page = shadowOf(webView()).getJavascriptInterface("ThemeColorBridge");
        Method onThemeColor = page.getClass().getMethod("onThemeColor", String.class);
        // The interface object may be of a non-public class, and invoking even a public method
        // through such a class needs access turned on.
        onThemeColor.setAccessible(true);
        onThemeColor.invoke(page, "#336699");
        assertEquals(Color.parseColor("#336699"), contentBackground());

        // The background is set to black by hand, so a skipped call leaves black in place, while a
        // repaint would restore the page colour.
        activity.findViewById(android.R.id.content).setBackgroundColor(Color.BLACK);
        onThemeColor.invoke(page, "#336699");
        assertEquals("a repeat is skipped", Color.BLACK, contentBackground());
        // Color.parseColor accepts only hex forms and named colours, so this rgb() string fails to
        // parse and the background must stay black.
        onThemeColor.invoke(page, "rgb(1, 2, 3)");
        assertEquals("an unparseable colour is dropped", Color.BLACK, contentBackground());
    }

    @Test
    public void pushScriptIsRetriedUntilItAnswersOk() {
        idle(5);
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("PushNotifications"));
        // evaluateJavascript callbacks get JSON-encoded results, which is why the string keeps its
        // quotes; a "NO_AUTH" answer should schedule another push attempt within 3 s.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"NO_AUTH\"");
        idle(3);
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("PushNotifications"));
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"OK\"");
        idle(3); // a retry would come at 11 s, after the poll at 9 s
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("getComputedStyle"));
    }

    @Test
    public void destroyStopsPollingAndPushRetries() {
        WebView webView = webView();
        // Drives the activity through the rest of its lifecycle so that any timers still pending
        // should be cancelled.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(); // the bridge's own pause event
        // The last script is recorded only after the pause event has drained, so any evaluation it
        // causes does not count as a late timer.
        String lastScript = shadowOf(webView).getLastEvaluatedJavascript();
        // Ten simulated seconds cover several 3 s poll intervals, so a timer still running would
        // replace the recorded script.
        idle(10);
        assertSame(lastScript, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
