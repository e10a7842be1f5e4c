/*
 * Checks the server for a different build of the app, asks the user to update, then downloads and
 * installs the package. getAppVersion stores the context in a field and must run first, because
 * the dialog, download and install steps all use it. The check runs on an I/O thread and its
 * result is handled on the main thread. Accepting the dialog queues a download whose listener
 * drives a progress dialog and, on finish, hands the file to the system installer.
 */
package com.talnedex.www.ncee.util;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Version;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class UpdateApp {

    /**
     * Set by getAppVersion and reused by every later step, including download callbacks that
     * arrive long after the check.
     */
    private Context context;
    /**
     * The latest download. downLoadApk checks whether it has started and finished to choose
     * between cancelling it and starting a new one.
     */
    private DownloadRequest mDownloadRequest;
    /**
     * Replaced each time a new download starts, and shown only when that download's onStart fires.
     */
    private ProgressDialog pd;

    /**
     * When isShow is false, the up-to-date case and network errors pass without any message.
     */
    public void getAppVersion(final Context c, final boolean isShow){
            context =c;
            Flowable.create(new FlowableOnSubscribe<Response<Version>>() {
                @Override
                public void subscribe(FlowableEmitter<Response<Version>> e) throws Exception {
                    Request<Version> request = new JavaBeanRequest<Version>(context.getApplicationContext().getString(R.string.url) + "getAppVersion", Version.class);

                    Response<Version> response = NoHttp.startRequestSync(request);

                    if (response.isSucceed()) {
                        e.onNext(response);
                    } else {
                        e.tryOnError(response.getException());
                    }

                    e.onComplete();
                }
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                    .subscribe(new Consumer<Response<Version>>() {
                        @Override
                        public void accept(Response<Version> versionResponse) throws Exception {
                            Version version = versionResponse.get();
                            // The test is inequality, not greater-than: a server version of 11
                            // against an installed 12 still opens the dialog. A server version of
                            // 0 or less never does. If getVersionCode fails it returns 0, so then
                            // any positive server version prompts.
                            if(version.getVersion() > 0 && version.getVersion() != getVersionCode((Application)context.getApplicationContext())){
                                showUpdateDialog(version);
                            }else if(isShow){
                                Toast.makeText(context, "最新版本，不需要更新", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if(isShow){
                                Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
    }

    private void showUpdateDialog(Version version){
        AlertDialog.Builder builder =new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle("版本升级");
        // The message is the server's release notes, a blank line, then the release time.
        builder.setMessage(version.getScript() + "\n\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(version.getTime()));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downLoadApk();
            }
        });
        // A forced update has no cancel button, and back or a tap outside does not close it either.
        builder.setCancelable(!version.isForce());
        if(!version.isForce()){
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }


    private void downLoadApk(){
        // A download that has started and not finished is cancelled. With none, or a finished one,
        // a new request starts. One created but not yet started is left alone.
        if (mDownloadRequest != null && mDownloadRequest.isStarted() && !mDownloadRequest.isFinished()) {
            mDownloadRequest.cancel();
        } else if (mDownloadRequest == null || mDownloadRequest.isFinished()) {
            pd = new ProgressDialog(context);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("正在下载更新");
            // The package is saved as ncee.apk in a down folder under the app's private files
            // directory.
            mDownloadRequest = NoHttp.createDownloadRequest(context.getString(R.string.url) + "fileDownload", context.getApplicationContext().getFilesDir() + "/down/", "ncee.apk", true, true);
            mDownloadRequest.add("fileType", "apk");
            NoHttp.getDownloadQueueInstance().add(0, mDownloadRequest, new DownloadListener() {
                @Override
                public void onDownloadError(int what, Exception exception) {
                    pd.dismiss();
                    Toast.makeText(context, "下载错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                    pd.show();
                }

                @Override
                public void onProgress(int what, int progress, long fileCount, long speed) {
                    // The dialog's default maximum is 100, so progress is taken as a percentage.
                    pd.setProgress(progress);
                }

                @Override
                public void onFinish(int what, String filePath) {
                    pd.dismiss();
                    installApk(filePath);
                }

                @Override
                public void onCancel(int what) {
                    pd.dismiss();
                }
            });
        }
    }

    private void installApk(String file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N a file Uri cannot be handed to another app. The file is therefore shared
        // through a FileProvider content Uri, with read access granted to the installer. The
        // authority must match a provider the app declares.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, "com.talnedex.www.ncee.provider", new File(file));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            // Before N the installer reads the file straight from the app's private directory. So
            // the folder, the path up to the last slash, is set to 755, and the file is made
            // readable by others with 644.
            try {
                // 修改APK权限
                Runtime.getRuntime().exec("chmod 755 " + file.substring(0, file.lastIndexOf("/")));
                Runtime.getRuntime().exec("chmod 644 " + file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
            // NEW_TASK lets startActivity work when the stored context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private int getVersionCode(Application application) {
        PackageManager manager = application.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(application.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
