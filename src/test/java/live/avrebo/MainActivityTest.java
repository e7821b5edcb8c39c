package live.avrebo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        shadow = shadowOf(webView);
    }

    @Test
    public void startsFullScreenWithThePortalPage() {
        WebSettings settings = webView.getSettings();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals("https://www.portal.example/app/ios/index.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("AppJS") instanceof JavaScriptInterface);
        assertTrue(shadow.getWebChromeClient() instanceof MyWebChromeClient);
    }

    @Test
    public void backGoesBackInThePageHistoryWhileThereIsOne() {
        // Robolectric's WebView does not dispatch keys to its listener: take it from the view
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadow.pushEntryToHistory("https://www.portal.example/app/ios/index.html");
        shadow.pushEntryToHistory("https://www.portal.example/app/ios/list.html");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));

        shadow.pushEntryToHistory("https://www.portal.example/app/ios/list.html");
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, shadow.getGoBackInvocations());
    }

    @Test
    public void otherSchemesGoToTheSystemAndWebLinksStay() {
        WebViewClient client = shadow.getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.portal.example/app/ios/list.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.portal.example/app/ios/list.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 没有应用能打开的链接：不崩溃
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknownapp://open"));
    }

    @Test
    public void recordingsPageAsksForCameraStorageAndMicrophone() {
        WebViewClient client = shadow.getWebViewClient();
        client.onLoadResource(webView, "https://www.portal.example/web/recordings/list.js");
        assertNull(shadowOf(activity).getNextStartedActivity());

        webView.loadUrl("https://media.example/web/index.html");
        client.onLoadResource(webView, "https://media.example/web/recordings/list.js");
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS")));
    }
}
