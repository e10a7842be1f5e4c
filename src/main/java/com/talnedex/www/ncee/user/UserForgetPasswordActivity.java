/*
 * Runs a password-reset screen where the user enters a phone number, a new password and an SMS
 * code, and the confirm button forgetOk is enabled only while all three pass their checks. Text
 * watchers on the three fields write into the shared allOk map, some directly (phone format,
 * password length) and some through server calls (checkUser, checkCode), and every change
 * re-evaluates checkAllOk to set the button. Each server call builds a Flowable that runs a
 * blocking NoHttp request on the io scheduler, maps the response to its JSON body and handles it
 * on the main thread. Its disposable is kept in disposables so that onDestroy can cancel pending
 * work. An SMS code can be requested only after checkUser has marked the number as a known user,
 * and userForget posts the number and password when the button is pressed.
 */
package com.talnedex.www.ncee.user;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.util.Checked;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserForgetPasswordActivity extends AppCompatActivity{
    private EditText forgetName;
    private EditText forgetPassword;
    private EditText forgetCode;
    private Button forgetGetIdentifyCode;
    private ImageView forgetSee;
    private Button forgetOk;
    /**
     * Length a verification code must reach before it is sent to checkCode; any other length marks
     * the code invalid without a request.
     */
    private final int V_LENGTH = 4;
    /**
     * Validity flags keyed "name", "password" and "identify". setAllOk seeds all three with false
     * so checkAllOk never unboxes a null, and forgetOk is enabled only when every value is true.
     */
    private Map<String, Boolean> allOk = new HashMap<>();
    /**
     * The requests this screen starts, disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_forget_password);
        // Seeded before any watcher is attached, so the first edit already finds all three keys
        // present.
        setAllOk();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("重置密码");
        middleText.setVisibility(View.VISIBLE);

        forgetName = findViewById(R.id.user_forget_tel);
        forgetName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a full 11-character entry is checked: typing the 11th digit runs
                // Checked.checkTel and, if that passes, a checkUser round trip, while deleting
                // back to 10 characters resets the state.
                if(s.toString().length() == 11){
                    if(!Checked.checkTel(s.toString())){
                        Toast.makeText(getApplicationContext(), getString(R.string.tel_error), Toast.LENGTH_SHORT).show();
                        allOk.put("name", false);
                        forgetOk.setEnabled(checkAllOk());
                    }else {
                        // The format is valid, but "name" keeps its current value until the server
                        // answers in checkUser.
                        checkUser(s.toString());
                    }
                }else {
                    // Any length other than 11 invalidates the number and clears the entered code.
                    // Clearing also fires the code watcher, which sets "identify" false again.
                    // This watcher reads forgetCode and forgetOk, which are assigned later in
                    // onCreate, so it relies on edits arriving only after onCreate has finished.
                    forgetCode.setText("");
                    allOk.put("name", false);
                    allOk.put("identify",false );
                    forgetOk.setEnabled(checkAllOk());
                }
            }
        });

        forgetPassword = findViewById(R.id.user_forget_password);
        forgetPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Six characters is the minimum: "abc12" (5) keeps the button disabled, while
                // "abc123" (6) enables it if the other two flags are already true.
                if (s.length() < 6){
                    allOk.put("password", false);
                }else {
                    allOk.put("password", true);
                }
                forgetOk.setEnabled(checkAllOk());
            }
        });

        forgetSee = findViewById(R.id.user_forget_see);
        // Show the password while pressed, hide it again on release
        forgetSee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        forgetSee.setImageResource(R.mipmap.register_password_visible_icon);
                        // While the icon is pressed, the input type switches to visible-password
                        // so the text shows in clear; ACTION_UP switches it back to masked.
                        forgetPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        break;
                    case MotionEvent.ACTION_UP:
                        forgetSee.setImageResource(R.mipmap.register_password_invisible_icon);
                        forgetPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                // Returning true consumes the touch, so this view receives the whole gesture,
                // including the ACTION_UP that hides the password again.
                return true;
            }
        });

        forgetCode = findViewById(R.id.user_forget_identify_code);
        forgetCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code is verified remotely only at exactly V_LENGTH characters. For example,
                // "123" or "12345" simply marks it invalid.
                if(s.toString().length() == V_LENGTH){
                    checkCode(s.toString());
                }else {
                    allOk.put("identify", false);
                    forgetOk.setEnabled(checkAllOk());
                }
            }
        });

        forgetGetIdentifyCode = findViewById(R.id.user_forget_get_identify_code);
        forgetGetIdentifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "name" becomes true only after checkUser confirms the user exists, so no code is
                // requested for an unchecked or unknown number; containsKey guards the unboxing.
                if(allOk.containsKey("name") && allOk.get("name")) {
                    getSimCode(forgetName.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.tel_error), Toast.LENGTH_SHORT).show();
                }
            }
        });



        forgetOk = findViewById(R.id.user_forget_ok);
        forgetOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userForget();
            }
        });
    }
    /**
     * Asks the server to send an SMS code to tel, using a POST with "tel" and a fixed "type" of 2.
     * It reports by toast whether the server's "result" was true and changes no validity flag.
     */
    private void getSimCode(final String tel){
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "postSimCode", RequestMethod.POST);
                request.add("tel", tel);
                request.add("type", 2);
                // Blocking here is acceptable because subscribeOn(Schedulers.io()) runs this
                // subscribe off the main thread.
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
                    e.onNext(response);
                }else {
                    // A failed request becomes an error, so the error consumer shows the network
                    // toast. If the subscriber was already disposed, for example by onDestroy,
                    // tryOnError drops the error instead of throwing.
                    e.tryOnError(response.getException());
                }
                // After onNext this ends the single-item stream; after an error it has no effect.
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Unwraps the parsed JSON body for the main-thread consumer.
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        if(jsonObject.has("result") && jsonObject.getBoolean("result")){
                            Toast.makeText(UserForgetPasswordActivity.this, "手机验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(UserForgetPasswordActivity.this, "手机验证码发送错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Toast.makeText(UserForgetPasswordActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Sends the entered code to "checkSimCode", stores the server's boolean "result" as the
     * "identify" flag, then re-evaluates the button. A body without "result" counts as a wrong
     * code and shows a toast. On a network error the flag is left unchanged.
     */
    private void checkCode(final String code){
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // No method argument is given, so the library's default method is used, unlike the
                // POST calls.
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "checkSimCode");
                request.add("code", code);
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
                    e.onNext(response);
                }else {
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
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        if(jsonObject.has("result")){
                            allOk.put("identify", jsonObject.getBoolean("result"));
                        }else {
                            allOk.put("identify", false);
                            Toast.makeText(UserForgetPasswordActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                        }
                        forgetOk.setEnabled(checkAllOk());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Toast.makeText(UserForgetPasswordActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Asks "checkUser" whether tel belongs to an account. A true result sets "name" true, which
     * unlocks the code button and, together with the other flags, forgetOk. A false result shows a
     * toast, and a missing "result" sets the flag false silently. Network errors leave "name"
     * unchanged.
     */
    private void checkUser(final String tel){
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "checkUser");
                request.add("tel", tel);
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
                    e.onNext(response);
                }else {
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
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        if(jsonObject.has("result")){
                            if(jsonObject.getBoolean("result")){
                                allOk.put("name", true);
                            }else {
                                allOk.put("name", false);
                                Toast.makeText(UserForgetPasswordActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            allOk.put("name", false);
                        }
                        forgetOk.setEnabled(checkAllOk());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Toast.makeText(UserForgetPasswordActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));
    }


    /**
     * Posts the phone number and new password to "forgetPassword". On a true "result" it shows a
     * toast and closes the screen; otherwise the screen stays open so the user can retry. It is
     * called only from forgetOk, which checkAllOk keeps disabled until all three flags are true.
     */
    private void userForget() {
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "forgetPassword", RequestMethod.POST);
                request.add("tel", forgetName.getText().toString());
                request.add("password", forgetPassword.getText().toString());
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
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
                        if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            Toast.makeText(UserForgetPasswordActivity.this, "重置成功!", Toast.LENGTH_SHORT).show();
                            // Closing happens only on success, so a failed reset keeps the entered
                            // values on screen.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "重置失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up arrow, enabled in onCreate, just closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the composite cancels in-flight requests so that no consumer touches the views
        // of a destroyed activity; any disposable added afterwards is disposed immediately.
        disposables.dispose();
    }

    private void setAllOk(){
        allOk.put("name", false);
        allOk.put("password", false);
        allOk.put("identify", false);
    }

    private boolean checkAllOk(){
         // Returns false at the first false flag, so map order does not matter. For example,
         // {name=true, password=true, identify=false} gives false.
         for(String key : allOk.keySet()){
             if(!allOk.get(key)){
                 return false;
             }
         }
        return true;
    }
}
