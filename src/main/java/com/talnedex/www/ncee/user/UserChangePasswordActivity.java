/*
 * Lets a signed-in user change their login password. Three flags in allOk ("old", "new" and
 * "identify") are set by the text watchers and by the server's answer on the SMS code, and the
 * confirm button is enabled only while checkAllOk finds all three true. getSimCode, checkCode and
 * userChange each build a Flowable that runs a blocking NoHttp request on the io scheduler,
 * unwraps the JSON body and handles it on the main thread. A successful change returns result code
 * 1000 to the caller and closes the screen.
 */
package com.talnedex.www.ncee.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.util.Checked;
import com.talnedex.www.ncee.util.DoError;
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

public class UserChangePasswordActivity extends AppCompatActivity {
    /**
     * Keyed by "old", "new" and "identify". setAllOk must fill every key before checkAllOk runs,
     * since a missing key would give null and fail on unboxing.
     */
    private Map<String, Boolean> allOk = new HashMap<>();

    /**
     * Exact length the code field must reach before it is sent for checking. Shorter or longer
     * input only clears the "identify" flag.
     */
    private static int V_LENGTH = 4;

    // 旧密码
    private EditText changeOldPassword;
    // 是否显示旧密码
    private ImageView changeOldSee;
    // 新密码
    private EditText changeNewPassword;
    // 是否显示新密码
    private ImageView changeNewSee;
    // 验证码
    private EditText changeCode;
    // 获取短信验证码
    private Button changeGetIdentifyCode;
    // 确认按钮
    private Button changeOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_change_password);

        // Seeds the three flags with false before any watcher can fire, so the confirm button
        // starts disabled.
        setAllOk();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("修改登录密码");
        middleText.setVisibility(View.VISIBLE);

        changeOldPassword = findViewById(R.id.user_change_old_password);
        changeOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fewer than 6 characters marks the old password as not ready. For example, 5
                // characters gives false and 6 gives true. Every edit then rechecks all three
                // flags for the confirm button.
                if (s.length() < 6) {
                    allOk.put("old", false);
                } else {
                    allOk.put("old", true);
                }
                changeOk.setEnabled(checkAllOk());
            }
        });
        changeOldSee = findViewById(R.id.user_change_old_see);
        changeOldSee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holding the eye icon shows the password as plain text, and lifting the finger
                // masks it again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        changeOldSee.setImageResource(R.mipmap.register_password_visible_icon);
                        changeOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        break;
                    case MotionEvent.ACTION_UP:
                        changeOldSee.setImageResource(R.mipmap.register_password_invisible_icon);
                        changeOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                // Returning true consumes ACTION_DOWN, which is what lets this listener go on to
                // receive the matching ACTION_UP that re-masks the field.
                return true;
            }
        });
        changeNewPassword = findViewById(R.id.user_change_new_password);
        changeNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same 6-character minimum as the old password, stored under "new".
                if (s.length() < 6) {
                    allOk.put("new", false);
                } else {
                    allOk.put("new", true);
                }
                changeOk.setEnabled(checkAllOk());
            }
        });
        changeNewSee = findViewById(R.id.user_change_new_see);
        changeNewSee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        changeNewSee.setImageResource(R.mipmap.register_password_visible_icon);
                        changeNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        break;
                    case MotionEvent.ACTION_UP:
                        changeNewSee.setImageResource(R.mipmap.register_password_invisible_icon);
                        changeNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                return true;
            }
        });
        changeCode = findViewById(R.id.user_change_identify_code);
        changeCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a code of exactly V_LENGTH characters is sent to the server. For example,
                // typing the 4th digit calls checkCode, and the flag is set later by its reply. A
                // 3rd or 5th character clears the flag at once.
                if (s.toString().length() == V_LENGTH) {
                    checkCode(s.toString());
                } else {
                    allOk.put("identify", false);
                    changeOk.setEnabled(checkAllOk());
                }
            }
        });
        changeGetIdentifyCode = findViewById(R.id.user_change_get_identify_code);
        changeGetIdentifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number comes from the stored user rather than from a field on this
                // screen. It must pass Checked.checkTel before an SMS is requested.
                if (Checked.checkTel(ShareUser.getUser(getApplicationContext()).getTel())) {
                    getSimCode(ShareUser.getUser(getApplicationContext()).getTel());
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.tel_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        changeOk = findViewById(R.id.user_change_ok);
        changeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only the two passwords. The code was already verified by checkCode, and
                // that check is what unlocked this button.
                userChange();
            }
        });
    }

    /**
     * Asks the server to send an SMS code to tel. It only reports the outcome in a toast and
     * changes no flags.
     */
    private void getSimCode(final String tel) {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "postSimCode", RequestMethod.POST);
                request.add("tel", tel);
                // Sends the fixed request type 3 together with the phone number.
                request.add("type", 3);
                Response<JSONObject> response = NoHttp.startRequestSync(request);

                // A failed HTTP response ends the stream with its exception, which the error
                // consumer below shows as a network error. The later onComplete then does nothing,
                // because the emitter has already terminated.
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }

                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Unwraps the parsed JSON body from the NoHttp response for the
                        // main-thread consumer.
                        return jsonObjectResponse.get();
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                // Success needs a "result" key that is true. A missing key or false shows the
                // send-error toast.
                if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                    Toast.makeText(UserChangePasswordActivity.this, "手机验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UserChangePasswordActivity.this, "手机验证码发送错误", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                Toast.makeText(UserChangePasswordActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Verifies the SMS code with the server and stores the answer as the "identify" flag. A
     * network failure only shows a toast and leaves the flag as it was.
     */
    private void checkCode(final String code) {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "checkSimCode");
                request.add("code", code);
                Response<JSONObject> response = NoHttp.startRequestSync(request);

                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }

                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                // A reply for a code that has been edited since is no longer about the field.
                if (!code.equals(changeCode.getText().toString())) {
                    return;
                }
                // When "result" is present, its boolean becomes the flag without a toast, so a
                // false answer just keeps the button disabled. Only a reply with no "result" key
                // shows the wrong-code toast.
                if (jsonObject.has("result")) {
                    allOk.put("identify", jsonObject.getBoolean("result"));
                } else {
                    allOk.put("identify", false);
                    Toast.makeText(UserChangePasswordActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                }
                changeOk.setEnabled(checkAllOk());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                Toast.makeText(UserChangePasswordActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the current text of both password fields to the change-password endpoint. The fields
     * are read on the io thread when the request is built.
     */
    private void userChange() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/changePassword", RequestMethod.POST);
                request.add("old", changeOldPassword.getText().toString());
                request.add("new", changeNewPassword.getText().toString());

                Response<JSONObject> response = NoHttp.startRequestSync(request);

                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) throws Exception {
                // Any "error" code is passed to DoError.set first. The result check below still
                // runs, so a reply with an error and no true result also shows the failure toast.
                if (jsonObject.has("error")) {
                    DoError.set(UserChangePasswordActivity.this, jsonObject.getInt("error"));
                }

                // On success the caller receives result code 1000 with the extra "item" set to
                // "true" before this screen finishes.
                if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                    Toast.makeText(UserChangePasswordActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("item", "true");
                    setResult(1000, intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without setting a result.
            case android.R.id.home:
                finish();
                rtn = true;
                break;
            default:
                rtn = super.onOptionsItemSelected(item);
                break;
        }

        return rtn;
    }

    private void setAllOk() {
        allOk.put("old", false);
        allOk.put("new", false);
        allOk.put("identify", false);
    }

    /**
     * Returns true only when every stored flag is true, and stops at the first false one. For
     * example, old=true, new=true and identify=false gives false. An empty map would give true,
     * which is one reason setAllOk fills it first.
     */
    private boolean checkAllOk() {
        boolean rtn = true;
        for (String key: allOk.keySet()) {
            if (!allOk.get(key)) {
                rtn = false;
                break;
            }
        }

        return rtn;
    }
}
