/*
 * Keeps the login button disabled until the tel field holds a valid 11-character mobile number and
 * the password has at least 6 characters. Two text watchers track these in telOk and passwordOk.
 * Pressing the button runs userLogin, which posts tel, password and the device's Meid to the login
 * endpoint on an io thread and handles the reply on the main thread. A reply carrying a tel is
 * stored through ShareUser, announced as a "change" event on RxBus and closes the screen. A
 * "change" posted elsewhere also closes it once the stored user has a tel, and onDestroy disposes
 * that subscription.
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
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.util.Checked;
import com.talnedex.www.ncee.util.Image;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Login with tel and password. The server answers `login` like `register` and `reLogin`: the User
 * itself on success; a reply without tel (for example {"result":false}) means a wrong tel or
 * password. Also the way to registration and to resetting a forgotten password.
 */
public class UserLoginActivity extends AppCompatActivity {

    private EditText loginTel;
    private EditText loginPassword;
    private ImageView loginSee;
    private Button loginOk;

    /**
     * Both flags start false, so the button stays disabled until each field has been edited into a
     * valid state. Each watcher recomputes the button from both flags.
     */
    private boolean telOk = false;
    private boolean passwordOk = false;

    /**
     * Held so onDestroy can dispose it and the bus stops calling into a finished activity.
     */
    private Disposable change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("用户登录");
        middleText.setVisibility(View.VISIBLE);

        loginTel = findViewById(R.id.user_login_tel);
        loginTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reset first, so any edit away from a valid number disables the button again. The
                // check and the toast fire only at exactly 11 characters; for example, typing the
                // tenth digit shows nothing.
                telOk = false;
                if (s.length() == 11) {
                    if (Checked.checkTel(s.toString())) {
                        telOk = true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.tel_error), Toast.LENGTH_SHORT).show();
                    }
                }
                loginOk.setEnabled(telOk && passwordOk);
            }
        });

        loginPassword = findViewById(R.id.user_login_password);
        loginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length is checked: 6 characters enable the button and 5 disable it.
                passwordOk = s.length() >= 6;
                loginOk.setEnabled(telOk && passwordOk);
            }
        });

        loginSee = findViewById(R.id.user_login_see);
        // 按住时显示密码，松开后隐藏
        loginSee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        loginSee.setImageResource(R.mipmap.register_password_visible_icon);
                        // Changing the input type switches the field between visible and masked
                        // password text.
                        loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        break;
                    case MotionEvent.ACTION_UP:
                        loginSee.setImageResource(R.mipmap.register_password_invisible_icon);
                        loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                // Returning true consumes the gesture, so the later ACTION_UP is delivered to this
                // listener after ACTION_DOWN.
                return true;
            }
        });

        loginOk = findViewById(R.id.user_login_ok);
        loginOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userLogin();
            }
        });

        findViewById(R.id.user_login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserLoginActivity.this, UserRegisterActivity.class));
            }
        });

        findViewById(R.id.user_login_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserLoginActivity.this, UserForgetPasswordActivity.class));
            }
        });

        // UserRegisterActivity stores the new user, posts "change" and closes; then this page
        // closes too.
        change = RxBus.getDefault().toObservable("change", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The payload is ignored. Only whether a stored user now has a tel
                        // decides, so a "change" after which no tel is stored leaves this page
                        // open.
                        if (ShareUser.getUser(getApplicationContext()).getTel() != null) {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // change is created in onCreate, so it is non-null here.
        change.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // 用户登录
    private void userLogin() {
        // Both values are read on the main thread before the Flowable starts, because views are
        // not touched from the io thread.
        final String tel = loginTel.getText().toString();
        final String password = loginPassword.getText().toString();
        Flowable.create(new FlowableOnSubscribe<Response<User>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<User>> flowableEmitter) throws Exception {
                // The base url comes from a string resource, and "login" is appended to it with no
                // separator added.
                Request<User> request = new JavaBeanRequest<>(getString(R.string.url) + "login", RequestMethod.POST, User.class);
                request.add("tel", tel);
                request.add("password", password);
                request.add("meid", Meid.getMeid(getApplicationContext()));
                // This call blocks, which is why subscribeOn below runs this subscribe on
                // Schedulers.io() rather than on the main thread.
                Response<User> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    flowableEmitter.onNext(response);
                } else {
                    // tryOnError sends the request's exception to the error consumer. The
                    // onComplete that follows is then ignored because the stream has already
                    // terminated.
                    flowableEmitter.tryOnError(response.getException());
                }
                flowableEmitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<User>, User>() {
                    @Override
                    public User apply(Response<User> userResponse) throws Exception {
                        // If get() returns null, map fails and the error consumer runs instead of
                        // the success one.
                        return userResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        if (user.getTel() != null) {
                            ShareUser.setUser(getApplicationContext(), user);
                            // The avatar is fetched only for a non-empty picUrl. For example,
                            // picUrl "a1" requests "image/user/a1.jpg" with "a1.jpg" as the second
                            // argument.
                            if (user.getPicUrl() != null && !"".equals(user.getPicUrl())) {
                                Image.get(getApplicationContext(), "image/user/" + user.getPicUrl() + ".jpg", user.getPicUrl() + ".jpg");
                            }
                            // Posted after the user is stored, so subscribers, this activity's own
                            // change listener among them, read the new user from ShareUser.
                            RxBus.getDefault().post(new Event("change", 1));
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "手机号或密码错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every failure lands here and shows the network error toast, including a
                        // body that JavaBeanRequest could not parse.
                        Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
