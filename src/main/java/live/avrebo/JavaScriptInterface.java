/*
 * Lets pages in the WebView ask the app to look for a newer build. A JavaScript call to
 * checkUpdate moves onto the UI thread, checks that the current page passes MainActivity.isPortal,
 * adjusts the server URL and hands it to GetServerVersionInfo. That method posts an empty form on
 * a new background thread and parses the JSON reply. When the server's versionCode is above the
 * installed one, it starts a forced-upgrade download through the update library's DownloadManager.
 * Any failure on that thread is reported with a toast posted back to the UI thread.
 */
package live.avrebo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.azhon.appupdate.manager.DownloadManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class JavaScriptInterface {

    private String TAG = "JavaScriptInterface";
    private Context mContext;
    private WebView webView;
    /**
     * Used both to build the download manager and to post the failure toast onto the UI thread.
     */
    private Activity mActivity;

    public JavaScriptInterface(Activity mActivity, Context mContext, WebView webView){
        this.mContext = mContext;
        this.webView = webView;
        this.mActivity = mActivity;
    }

    @JavascriptInterface
    public void checkUpdate(final String url){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"---------------checkUpdate----------");
                // 只有门户自己的页面可以指定检查更新的服务器
                if (!MainActivity.isPortal(webView.getUrl()))
                    return;
                String newUrl = url;
                if(url.endsWith("v1version")){
                    newUrl = url.replace("v1version","v1/version");
                }

                GetServerVersionInfo(newUrl);
            }
        });
    }
    /**
     * Returns the installed versionCode, or -1 if the package info can't be read, so any server
     * code of 0 or more then counts as newer; versionName is read only for the log.
     */
    private int getVersionCode(Context mContext) {
        int versionCode = -1;
        try {
            String pkName = mContext.getPackageName();
            String versionName = mContext.getPackageManager().getPackageInfo(
                    pkName, 0).versionName;
            versionCode = mContext.getPackageManager()
                    .getPackageInfo(pkName, 0).versionCode;
            Log.d(TAG,"app versionName: "+versionName);
            Log.d(TAG,"app versionCode: "+versionCode);
        } catch (Exception e) {
            Log.d(TAG,"app getVersionCode: "+e.getMessage());
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Does no page check of its own; checkUpdate does that before calling it. The work runs on a
     * new thread because OkHttp's execute() blocks until the reply arrives.
     */
    public void GetServerVersionInfo(final String url) {
        Log.d(TAG,"OkHttpClient: url = " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    FormBody body = new FormBody.Builder()
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();
                    Response response = client.newCall(request).execute();
                    // The reply must be a JSON object with a "code" field; only the text "200"
                    // goes on, and any other code ends the thread silently.
                    String backString = response.body().string();

                    JSONObject  resultJSONObject = new JSONObject(backString);
                    String status = resultJSONObject.getString("code");
                    Log.d(TAG,"OkHttpClient: code: "+status);
                    if(status.equals("200")){
                        String data = resultJSONObject.getString("data");
                        // A JSON null for "data" comes back from getString as the text "null", so
                        // the method stops without checking versions.
                        if(data == null || "null".equals(data))
                            return;
                        JSONObject  dataJSONObject = new JSONObject(data);
                        Log.d(TAG,"OkHttpClient: data: "+data);
                        int versionCode = dataJSONObject.getInt("versionCode");
                        Log.d(TAG,"OkHttpClient: versionCode: "+versionCode);
                        String versionName = dataJSONObject.getString("versionName");
                        String downloadUrl = dataJSONObject.getString("downloadUrl");
                        String versionInfo = dataJSONObject.getString("versionInfo");
                        // Example: a server versionCode of 116 against an installed 115 starts the
                        // download; 115 or lower does nothing.
                        if (versionCode > getVersionCode(mContext)) {
                            // The file name, icon, size label and forced-upgrade flag are fixed
                            // here; only the code, name, download URL and description come from
                            // the server.
                            DownloadManager manager = new DownloadManager.Builder(mActivity).apkUrl(downloadUrl)
                                    .apkName("avrebo.apk")
                                    .smallIcon(R.mipmap.ic_launcher)
                                    .apkVersionCode(versionCode)
                                    .apkVersionName(versionName)
                                    .apkSize("4.7MB")
                                    .apkDescription(versionInfo)
                                    .forcedUpgrade(true)
                                    .build();
                            manager.download();
                        }
                    }
                } catch (Exception e) {
                    // Parse errors, missing keys and I/O failures all end here and show the same
                    // network-error toast.
                    e.printStackTrace();
                    Log.d(TAG,"OkHttpClient: 错误信息为 ："+e.getMessage());
                    // Toast 只能在主线程显示
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,"网络异常，检查软件更新失败！",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
