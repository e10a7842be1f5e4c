/*
 * Runs the user sign-up screen: text watchers on the phone, password and code fields write
 * pass/fail flags into allOk, and every change re-enables or disables the register button through
 * checkAllOk. An 11-character phone number is first checked locally with Checked.checkTel, then
 * against the server by checkUser. The code button asks the server for a code only when the phone
 * flag is true, and a 4-character code is checked by checkCode. Each server call runs a blocking
 * NoHttp request on an IO thread inside a Flowable, handles the reply on the main thread, and is
 * kept in disposables for onDestroy.
 */
package com.talnedex.www.ncee.user;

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
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.util.Checked;
import com.talnedex.www.ncee.util.JavaBeanRequest;
import com.talnedex.www.ncee.util.Meid;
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
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserRegisterActivity extends AppCompatActivity {

    /**
     * Exact length a verification code must have before it is sent to the server; at 3 or 5
     * characters the watcher takes the else branch and the identify flag stays false.
     */
    private final int V_LENGTH = 4;
    private EditText registerName;
    private EditText registerPassword;
    private ImageView registerSee;
    private EditText registerCode;
    private Button registerGetIdentifyCode;
    private EditText registerInvite;
    private Button registerOk;

    /**
     * Validity flags under the keys "name", "password" and "identify"; registration is allowed
     * only while every stored value is true. The invite field has no flag, so it never affects the
     * register button.
     */
    private Map<String, Boolean> allOk = new HashMap<>();
    /**
     * The requests this screen starts, disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        // Seeds all three flags to false before any watcher is attached, so checkAllOk always
        // finds a value for each key and the button logic starts from all-false.
        setAllOk();
        // 设置工具条标题，并支持事件操作
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 导航按钮
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 去掉App名称
            actionBar.setTitle("");
        }
        // 工具条中间
        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("用户注册");
        middleText.setVisibility(View.VISIBLE);

        // 登录账号框
        registerName = findViewById(R.id.user_register_tel);
        // 添加文本框监听事件
        registerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Reacts to the final text: at exactly 11 characters the number is validated, and any
            // other length clears both the phone and code flags. The body uses registerCode and
            // registerOk, which are assigned further down in onCreate, so it depends on no text
            // change arriving before onCreate returns.
            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                // 检查手机号的合法性
                // 手机号是否输入完成
                if (s.length() == 11) {
                    // A number failing the local format check never reaches the server. A passing
                    // one keeps the name flag false, as set while it was shorter, until
                    // checkUser's reply decides it.
                    if (!Checked.checkTel(s)) {
                        // 手机号格式不正确
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.tel_error), Toast.LENGTH_SHORT).show();
                        // 当前输入不正确
                        allOk.put("name", false);
                        registerOk.setEnabled(checkAllOk());
                    } else {
                        // 验证手机号是否存在
                        checkUser(s);
                    }
                } else {
                    // 文本内容发生变化，验证码要重新输入
                    registerCode.setText("");
                    // 清除当前输入
                    allOk.put("name", false);
                    // Changing the number invalidates any code already accepted. The setText("")
                    // above also fires the code field's watcher, which clears the same flag.
                    allOk.put("identify", false);
                    registerOk.setEnabled(checkAllOk());
                }

            }
        });

        // 登录密码框
        registerPassword = findViewById(R.id.user_register_password);
        // 登录密码框文本改变事件
        registerPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Length is the only password rule applied here: 5 characters gives false and 6
                // gives true.
                if (editable.length() < 6) {
                    allOk.put("password", false);
                } else {
                    allOk.put("password", true);
                }
                registerOk.setEnabled(checkAllOk());
            }
        });
        // 登录密码可见
        registerSee = findViewById(R.id.user_register_see);
        // 注册事件监听
        registerSee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Shows the password only while the icon is held down: ACTION_DOWN switches the
                // field to visible text and ACTION_UP switches it back to hidden. Other actions
                // leave it unchanged.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 图片显示密码可见
                        registerSee.setImageResource(R.mipmap.register_password_visible_icon);
                        // 输入内容显示
                        registerPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 图片显示密码不可见
                        registerSee.setImageResource(R.mipmap.register_password_invisible_icon);
                        // 输入内容隐藏
                        registerPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                // Returning true consumes the touch, so this view keeps receiving the rest of the
                // gesture, including the ACTION_UP that hides the password again.
                return true;
            }
        });

        // 验证码框
        registerCode = findViewById(R.id.user_register_identify_code);
        registerCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                // 验证码是否输入完整
                if (s.length() == V_LENGTH) {
                    // The identify flag keeps the false value set at the shorter length until
                    // checkCode's reply arrives.
                    checkCode(s);
                } else {
                    // 当前输入不合法
                    allOk.put("identify", false);
                    // Any length other than 4 clears the flag at once, so editing an accepted code
                    // disables registration until the new code has been checked.
                    registerOk.setEnabled(checkAllOk());
                }
            }
        });

        // 获取验证码按钮
        registerGetIdentifyCode = findViewById(R.id.user_register_get_identify_code);
        // 获取验证码按钮监听
        registerGetIdentifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // containsKey guards the unboxing of get. The flag becomes true only when
                // checkUser reports the number as not registered, so no code is requested for a
                // malformed or already-used number.
                if (allOk.containsKey("name") && allOk.get("name")) {
                    getSimCode(registerName.getText().toString());
                } else {
                    Toast.makeText(UserRegisterActivity.this, getString(R.string.tel_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 邀请码框
        registerInvite = findViewById(R.id.user_register_invite);

        // 注册按钮
        registerOk = findViewById(R.id.user_register_ok);
        // 设置注册按钮对应事件
        registerOk.setOnClickListener(new View.OnClickListener() {
            // userRegister reads the field contents at the moment of the click, not when the flags
            // were set.
            @Override
            public void onClick(View view) {
                // 注册用户
                userRegister();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // 下面返回上页面
            case android.R.id.home:
                // The toolbar up arrow just closes this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops delivery of replies still pending, so a request that finishes after the
        // screen closes does not update its flags or views.
        disposables.dispose();
    }

    // 获取验证码方法
    private void getSimCode(final String tel) {
        // Posts tel with type 1 to postSimCode and reports with a toast whether the server's
        // result was true. It does not change any flag.
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> flowableEmitter) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "postSimCode", RequestMethod.POST);
                // 提交参数
                request.add("tel", tel);
                request.add("type", 1);
                // 执行请求
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                // 判断网络请求是否成功
                if (response.isSucceed()) {
                    flowableEmitter.onNext(response);
                } else {
                    // 获取请求错误信息
                    flowableEmitter.tryOnError(response.getException());
                }
                // After onNext this ends the stream normally. After tryOnError the stream has
                // already terminated, so the call has no effect.
                flowableEmitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())                                   // 后台子线程请求
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Unwraps the parsed JSON body. If it is null, RxJava's map turns that
                        // into an error, and the network-error toast is shown.
                        return jsonObjectResponse.get();
                    }
                })                                                              // 转换返回数据
                .observeOn(AndroidSchedulers.mainThread())                      // 通知到主线程
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        // A reply with no result key counts as a failed send, the same as result
                        // false.
                        if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            // 发送验证码成功
                            Toast.makeText(UserRegisterActivity.this, "手机验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();
                        } else {
                            // 发送验证码错误
                            Toast.makeText(UserRegisterActivity.this, "手机验证码发送错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // 访问错误
                        Toast.makeText(UserRegisterActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    // 验证验证码
    private void checkCode(final String code) {
        // Sends only the code, not the phone number, to checkSimCode. The server's boolean result
        // becomes the identify flag.
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> flowableEmitter) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "checkSimCode");
                request.add("code", code);
                // 执行网络请求
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                // 判断网络访问是否成功
                if (response.isSucceed()) {
                    flowableEmitter.onNext(response);
                } else {
                    flowableEmitter.tryOnError(response.getException());
                }
                flowableEmitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())                                   // 后台子线程请求
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })                                                              // 转换返回数据
                .observeOn(AndroidSchedulers.mainThread())                      // 通知到主线程
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        // When the result key is present, its boolean is stored as it is, so a
                        // false reply disables registration without a toast. Only a reply lacking
                        // the key shows the error toast.
                        if (jsonObject.has("result")) {
                            // 返回验证码验证结果
                            allOk.put("identify", jsonObject.getBoolean("result"));
                        } else {
                            // 验证码验证结果错误
                            allOk.put("identify", false);
                            Toast.makeText(UserRegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                        }
                        // 允许注册
                        registerOk.setEnabled(checkAllOk());
                    }
                }, new Consumer<Throwable>() {
                    // On a network failure the identify flag keeps its previous value, and the
                    // button state is not recomputed.
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // 验证访问错误
                        Toast.makeText(UserRegisterActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    // 验证手机号是否存在
    private void checkUser(final String tel) {
        // Asks checkUser whether tel is already registered. A result of true means taken, so the
        // name flag is set to the opposite of the server's answer.
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> flowableEmitter) throws Exception {
                // 创建网络访问连接
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "checkUser");
                // 输入参数
                request.add("tel", tel);
                // 执行网络访问
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                // 判断网络访问是否成功
                if(response.isSucceed()) {
                    flowableEmitter.onNext(response);
                } else {
                    flowableEmitter.tryOnError(response.getException());
                }
                flowableEmitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())                                   // 后台子线程请求
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })                                                              // 转换返回数据
                .observeOn(AndroidSchedulers.mainThread())                      // 通知到主线程
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        // 访问成功
                        if (jsonObject.has("result")) {
                            // 判断用户是否存在
                            if (jsonObject.getBoolean("result")) {
                                // 用户已经存在
                                allOk.put("name", false);
                                Toast.makeText(UserRegisterActivity.this, "用户已经存在", Toast.LENGTH_SHORT).show();
                            } else {
                                allOk.put("name", true);
                            }
                        } else {
                            // 访问失败
                            allOk.put("name", false);
                        }
                        // Recomputed on every branch, so a taken number or a reply without a
                        // result key disables registration.
                        registerOk.setEnabled(checkAllOk());
                    }
                }, new Consumer<Throwable>() {
                    // A network error leaves the name flag at its previous value, so the code
                    // button keeps refusing if that value was false.
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // 访问错误
                        Toast.makeText(UserRegisterActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    // 注册用户
    private void userRegister() {
        // 输入内容在主线程读取
        final String tel = registerName.getText().toString();
        final String password = registerPassword.getText().toString();
        final String invite = registerInvite.getText().toString();
        // Posts tel, password, the device meid and, if one was entered, the invite code to
        // register. The reply is parsed into a User through JavaBeanRequest.
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<User>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<User>> flowableEmitter) throws Exception {
                // Built inside subscribe, so getString and Meid.getMeid run on the IO thread, not
                // the main thread.
                Request<User> request = new JavaBeanRequest<>(getString(R.string.url) + "register", RequestMethod.POST, User.class);
                // 手机号码
                request.add("tel", tel);
                // 登录密码
                request.add("password", password);
                // 手机meid
                request.add("meid", Meid.getMeid(getApplicationContext()));

                // An empty invite field is left out of the request instead of being sent as an
                // empty value.
                if (!"".equals(invite)) {
                    // 邀请码号码
                    request.add("invite", invite);
                }
                // 执行网络访问
                Response<User> response = NoHttp.startRequestSync(request);
                // 判断网络访问是否成功
                if (response.isSucceed()) {
                    flowableEmitter.onNext(response);
                } else {
                    // 返回错误内容
                    flowableEmitter.tryOnError(response.getException());
                }
                flowableEmitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<User>, User>() {
                    @Override
                    public User apply(Response<User> userResponse) throws Exception {
                        // A null parsed User becomes an error in map and shows the network-error
                        // toast, not the failure toast.
                        return userResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())  // 通知到主线程
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        // A User whose tel is null counts as a rejected registration. Otherwise
                        // the user is saved through ShareUser before the change event is posted
                        // and the screen closes.
                        if (user.getTel() != null) {
                            // 用户信息
                            ShareUser.setUser(getApplicationContext(), user);
                            // 发送更改用户信息
                            RxBus.getDefault().post(new Event("change",1));
                            // 关闭注册页面
                            finish();
                        } else {
                            // 注册出错用户信息错误
                            Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // 处理错误
                        Toast.makeText(UserRegisterActivity.this.getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    // 设置注册需要项目输入内容
    private void setAllOk() {
        // Every key listed here must later be set to true somewhere, or checkAllOk can never pass.
        allOk.put("name", false);
        allOk.put("password", false);
        allOk.put("identify", false);
    }

    // 检查项目输入
    private boolean checkAllOk() {
        // Returns false at the first false flag. For example, name true, password true and
        // identify false gives false; only all three true gives true.
        for (String key : allOk.keySet()) {
            if (!allOk.get(key)) {
                return false;
            }
        }
        return true;
    }
}
