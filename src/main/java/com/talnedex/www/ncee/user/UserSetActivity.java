/*
 * Builds the settings screen, with click handlers for clearing caches, checking for updates,
 * listing past versions and opening the about page, plus a close button and the toolbar back
 * arrow. Clearing asks for confirmation first. It then empties NoHttp's cache store and the app's
 * files directory, and shows the recomputed size in megabytes. The history handler fetches
 * versions on an IO thread and passes the result string to UserSetVersionActivity on the main
 * thread.
 */
package com.talnedex.www.ncee.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.util.FileUtil;
import com.talnedex.www.ncee.util.UpdateApp;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class UserSetActivity extends AppCompatActivity {

    /**
     * The activity kept as a Context for the dialog, toasts and update check inside the anonymous
     * listeners, where this would refer to the listener.
     */
    Context context = this;
    private LinearLayout userSetLlClear;
    private LinearLayout userSetLlVersion;
    private LinearLayout userSetLlHistory;
    private LinearLayout userSetLlAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set);

        // 设置为默认ToolBar的
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 获取support的actionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 使之默认有后退按钮
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 去掉App名称
            actionBar.setTitle("");
        }
        // 工具条中间
        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("设置");
        middleText.setVisibility(View.VISIBLE);

        // 清除缓存
        userSetLlClear = findViewById(R.id.user_set_ll_clear);
        // 设置监听
        userSetLlClear.setOnClickListener(new View.OnClickListener() {
            // 创建对话框
            @Override
            public void onClick(View view) {
                // 弹出对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
                // 设置标题
                builder.setTitle("确认操作");
                // 对话框内容
                builder.setMessage("确认删除缓存数据吗？");
                // 对话框确认键监听
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    // 创建删除缓冲数据事件监听
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 清除NoHttp的缓存
                        NoHttp.getCacheStore().clear();
                        // 清除文件缓存
                        FileUtil.delAllFile(getApplicationContext().getFilesDir() + "");
                        // 重新计算文件大小
                        TextView sizeText = findViewById(R.id.user_set_ll_clear_size);
                        // Recomputed after deletion, so the label shows what remains. As at
                        // startup, the byte total is divided by 1024 twice to give megabytes.
                        sizeText.setText((FileUtil.getFileAllSize(getApplicationContext().getFilesDir() + "") / 1024 / 1024) + "M");
                        // 提示删除成功
                        Toast.makeText(context, "删除完成!", Toast.LENGTH_LONG).show();
                    }
                });
                // 对话框否定键监听
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // 创建取消事件监听
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Nothing is deleted until the positive button is pressed; the negative button
                // only dismisses the dialog.
                builder.show();
            }
        });
        // 计算文件缓存贴在界面
        TextView sizeText = findViewById(R.id.user_set_ll_clear_size);
        // Set once when the screen opens. After that, only the clear dialog updates it.
        sizeText.setText((FileUtil.getFileAllSize(getApplicationContext().getFilesDir() + "") / 1024 / 1024) + "M");

        // 版本更新
        userSetLlVersion = findViewById(R.id.user_set_ll_version);
        // 版本更新监听事件
        userSetLlVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 启动检查更新
                UpdateApp updateApp = new UpdateApp();
                // A new UpdateApp is created for each click and runs the version check with this
                // activity as context.
                updateApp.getAppVersion(context, true);
            }
        });

        // 历史版本
        userSetLlHistory = findViewById(R.id.user_set_ll_history);
        // 历史版本按钮事件
        userSetLlHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new request. The server's result is passed on as a string
                // and is not parsed here.
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> flowableEmitter) throws Exception {
                        // 创建网络请求，获取历史版本
                        Request<JSONObject> historyRequest = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getVersions");
                        // 提交数据
                        historyRequest.add("limit", 10);
                        // Sends limit=10 and blocks this IO thread until the reply arrives.
                        Response<JSONObject> historyResponse = NoHttp.startRequestSync(historyRequest);
                        // 请求是否成功
                        if (historyResponse.isSucceed()) {
                            flowableEmitter.onNext(historyResponse);
                        } else {
                            // A failed request ends the stream with its exception, which shows the
                            // network-error toast. The onComplete that follows has no effect.
                            flowableEmitter.tryOnError(historyResponse.getException());
                        }
                        // 执行完成
                        flowableEmitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io())
                        .map(new Function<Response<JSONObject>, JSONObject>() {
                            @Override
                            public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                return jsonObjectResponse.get();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject jsonObject) throws Exception {
                                // A reply without a result key does nothing: no screen opens and
                                // no message is shown.
                                if (jsonObject.has("result")) {
                                    // 跳转到历史版本列表
                                    Intent versionIntent = new Intent(getApplication(), UserSetVersionActivity.class);
                                    // 传递Json字符串
                                    versionIntent.putExtra("versions", jsonObject.getString("result"));
                                    // The result travels as its string form under the "versions"
                                    // extra for UserSetVersionActivity to read.
                                    startActivity(versionIntent);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        // 关于
        userSetLlAbout = findViewById(R.id.user_set_ll_about);
        userSetLlAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到关于
                Intent aboutIntent = new Intent(getApplication(), UserContentActivity.class);
                aboutIntent.putExtra("title", "关于");
                aboutIntent.putExtra("content", "about");
                // Opens UserContentActivity with the title 关于 and the content key "about" as
                // extras.
                startActivity(aboutIntent);
            }
        });

        // 关闭按钮
        Button userSetClose = findViewById(R.id.user_set_close);
        // The close button and the toolbar back arrow both just finish this screen.
        userSetClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 关闭设置页面
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 处理ToolBar后退按钮
        switch (item.getItemId()) {
            // 系统定义后退事件
            case android.R.id.home:
                // 关闭当前页面
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
