package live.avrebo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private WebView webView;
    private JavaScriptInterface appJS;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        webView = activity.findViewById(R.id.webview);
        appJS = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AppJS");
        appJS.checkUpdate(server.url("/v1version").toString());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void newerVersionDownloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
        serveVersion(116);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        RecordedRequest check = waitForRequest();
        assertEquals("POST", check.getMethod());
        assertEquals("/v1/version", check.getPath());
        assertEquals("/avrebo.apk", waitForRequest().getPath());

        Intent install = null;
        for (int i = 0; i < 100 && (install = shadowActivity.getNextStartedActivity()) == null; i++)
            idleFor(50);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://live.avrebo.fileprovider/apk/avrebo.apk", install.getDataString());
        assertArrayEquals(apk, Okio.buffer(Okio.source(new File(activity.getCacheDir(), "avrebo.apk"))).readByteArray());
    }

    @Test
    public void versionNotNewerDownloadsNothing() throws Exception {
        serveVersion(115);
        waitForRequest();
        idleFor(500);
        assertEquals(1, server.getRequestCount());
        assertNull(shadowActivity.getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesOfOtherSitesCannotCheckForUpdates() throws Exception {
        webView.loadUrl("https://www.other.example/index.html");
        appJS.checkUpdate(server.url("/v1version").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void failedOrUnreadableAnswerShowsTheToast() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        waitForRequest();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
            idleFor(50);
        assertEquals("网络异常，检查软件更新失败！", ShadowToast.getTextOfLatestToast());
    }

    private void serveVersion(int versionCode) {
        server.enqueue(new MockResponse().setBody("{\"code\":\"200\",\"data\":{\"versionCode\":" + versionCode
                + ",\"versionName\":\"1.1.6\",\"downloadUrl\":\"" + server.url("/avrebo.apk")
                + "\",\"versionInfo\":\"fixes\"}}"));
    }

    // checkUpdate posts to the WebView, so the main looper runs it
    private RecordedRequest waitForRequest() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private static void idleFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
