package live.avrebo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;

public class MyWebChromeClient extends WebChromeClient {

    /**
     * Shared with MainActivity.onActivityResult, which routes only this code back here.
     */
    public static final int CHOOSER_REQUEST = 51;

    //5.0及以上的版本使用
    private ValueCallback<Uri[]> uploadFiles = null;
    //5.0版本以前使用
    private ValueCallback<Uri> uploadFile = null;
    private Context mContext;
    private Activity mActivity;
    /**
     * Passed to the settings dialog shown after a permanent denial; no result for it is handled
     * here.
     */
    private static final int REQUEST_CODE_SETTING = 300;

    public MyWebChromeClient(Context mContext, Activity mActivity) {
        this.mContext = mContext;
        this.mActivity = mActivity;
    }

    //5.0版本以前使用
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
       recordVideoForApiBelow21(uploadFile, acceptType,mActivity);
    }

    //5.0版本以前使用
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        recordVideoForApiBelow21(uploadFile, acceptType,mActivity);
    }

    //5.0及以上的版本使用
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFiles, FileChooserParams fileChooserParams){
         // Returning true tells the WebView this client will answer uploadFiles; otherwise super's
         // default of false lets the WebView treat the request as unhandled.
         if(recordVideoForApi21(webView, uploadFiles, mActivity, fileChooserParams))
         {
             return true;
         }
        return super.onShowFileChooser(webView, uploadFiles, fileChooserParams);
    }

    /* #######################录制视频  START   ####################  */
    /*
     * 5.0以下版本使用
     */
    public void recordVideoForApiBelow21(ValueCallback<Uri> uploadFile, String acceptType, Activity activity) {
        // Needs an exact match: "video/mp4" or an empty type is ignored.
        if("video/*".equals(acceptType)) {
            this.uploadFile = uploadFile;
            this.recordVideo(activity,acceptType);
        }
    }

    /*
     * 5.0以上版本使用
     */
    public boolean recordVideoForApi21(WebView webView, ValueCallback<Uri[]> uploadFiles, Activity activity, FileChooserParams fileChooserParams) {

        String acceptType = fileChooserParams.getAcceptTypes()[0];
        if("video/*".equals(acceptType)) {
            // Stored before the chooser starts so the result handler can find it; a second request
            // before any result replaces the earlier callback.
            this.uploadFiles = uploadFiles;
            this.recordVideo(activity,acceptType);
            return  true;
        }
        return false;
    }

    /*
     * 录制拍摄
     */
    private void recordVideo(Activity activity,String acceptType) {
        try {
            // The permission request is started but not awaited; the chooser below opens right
            // after, whatever the outcome.
            cameraApply();

            // action:录制
            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // 视频质量
            videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // 进行临时地址赋予
            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 限制大小   52428800  50MB
            videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50 * 1024 * 1024);
            // 此处写死类型
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType(acceptType);
            getContentIntent.setType("*/*");
            String[] types = {"video/*"};

            getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES,types);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

            // intent:选择
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);

            // intent:选择 配置
            chooser.putExtra(Intent.EXTRA_INTENT,getContentIntent);
            // The chooser lists apps that can serve getContentIntent and adds the camera recorder
            // as an extra first option.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});

            // 开始 选择并拍摄 视频
            activity.startActivityForResult(chooser, CHOOSER_REQUEST);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * 回调事件
     */
    public void onActivityResultFileChooser(int requestCode, int resultCode, Intent data) {
        if(requestCode != CHOOSER_REQUEST)
            return ;
        // Only OK and CANCELED are handled; any other result code leaves the callbacks pending.
        if(resultCode == Activity.RESULT_OK) {
            if(uploadFile != null) {
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                uploadFile.onReceiveValue(result);
                uploadFile = null;
            }
            if(uploadFiles != null) {
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                // The Uri[] callback gets a one-element array, or null when no Uri came back, so
                // at most one file is returned.
                uploadFiles.onReceiveValue(result == null ? null : new Uri[]{result});
                // Clearing each callback after use keeps a later result from answering it again.
                uploadFiles = null;
            }
        }
        else if(resultCode == Activity.RESULT_CANCELED){
            if(uploadFile != null) {
                uploadFile.onReceiveValue(null);
                uploadFile = null;
            }
            if(uploadFiles != null) {
                uploadFiles.onReceiveValue(null);
                uploadFiles = null;
            }
        }
    }

    /* #######################录制视频 END   ####################  */

   @Override
   public void onPermissionRequest(PermissionRequest request){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //////5.0以上响应门户页面js请求getUserMedia授权，其他页面拒绝////////
            if (MainActivity.isPortal(request.getOrigin().toString()))
                request.grant(request.getResources());
            else
                request.deny();
        }
    }

    ////6.0动态申请权限///////
    /**
     * 申请权限。
     */
    public void requestPermission(String[]... permissions) {
        // Each argument is a permission group array, such as Permission.CAMERA; results go to
        // permissionListener.
        AndPermission.with(mActivity)
                .permission(permissions)
                .callback(permissionListener)
                // rationale作用是：用户拒绝一次权限，再次申请时先征求用户同意，再打开授权对话框；
                // 这样避免用户勾选不再提示，导致以后无法申请权限。
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // 这里使用一个Dialog询问用户是否继续授权。
                        AndPermission.rationaleDialog(mContext, rationale).show();
                    }
                })
                .start();
    }

    /**
     * 权限申请结果回调。
     */
    private PermissionListener permissionListener = new PermissionListener() {
        // Nothing to do on success.
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // Only permissions denied with "don't ask again" lead to the settings dialog; a plain
            // denial does nothing further.
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                // 用AndPermission默认的提示语。
                AndPermission.defaultSettingDialog(mActivity, REQUEST_CODE_SETTING).show();
            }
        }
    };

    /**
     * 检查权限。
     */
    private void cameraApply() {
        requestPermission(Permission.CAMERA, Permission.STORAGE);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Every alert is confirmed at once, and returning true suppresses the WebView's own
        // dialog, so page alerts are never shown and scripts continue straight away.
        result.confirm();
        return true;
    }
}
