/*
 * Hosts a full-screen WebView that loads the portal's start page and exposes the update bridge to
 * page scripts under the name AppJS. Its WebViewClient hands non-http(s) links to other apps and,
 * on recording pages, asks for camera, storage and microphone permissions. The chrome client
 * handles file choosing, media permission prompts and alerts. File-chooser results come back
 * through onActivityResult and are routed to that chrome client by request code. isPortal is the
 * host check the bridge and the chrome client use to decide which pages may use these features.
 */
package live.avrebo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

public class MainActivity extends AppCompatActivity {

    private WebView webView = null;
    /**
     * Kept so onActivityResult can forward chooser results to the same instance that holds the
     * pending upload callbacks.
     */
    private MyWebChromeClient myWebChromeClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //取消标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //取消状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features must be requested before any content is added, so the no-title request
        // above has to stay ahead of this call.
        setContentView(R.layout.activity_main);

        createWebView();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser request code is forwarded; every code still reaches super afterwards.
        switch (requestCode) {
           case MyWebChromeClient.CHOOSER_REQUEST:
                myWebChromeClient.onActivityResultFileChooser(requestCode,resultCode,data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 创建WebView
     */
    private void createWebView() {

        // The first client below is replaced by client1 but kept as the target client1 delegates
        // onLoadResource to.
        this.webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // https 页面里的 http 图片、音视频照常加载，http 脚本不加载
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setDomStorageEnabled(true);
        // 1024*1024*100 bytes is a 100 MB cache limit.
        settings.setAppCacheMaxSize(1024*1024*100);
        settings.setAppCacheEnabled(true);
        // 设置APP的缓存路径
        settings.setAppCachePath(webView.getContext().getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);

        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        WebViewClient client = new WebViewClient()
        {
            @Override
            public void onLoadResource(WebView view, String url) {

                Log.d("webview", "WebView:"+ view.getUrl()+",   URL:"+url);
                // Runs for every resource the page loads: view.getUrl() is the page and url the
                // resource. The page URL must contain "media.example" and the resource URL
                // "/web/recordings" before the permission request starts.
                if(view.getUrl().contains("media.example")&&url.contains("/web/recordings")){
                    AndPermission.with(MainActivity.this).permission(Permission.CAMERA, Permission.STORAGE, Permission.MICROPHONE).start();
                }

                super.onLoadResource(view, url);
            }
        };
        // Only set briefly; client1 replaces it below.
        this.webView.setWebViewClient(client);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Back presses that reach the WebView step back through its history; with no
                // history, returning false lets the activity handle the key.
                if( keyCode == KeyEvent.KEYCODE_BACK&&webView.canGoBack()){//点击了后退按钮
                    webView.goBack();//返回上一个页面
                    return true;
                }
                return false;
            }
        });



        WebViewClient client1 = new WebViewClient()
        {
            // 录音页面的权限申请仍由 client 处理
            @Override
            public void onLoadResource(WebView view, String url) {
                // Delegating keeps the recordings-page permission logic in one place.
                client.onLoadResource(view, url);
            }

            // 非 http/https 链接交给系统处理
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Example: "tel:123" or "mailto:a@b" is opened through ACTION_VIEW, and true stops
                // the WebView loading it even when no app could take it; http and https URLs
                // return false so the WebView loads them itself.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        };
        // Both arguments are this activity: it is the Context for dialogs and the Activity that
        // starts the chooser and receives its result.
        myWebChromeClient = new MyWebChromeClient(MainActivity.this,MainActivity.this);
        this.webView.setWebViewClient(client1);
        this.webView.setWebChromeClient(myWebChromeClient);
        // 加载H5资源
        String url = "https://www.portal.example/app/ios/index.html";
        webView.loadUrl(url);

        JavaScriptInterface jsi = new JavaScriptInterface(MainActivity.this,MainActivity.this,webView);
        // Pages reach the bridge as window.AppJS, e.g. AppJS.checkUpdate(url).
        webView.addJavascriptInterface(jsi, "AppJS");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so with no history left, back does nothing and the
        // activity stays open.
        if (webView.canGoBack()) {
            webView.goBack();
        }

    }

    /**
     * 门户和录制页面（media.example）的 https 页面才可使用 AppJS 和摄像头、麦克风
     */
    static boolean isPortal(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        String host = String.valueOf(uri.getHost());
        return "https".equals(uri.getScheme())
                && (host.equals("www.portal.example") || host.equals("media.example") || host.endsWith(".media.example"));
    }
}
