/*
 * Keeps a set of integer settings in the private "config" shared preferences and refreshes them
 * from the server. The getConfig without a key fetches a JSON object on an I/O thread, turns it
 * into a string-to-integer map with Gson and passes it to setConfigs. The keyed getConfig reads
 * one value back. A negative value is never stored, so -1 from the reader means the key is absent
 * or was removed.
 */
package com.talnedex.www.ncee.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONObject;

public class ShareConfig {

    /**
     * A null map changes nothing, and an empty map wipes every stored setting. Otherwise keys not
     * in the map keep their old values: {"a":2,"b":-1} stores a as 2 and removes b, so
     * getConfig(context, "b") then returns -1.
     */
    public static void setConfigs(Context context, Map<String, Integer> configs){
        if(configs != null){
            if(configs.size() > 0){
                SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
                for(String str : configs.keySet()){
                    if(configs.get(str) >= 0){
                        editor.putInt(str, configs.get(str));
                    }else{
                        editor.remove(str);
                    }
                }
                editor.apply();
            }else{
                context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    public static int getConfig(Context context, String key){
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getInt(key, -1);
    }


    /**
     * The request runs synchronously inside the Flowable, so subscribeOn moves it off the calling
     * thread. With no observeOn, the map and both consumers also run on that I/O thread. A failure
     * reaches the empty error consumer and leaves the stored settings as they were.
     */
    public static void getConfig(Context context){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(context.getString(R.string.url) + "getConfig");

                Response<JSONObject> response = NoHttp.startRequestSync(request);

                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }

                // After tryOnError the emitter is already terminated, so on the failure path this
                // call has no effect.
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())

                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if(jsonObject != null){
                            // Each top-level JSON field becomes one map entry. An empty JSON
                            // object yields an empty map, which makes setConfigs clear all
                            // settings.
                            Map<String, Integer> configs = new Gson().fromJson(jsonObject.toString(), new TypeToken<Map<String, Integer>>() {}.getType());
                            ShareConfig.setConfigs(context.getApplicationContext(), configs);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });


    }
}
