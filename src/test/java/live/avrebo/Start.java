package live.avrebo;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: Robolectric, as the Android host, builds MainActivity from the app's own manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("MainActivity started (" + activity.getLocalClassName() + " is "
                + (activity.isFinishing() ? "finishing" : "running") + "); WebView loaded "
                + shadowOf(webView).getLastLoadedUrl() + " with AppJS = " + shadowOf(webView).getJavascriptInterface("AppJS"));
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }
}
