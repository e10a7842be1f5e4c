/*
 * Lets the user obtain the VIP level named by the "type" intent extra, either by redeeming a code
 * and password on the server or by paying through Alipay, and shows that level's prices fetched
 * when the screen opens. Every server call has the same shape: a Flowable runs a blocking NoHttp
 * request on the io scheduler, emits the response or its exception, maps it to JSON, and is
 * consumed on the main thread. The Alipay path adds a hop: the order string from the server goes
 * to PayTask on a plain thread, whose result returns to the main thread through mHandler. Both
 * successful paths end the same way: they clear the stored user, post a "change" event on RxBus,
 * set result 1000 and finish.
 */
package com.talnedex.www.ncee.vip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.util.AuthResult;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.PayResult;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VipSetActivity extends AppCompatActivity {
    /**
     * These "what" codes tell mHandler which SDK result a Message carries; the payment thread in
     * the pay click handler sends SDK_PAY_FLAG.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Read from the intent in onCreate and sent as the "type" parameter by all three requests
     * (user/setVip, user/getAliPayString, getVipPrice), so it must be assigned before any of them
     * runs.
     */
    private String type;
    private EditText vipSetCode;
    private EditText vipSetPassword;
    private TextView vipSetPrice;
    private TextView vipSetActual;
    private RadioButton vipSetTaobao;
    private RadioButton vipSetWeixin;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread, so handleMessage can show toasts and finish the activity even though the
     * payment result is sent from a worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by PayTask.payV2 in the payment thread.
                    PayResult payResult = new PayResult((Map<String,String>)msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(VipSetActivity.this, "支付成功，请重新登陆",
                                Toast.LENGTH_SHORT).show();
                        //清除用户信息，需重新登陆
                        ShareUser.setUser(getApplicationContext(), null);
                        //登录状态改变通知主页
                        RxBus.getDefault().post(new Event<>("change", 1));
                        //充值成功，通知上级页面
                        Intent intent = new Intent();
                        // The caller tells success apart by result code 1000; the user was cleared
                        // just above so the next screen requires a fresh login at the new level.
                        setResult(1000, intent);
                        //结束当前页面
                        VipSetActivity.this.finish();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        Toast.makeText(VipSetActivity.this, "支付失败",
                                    Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String,String>)msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(VipSetActivity.this,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(VipSetActivity.this,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_set);

        // The built-in title is blanked so the centered toolbar_middle text acts as the visible
        // title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        Intent intent = getIntent();
        // Assigned here, before the click listeners can fire and before getPrice at the end of
        // onCreate, because every request reads it.
        type = intent.getStringExtra("type");
        TextView middleText = (TextView) findViewById(R.id.toolbar_middle);
        middleText.setText("获取" + intent.getStringExtra("title") + "资格");
        middleText.setVisibility(View.VISIBLE);
        vipSetCode = (EditText)findViewById(R.id.vip_set_code);
        // Both fields start with placeholder text; if the user leaves it, that text is what gets
        // posted as code and password.
        vipSetCode.setText("测试期间免费获取");
        vipSetPassword = (EditText) findViewById(R.id.vip_set_password);
        vipSetPassword.setText("测试期间免费获取");
        TextView vipSetLevel = (TextView)findViewById(R.id.vip_set_level);
        Button vipSetButton = (Button) findViewById(R.id.vip_set_button);
        vipSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts one independent redeem request; the Flowable emits one
                // response or one error. onComplete after tryOnError has no effect because the
                // stream has already terminated.
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        // The EditText values are read here on the io thread, at the moment the
                        // request is built, not when the button was pressed.
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/setVip", RequestMethod.POST);
                        request.add("type", type)
                                .add("code", vipSetCode.getText().toString())
                                .add("password", vipSetPassword.getText().toString());
                        // startRequestSync blocks until the server answers, which is why
                        // subscribeOn(Schedulers.io()) is required to keep it off the main thread.
                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if(response.isSucceed()){
                            e.onNext(response);
                        }else{
                            e.tryOnError(response.getException());
                        }

                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io())
                        .map(new Function<Response<JSONObject>, Integer>() {
                            @Override
                            public Integer apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                // getInt throws a JSONException when "result" is missing or not
                                // numeric, and that exception reaches the error consumer below
                                // instead of the success branch.
                                return jsonObjectResponse.get().getInt("result");
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // The server's result code picks the outcome: any positive value
                                // means the level was granted, 0 means the user already has it, -1
                                // means a wrong card number or password. Other negative values
                                // show nothing.
                                if(integer > 0){
                                    Toast.makeText(VipSetActivity.this, "设置成功，请重新登陆",
                                            Toast.LENGTH_SHORT).show();
                                    //清除用户信息，需重新登陆
                                    ShareUser.setUser(getApplicationContext(), null);
                                    //登录状态改变通知主页
                                    RxBus.getDefault().post(new Event<>("change", 1));
                                    //设置成功，通知上级页面
                                    Intent intent = new Intent();
                                    setResult(1000, intent);
                                    //结束当前页面
                                    VipSetActivity.this.finish();
                                }else if(integer == 0){
                                    Toast.makeText(getApplicationContext(), "已经是该等级用户",
                                            Toast.LENGTH_SHORT).show();
                                }else if(integer == -1){
                                    Toast.makeText(getApplicationContext(), "卡号或密码错误", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Shows the exception's message, either the network failure passed
                                // through tryOnError or a JSON parsing error from the map step.
                                Toast.makeText(VipSetActivity.this, throwable.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        vipSetLevel.setText(intent.getStringExtra("title"));
        vipSetPrice = (TextView) findViewById(R.id.vip_set_price);
        vipSetActual = (TextView) findViewById(R.id.vip_set_actual);
        vipSetTaobao = (RadioButton) findViewById(R.id.vip_set_taobao);
        // The two payment buttons are kept mutually exclusive by these listeners. This one uses
        // vipSetWeixin, which is assigned just below, so no check change may reach it before then.
        vipSetTaobao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    vipSetWeixin.setChecked(false);
                }
            }
        });
        vipSetWeixin = (RadioButton) findViewById(R.id.vip_set_weixin);
        vipSetWeixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    vipSetTaobao.setChecked(false);
                }
            }
        });
        // The two checks run one after the other, so with neither option checked the click does
        // nothing; the listeners above keep both from being checked at once.
        findViewById(R.id.vip_set_net).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //从服务器获取支付宝订单字符串，交给支付宝完成支付
                if(vipSetTaobao.isChecked()){
                    // Same request pattern as the redeem call, but the JSON is passed on whole
                    // because the outcome depends on which keys are present.
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getAliPayString");
                            request.add("type", type);
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if(response.isSucceed()){
                                e.onNext(response);
                            }else{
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
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<JSONObject>() {
                                @Override
                                public void accept(@NonNull final JSONObject jsonObject) throws Exception {
                                    // The checks run in order: an "error" key goes to DoError
                                    // first. Because getString returns a number in string form, a
                                    // numeric result of -1 or 0 still matches "-1" or "0". A
                                    // response with neither key is ignored.
                                    if(jsonObject.has("error")){
                                        DoError.set(VipSetActivity.this, jsonObject.getInt("error"));
                                    }else if(jsonObject.has("result") && "-1".equals(jsonObject.getString("result"))){
                                        Toast.makeText(VipSetActivity.this, "获取参数错误",
                                                Toast.LENGTH_SHORT).show();
                                    }else if(jsonObject.has("result") && "0".equals(jsonObject.getString("result"))){
                                        Toast.makeText(VipSetActivity.this, "已经是该等级VIP",
                                                Toast.LENGTH_SHORT).show();
                                    }else if(jsonObject.has("result") && "".equals(jsonObject.getString("result"))){
                                        Toast.makeText(VipSetActivity.this, "没有获取到有效支付信息",
                                                Toast.LENGTH_SHORT).show();
                                    }else if(jsonObject.has("result") && !"".equals(jsonObject.getString("result"))){
                                        final String pay = jsonObject.getString("result");
                                        // payV2 blocks while the Alipay payment runs, so it is
                                        // called on a new thread; its result map is wrapped in a
                                        // Message with SDK_PAY_FLAG and handled by mHandler on the
                                        // main thread.
                                        Runnable payRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                PayTask alipay = new PayTask(VipSetActivity.this);
                                                Map<String,String> result = alipay.payV2(pay, true);

                                                Message msg = new Message();
                                                msg.what = SDK_PAY_FLAG;
                                                msg.obj = result;
                                                mHandler.sendMessage(msg);
                                            }
                                        };
                                        // 必须异步调用
                                        Thread payThread = new Thread(payRunnable);
                                        payThread.start();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    Toast.makeText(VipSetActivity.this, throwable.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            // Choosing WeChat only shows a notice; no request is made for that option.
            if(vipSetWeixin.isChecked()){
                    Toast.makeText(v.getContext(), "支付接口测试中...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Called last so that type and the price TextViews are already assigned when the response
        // arrives.
        getPrice();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The toolbar's up arrow, enabled in onCreate, closes the screen without setting a
                // result.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Fetches the price pair for the current type and fills the two price views. An "error" key is
     * handed to DoError; otherwise Gson reads the JSON object as a map whose keys are converted to
     * Integer. For example, {"98":"68"} would put 98 in vipSetPrice and 68 in vipSetActual.
     */
    private void getPrice(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getVipPrice");
                request.add("type", type);
                final Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
                    e.onNext(response);
                }else{
                    e.tryOnError(response.getException());
                }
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
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if(jsonObject.has("error")){
                            DoError.set(VipSetActivity.this, jsonObject.getInt("error"));
                        }else{
                            Gson gson = new Gson();
                            Map<Integer, Integer> price = gson.fromJson(jsonObject.toString(),
                                    new TypeToken<HashMap<Integer, String>>(){}.getType());
                            // The views are filled only when the map has exactly one entry; an
                            // empty or larger map leaves their layout text in place.
                            if(price.size() == 1){
                                for (Integer key : price.keySet()){
                                    vipSetPrice.setText(String.valueOf(key));
                                    vipSetActual.setText(String.valueOf(price.get(key)));
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }
}
