/*
 * Hosts a Capacitor web app, keeps the native system bars and content background matched to the
 * page's theme color, and starts push notification setup by running JavaScript in the WebView.
 * onCreate creates the notification channel, paints the bars and content view in the default
 * color, registers ThemeColorBridge, and then starts two loops on the shared main-thread handler.
 * pollThemeColor runs every 3 seconds after an initial 3-second delay, and its script calls back
 * into ThemeColorBridge, which drops repeats by checking lastColor. initPushNotifications first
 * runs at 5 seconds and retries every 3 seconds until the script reports success. onDestroy
 * removes every pending callback so neither loop outlives the activity.
 */
package com.seltevel.managerchat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "SeltevelApp";
    private static final String DEFAULT_THEME_COLOR = "#151517";
    /**
     * Bound to the main looper, so both polling loops and every WebView call they make run on the
     * UI thread, which WebView requires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at the default so that a page reporting the default color causes no native work; the
     * bridge reads and writes it from the JavaScript interface thread.
     */
    private String lastColor = DEFAULT_THEME_COLOR;
    /**
     * Once true, any initPushNotifications call still queued returns at once instead of injecting
     * the script again.
     */
    private boolean pushRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create notification channel
        createNotificationChannel();

        Window window = getWindow();

        // Let the window draw the system bar backgrounds in the default theme color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Takes effect only together with the flag added above; the constant is a valid #RRGGBB
        // string, so parseColor does not throw here.
        window.setStatusBarColor(Color.parseColor(DEFAULT_THEME_COLOR));
        window.setNavigationBarColor(Color.parseColor(DEFAULT_THEME_COLOR));

        // Apply dark background to the content view as a native-level guard
        View rootView = findViewById(android.R.id.content);
        rootView.setBackgroundColor(Color.parseColor(DEFAULT_THEME_COLOR));

        // Pad the content view by the system bar insets so content stays clear of the bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // For example, a 24px status bar and a 48px navigation bar give top and bottom padding
            // of 24 and 48, so the WebView sits between the bars and the padded strips show the
            // root background color, which is why the bridge recolors it too.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returning CONSUMED keeps the insets from reaching child views, so the WebView does
            // not pad itself a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // Inject ThemeColorBridge as a native-level JS interface
        getBridge().getWebView().addJavascriptInterface(new ThemeColorBridge(), "ThemeColorBridge");

        // Start polling for theme-color changes and inject push init after delay
        handler.postDelayed(this::pollThemeColor, 3000);
        // Initialize push after web app loads
        handler.postDelayed(this::initPushNotifications, 5000);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posting to the id "messages" routes notifications through this high-importance
            // channel; re-creating an existing id on each launch does not reset the settings the
            // user has changed.
            NotificationChannel channel = new NotificationChannel(
                "messages",
                "Сообщения",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Уведомления о новых сообщениях от клиентов");
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.parseColor("#667eea"));
            channel.setShowBadge(true);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "Notification channel 'messages' created");
            }
        }
    }

    /**
     * Retries every 3 seconds with no limit until the script reports OK, so it keeps waiting
     * through app startup and until the user has logged in and the token key exists.
     */
    private void initPushNotifications() {
        if (pushRegistered) return;

        try {
            WebView webView = getBridge().getWebView();
            if (webView == null) {
                handler.postDelayed(this::initPushNotifications, 3000);
                return;
            }

            // The script returns NO_AUTH or NOT_READY before adding any listener, so a failed
            // attempt leaves nothing registered. It returns OK as soon as the listeners are
            // attached and the permission promise chain has started, so success here does not mean
            // a device token has arrived. The registration listener sends the token with the
            // stored bearer value and saves it as fcm_device_token. A tapped notification
            // navigates by conversationId first and falls back to url.
            String js = "(function() {" +
                "  try {" +
                "    console.log('[PUSH] Step 1: Checking prerequisites...');" +
                "    var jwt = localStorage.getItem('seltevel_token');" +
                "    if (!jwt) {" +
                "      console.log('[PUSH] No seltevel_token found. Keys in localStorage:', Object.keys(localStorage).join(', '));" +
                "      return 'NO_AUTH';" +
                "    }" +
                "    console.log('[PUSH] JWT found, length:', jwt.length);" +
                "    if (!window.Capacitor) { console.log('[PUSH] window.Capacitor not found'); return 'NOT_READY'; }" +
                "    if (!window.Capacitor.Plugins) { console.log('[PUSH] Capacitor.Plugins not found'); return 'NOT_READY'; }" +
                "    if (!window.Capacitor.Plugins.PushNotifications) { console.log('[PUSH] PushNotifications plugin not found'); return 'NOT_READY'; }" +
                "    var Push = window.Capacitor.Plugins.PushNotifications;" +
                "    console.log('[PUSH] Step 2: Setting up listeners...');" +
                "    Push.addListener('registration', function(token) {" +
                "      console.log('[PUSH] ✅ Got FCM Token:', token.value);" +
                "      var jwt = localStorage.getItem('seltevel_token');" +
                "      var platform = window.Capacitor.getPlatform();" +
                "      console.log('[PUSH] Sending token to server, platform:', platform);" +
                "      fetch('https://app.chat-backend.example/api/device-tokens', {" +
                "        method: 'POST'," +
                "        headers: {" +
                "          'Content-Type': 'application/json'," +
                "          'Authorization': 'Bearer ' + jwt" +
                "        }," +
                "        body: JSON.stringify({ token: token.value, platform: platform })" +
                "      }).then(function(r) {" +
                "        console.log('[PUSH] Server response status:', r.status);" +
                "        return r.text();" +
                "      }).then(function(body) {" +
                "        console.log('[PUSH] Server response body:', body);" +
                "      }).catch(function(e) {" +
                "        console.error('[PUSH] ❌ Token send failed:', e);" +
                "      });" +
                "      localStorage.setItem('fcm_device_token', token.value);" +
                "    });" +
                "    Push.addListener('registrationError', function(err) {" +
                "      console.error('[PUSH] ❌ Registration error:', JSON.stringify(err));" +
                "    });" +
                "    Push.addListener('pushNotificationReceived', function(notification) {" +
                "      console.log('[PUSH] 📩 Notification received in foreground:', JSON.stringify(notification));" +
                "    });" +
                "    Push.addListener('pushNotificationActionPerformed', function(action) {" +
                "      console.log('[PUSH] 👆 Notification tapped:', JSON.stringify(action));" +
                "      var data = action.notification.data;" +
                "      if (data && data.conversationId) {" +
                "        window.location.href = 'https://app.chat-backend.example/conversations/' + data.conversationId;" +
                "      } else if (data && data.url) {" +
                "        window.location.href = data.url;" +
                "      }" +
                "    });" +
                "    console.log('[PUSH] Step 3: Checking permissions...');" +
                "    Push.checkPermissions().then(function(permStatus) {" +
                "      console.log('[PUSH] Current permission status:', JSON.stringify(permStatus));" +
                "      if (permStatus.receive === 'prompt') {" +
                "        console.log('[PUSH] Requesting permissions...');" +
                "        return Push.requestPermissions();" +
                "      }" +
                "      return permStatus;" +
                "    }).then(function(result) {" +
                "      console.log('[PUSH] Permission result:', JSON.stringify(result));" +
                "      if (result.receive === 'granted') {" +
                "        console.log('[PUSH] Step 4: Calling register()...');" +
                "        Push.register();" +
                "        console.log('[PUSH] register() called, waiting for token...');" +
                "      } else {" +
                "        console.log('[PUSH] ⚠️ Permission NOT granted:', result.receive);" +
                "      }" +
                "    }).catch(function(e) {" +
                "      console.error('[PUSH] ❌ Permission error:', e);" +
                "    });" +
                "    return 'OK';" +
                "  } catch(e) {" +
                "    console.error('[PUSH] ❌ Init error:', e.message);" +
                "    return 'ERROR: ' + e.message;" +
                "  }" +
                "})();";

            webView.evaluateJavascript(js, result -> {
                Log.d(TAG, "Push init result: " + result);
                // The script returns a JSON-encoded string, so "OK" arrives quoted; contains()
                // skips "NOT_READY" only because that string lacks "OK", but any error message
                // containing "OK" would stop retries.
                if (result != null && result.contains("OK")) {
                    // Runs in the evaluateJavascript callback on the UI thread, the same thread
                    // that reads the flag at the top of the method.
                    pushRegistered = true;
                    Log.d(TAG, "Push notifications initialized successfully");
                } else {
                    // Retry in a few seconds
                    handler.postDelayed(this::initPushNotifications, 3000);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error initializing push", e);
            // Any thrown exception is also treated as not ready and leads to another attempt.
            handler.postDelayed(this::initPushNotifications, 3000);
        }
    }

    /**
     * Always reschedules itself at the end, even after an exception, so it runs every 3 seconds
     * for the whole life of the activity.
     */
    private void pollThemeColor() {
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // Prefers the theme-color meta tag and falls back to the body's computed
                // background. For example, "rgb(21, 21, 23)" yields the digit runs 21, 21 and 23,
                // which convert to "#151517". That equals the default lastColor, so the bridge
                // returns early. Only the first three numbers are used, so any alpha is dropped,
                // and a transparent body reports nothing.
                String js = "(function() {" +
                    "  try {" +
                    "    var meta = document.querySelector('meta[name=\"theme-color\"]');" +
                    "    if (meta && meta.content) return ThemeColorBridge.onThemeColor(meta.content);" +
                    "    var bg = getComputedStyle(document.body).backgroundColor;" +
                    "    if (bg && bg !== 'rgba(0, 0, 0, 0)' && bg !== 'transparent') {" +
                    "      var m = bg.match(/\\d+/g);" +
                    "      if (m && m.length >= 3) {" +
                    "        var hex = '#' + parseInt(m[0]).toString(16).padStart(2,'0') + parseInt(m[1]).toString(16).padStart(2,'0') + parseInt(m[2]).toString(16).padStart(2,'0');" +
                    "        return ThemeColorBridge.onThemeColor(hex);" +
                    "      }" +
                    "    }" +
                    "  } catch(e) {}" +
                    "})();";
                // No result callback is needed because the script passes the color through
                // ThemeColorBridge.
                webView.evaluateJavascript(js, null);
            }
        } catch (Exception e) {
            // Ignore - will retry
        }
        handler.postDelayed(this::pollThemeColor, 3000);
    }

    @Override
    public void onDestroy() {
        // A null token removes every queued callback from this handler, stopping both the theme
        // poll and the push retries.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * JavaScript interface called from WebView to update native status bar color.
     */
    @SuppressWarnings("unused") // Called from JavaScript
    private class ThemeColorBridge {
        /**
         * Called on a WebView background thread rather than the UI thread, which is why the window
         * changes are posted with runOnUiThread.
         */
        @JavascriptInterface
        public void onThemeColor(final String color) {
            // lastColor is updated before parsing, so a string that fails to parse is still
            // recorded and is not attempted again until the page reports a different value.
            if (color == null || color.equals(lastColor)) return;
            lastColor = color;

            runOnUiThread(() -> {
                try {
                    // parseColor accepts #RRGGBB, #AARRGGBB and a few color names; other CSS forms
                    // such as "rgb(...)" throw and are caught below, leaving the bars unchanged.
                    int parsedColor = Color.parseColor(color);
                    Window window = getWindow();
                    window.setStatusBarColor(parsedColor);
                    window.setNavigationBarColor(parsedColor);

                    // Also update the root view background
                    View rootView = findViewById(android.R.id.content);
                    if (rootView != null) {
                        rootView.setBackgroundColor(parsedColor);
                    }
                } catch (Exception e) {
                    // Invalid color - ignore
                }
            });
        }
    }
}
