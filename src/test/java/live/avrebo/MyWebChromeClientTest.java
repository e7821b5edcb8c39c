package live.avrebo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyWebChromeClientTest {

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private WebView webView;
    private MyWebChromeClient chrome;
    private final List<Object> pageGot = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        webView = activity.findViewById(R.id.webview);
        chrome = (MyWebChromeClient) shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void videoInputAsksForPermissionsThenHandsTheChosenVideoToThePage() {
        assertTrue(chrome.onShowFileChooser(webView, value -> pageGot.add(value), accepting("video/*")));

        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[]{"video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent record = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        assertEquals(50 * 1024 * 1024, record.getIntExtra("android.intent.extra.sizeLimit", 0));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(nextPermissionActivity().getStringArrayExtra("KEY_INPUT_PERMISSIONS")));

        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, (Uri[]) pageGot.get(0));
    }

    @Test
    public void cancelledChooserHandsThePageNull() {
        chrome.onShowFileChooser(webView, value -> pageGot.add(value), accepting("video/*"));
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Object) null), pageGot);
    }

    @Test
    public void preLollipopFileChooserTakesTheSamePath() {
        chrome.openFileChooser(value -> pageGot.add(value), "video/*", "camcorder");
        Uri video = Uri.parse("content://media/external/video/media/8");
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(Arrays.asList((Object) video), pageGot);
    }

    @Test
    public void otherAcceptTypesGetTheWebViewsDefault() {
        assertFalse(chrome.onShowFileChooser(webView, value -> pageGot.add(value), accepting("image/*")));
        assertNull(shadowActivity.getNextStartedActivity());
        assertTrue(pageGot.isEmpty());
    }

    @Test
    public void permissionsRefusedForGoodLeadToTheSettingsDialog() {
        chrome.onShowFileChooser(webView, value -> pageGot.add(value), accepting("video/*"));
        // first PermissionActivity asks whether a rationale is due; none is, so the request follows
        Robolectric.buildActivity(PermissionActivity.class, nextPermissionActivity()).setup();
        Intent request = nextPermissionActivity();
        String[] asked = request.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        int[] refused = new int[asked.length];
        Arrays.fill(refused, -1);
        Robolectric.buildActivity(PermissionActivity.class, request).setup().get().onRequestPermissionsResult(0, asked, refused);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission apply failure", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void askedAgainAfterARefusalTheRationaleShowsFirst() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        chrome.onShowFileChooser(webView, value -> pageGot.add(value), accepting("video/*"));
        Robolectric.buildActivity(PermissionActivity.class, nextPermissionActivity()).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission denied", shadowOf(dialog).getTitle().toString());
        assertNull(nextPermissionActivity());
    }

    @Test
    public void portalMediaRequestsAreGrantedAndOtherSitesDenied() {
        final String[] wanted = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        for (final String origin : new String[]{"https://media.example/", "https://www.other.example/"})
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return wanted; }
                public void grant(String[] resources) { pageGot.add(resources); }
                public void deny() { pageGot.add("denied"); }
            });
        assertEquals(Arrays.asList(wanted, "denied"), pageGot);
    }

    @Test
    public void pageAlertsAreConfirmedWithoutADialog() {
        JsResult result = new JsResult(done -> pageGot.add(done.getResult()));
        assertTrue(chrome.onJsAlert(webView, "https://www.portal.example/app/ios/index.html", "hi", result));
        assertEquals(Arrays.asList((Object) true), pageGot);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private Intent nextPermissionActivity() {
        for (Intent started; (started = shadowActivity.getNextStartedActivity()) != null; )
            if (PermissionActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()))
                return started;
        return null;
    }

    private static WebChromeClient.FileChooserParams accepting(final String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
