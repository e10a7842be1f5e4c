/*
 * Runs before any activity. It sets up NoHttp and a shared request queue, resets the message
 * database when the reset config is 1, and stores -1 for a refresh interval below 1. A stored user
 * whose score is -1 is cleared; otherwise, with a phone number stored, reLogin refreshes the user
 * from the server in the background. getMsg then fetches the server message into the msg
 * preferences that MainActivity.show reads.
 */
package com.talnedex.www.ncee;

import android.app.Application;
import android.content.SharedPreferences;

import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.util.Image;
import com.talnedex.www.ncee.util.JavaBeanRequest;
import com.talnedex.www.ncee.util.Meid;
import com.talnedex.www.ncee.util.MessageSQLiteHelper;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareConfig;
import com.talnedex.www.ncee.util.ShareUser;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.json.JSONObject;

//程序入口类
/*它执行代码的时机比所有的Activity还要早,所以在这里做全局的初始化操作*/
public class NceeApplication extends Application {
    //全局NoHttp请求队列
    public static RequestQueue queue = null;

    @Override
    public void onCreate() {
        super.onCreate();

        NoHttp.initialize(this);
        // The static queue is set here, so any code running after application start can use it; 5
        // is the queue's thread count.
        queue = NoHttp.newRequestQueue(5);

        //检查系统数据库状态
        if (1 == ShareConfig.getConfig(getApplicationContext(), "reset")) {
            //重新调用数据库，就是做数据库初始化工作
            MessageSQLiteHelper.getInstance(getApplicationContext()).reset();
        }
        //检查刷新时间
        if (ShareConfig.getConfig(getApplicationContext(), "refresh") < 1) {
            // Any value under 1, including 0, is stored as -1. MainActivity reads every value
            // under 1 as 120 minutes, so this only makes the stored value uniform.
            ShareConfig.setConfigs(getApplicationContext(), new HashMap<String, Integer>() {{
                put("refresh", -1);
            }});
        }
        //检查成绩信息
        if (-1 == ShareUser.getUser(getApplicationContext()).getScore()) {
            ShareUser.setUser(getApplicationContext(), null);
        } else {
            // reLogin reads the phone number again, straight from the user preferences, and sends
            // nothing unless that value is also present.
            if (ShareUser.getUser(getApplicationContext()).getTel() != null) {
                reLogin();
            }
        }

        // getMsg and reLogin only start background work, so onCreate returns before either
        // answers. An activity opened early may read the previously stored message or user.
        getMsg();
        ShareConfig.getConfig(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        RxBus.getDefault().removeAllStickyEvents();
        queue.cancelAll();
        queue.stop();
    }

    /**
     * Fetches <url>msg on an io thread. From the returned JSON object it keeps only the first name
     * that names() lists as the title, and that name's value as the content, in the msg
     * preferences. A failed request, an empty object (names() is null and the throw reaches the
     * error consumer) or any other error clears those preferences. Example: {"Notice":"Results
     * out"} stores title Notice and content Results out.
     */
    private void getMsg(){
        Flowable
                .create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "msg");

                        // A blocking call, which is allowed here because subscribeOn moves this
                        // subscribe onto an io thread.
                        Response<JSONObject> response = NoHttp.startRequestSync(request);

                        if (response.isSucceed()) {
                            e.onNext(response);
                        } else {
                            // tryOnError drops the failure if the subscriber has already
                            // cancelled, instead of raising it as undeliverable. The onComplete
                            // after it is ignored once the stream has ended with an error.
                            e.tryOnError(response.getException());
                        }

                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // With no observeOn, these consumers run on the io thread; they only write
                        // preferences, which apply() persists asynchronously.
                        if (jsonObject != null) {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("msg", MODE_PRIVATE).edit();
                            editor.putString("title", String.valueOf(jsonObject.names().get(0)));
                            editor.putString("content", jsonObject.getString(String.valueOf(jsonObject.names().get(0))));
                            editor.apply();
                        } else {
                            getApplicationContext().getSharedPreferences("msg", MODE_PRIVATE).edit().clear().apply();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        getApplicationContext().getSharedPreferences("msg", MODE_PRIVATE).edit().clear().apply();
                    }
                });
    }

    /**
     * Posts the stored phone number and the Meid device id to <url>reLogin, parsed into a User by
     * JavaBeanRequest. On success the returned user replaces the stored one. A non-empty picUrl
     * then fetches image/user/<picUrl>.jpg under the name <picUrl>.jpg. Any failure clears the
     * stored user, so the app carries on logged out.
     */
    private void reLogin(){
        if (getSharedPreferences("user", MODE_PRIVATE).getString("tel", null) != null) {
            Flowable
                    .create(new FlowableOnSubscribe<Response<User>>() {
                        @Override
                        public void subscribe(@NonNull FlowableEmitter<Response<User>> e) throws Exception {
                            Request<User> request = new JavaBeanRequest<>(getString(R.string.url) + "reLogin", User.class);
                            request.add("tel", getSharedPreferences("user", MODE_PRIVATE).getString("tel", null));
                            request.add("meid", Meid.getMeid(getApplicationContext()));

                            Response<User> response = NoHttp.startRequestSync(request);

                            if (response.isSucceed()) {
                                e.onNext(response);
                            } else {
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER)
                    //BackpressureStrategy.BUFFER 将所有事件存入缓存区
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Response<User>, User>() {
                        @Override
                        public User apply(Response<User> userResponse) throws Exception {
                            return userResponse.get();
                        }
                    })
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(User user) throws Exception {
                            ShareUser.setUser(getApplicationContext(), user);

                            if (user.getPicUrl() != null && !"".equals(user.getPicUrl())) {
                                Image.get(getApplicationContext(), "image/user/" + user.getPicUrl() + ".jpg", user.getPicUrl() + ".jpg");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ShareUser.setUser(getApplicationContext(), null);
                        }
                    });

        }
    }
}
