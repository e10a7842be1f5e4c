/*
 * Fetches new messages from the server and stores them locally. On an IO thread it sends a
 * 'getMsg' request carrying the highest stored message id, and the map step unwraps the JSON body.
 * On the main thread it then parses the 'result' array with Gson, inserts each message through
 * MessageSQLiteHelper and counts the messages per category. The counts go out on RxBus as a
 * 'badgeItem' event only when at least one message arrived. Request failures reach an error
 * consumer that ignores them.
 */
package com.talnedex.www.ncee.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Message;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Msg {
    public static void get(final Context context){
        // 获取更新
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(context.getString(R.string.url) + "getMsg");
                // The stored maximum goes out as the 'id' parameter. Because insert below updates
                // that maximum, each call sends the highest id stored so far.
                request.add("id",MessageSQLiteHelper.getInstance(context.getApplicationContext()).getMsgMaxId());
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed())
                    e.onNext(response);
                else
                    e.tryOnError(response.getException());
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
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("result")) {
                            List<Message> messages = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<Message>>() {
                            }.getType());
                            if (messages.size() > 0) {
                                Map<String,Integer> map = new HashMap<>();
                                MessageSQLiteHelper db = MessageSQLiteHelper.getInstance(context.getApplicationContext());
                                for (Message message : messages) {
                                    // The time is written as text in the same pattern that
                                    // getMessages parses when reading rows back.
                                    db.insert(message.getId(), message.getType(), message.getTitle(), message.getContent(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(message.getTime()));

                                    // A null type becomes the empty string and is counted under
                                    // 'wish', the same as an explicit 'wish'. Types not listed
                                    // here are stored but not counted. For example, types [null,
                                    // 'wish', 'query'] give {wish=2, query=1}.
                                    switch (message.getType()==null?"":message.getType()){
                                        case "":
                                            if (map.containsKey("wish"))
                                                map.put("wish",map.get("wish")+1);
                                            else
                                                map.put("wish",1);
                                            break;
                                        case "myself":
                                            if (map.containsKey("myself"))
                                                map.put("myself",map.get("myself")+1);
                                            else
                                                map.put("myself",1);
                                            break;
                                        case "wish":
                                            if (map.containsKey("wish"))
                                                map.put("wish",map.get("wish")+1);
                                            else
                                                map.put("wish",1);
                                            break;
                                        case "search":
                                            if (map.containsKey("search"))
                                                map.put("search",map.get("search")+1);
                                            else
                                                map.put("search",1);
                                            break;
                                        case "query":
                                            if (map.containsKey("query"))
                                                map.put("query",map.get("query")+1);
                                            else
                                                map.put("query",1);
                                            break;
                                        case "operation":
                                            if (map.containsKey("operation"))
                                                map.put("operation",map.get("operation")+1);
                                            else
                                                map.put("operation",1);
                                            break;
                                    }
                                }
                                // The helper is closed after the batch. SQLiteOpenHelper reopens
                                // the database on the next getReadableDatabase or
                                // getWritableDatabase call.
                                db.close();

                                // Only categories that received at least one message appear as
                                // keys in the map.
                                RxBus.getDefault().post(new Event("badgeItem",map));
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    // An error from the request, the map step or the consumer ends the stream with
                    // nothing logged and no retry.
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                    }
                });
    }
}
