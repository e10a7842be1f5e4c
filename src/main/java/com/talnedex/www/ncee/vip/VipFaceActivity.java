/*
 * Screen for a VIP expert-guidance service that shows the user's name and phone from the launching
 * intent and links to expert details, concerned schools, majors, relatives and a service-time
 * page. On creation it loads the user's current service from the server on an IO thread and shows
 * it on the main thread. That result also sets the service field, which blocks choosing a time
 * again. Two RxBus subscriptions keep the name label and the chosen-time label in step with events
 * posted elsewhere, and both are disposed in onDestroy.
 */
package com.talnedex.www.ncee.vip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Service;
import com.talnedex.www.ncee.user.UserConcernMajorActivity;
import com.talnedex.www.ncee.user.UserConcernSchoolActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class VipFaceActivity extends AppCompatActivity {
    /**
     * Held so the anonymous listeners can use the activity as a Context without qualifying this.
     */
    private Context context = this;
    /**
     * Set only by getService when the server returns a non-empty object; once non-null, the
     * date-set button shows a dialog instead of opening VipSetTimeActivity.
     */
    private Service service = null;
    /**
     * Latest choice delivered on the vipChoice bus; it is only displayed and never copied into
     * service, so it does not block picking a time again.
     */
    private Service serviceNew = null;
    private TextView faceDate;
    private String tel;
    /**
     * Subscriptions for the name and vipChoice bus events, kept so onDestroy can dispose them.
     */
    private Disposable d1, d2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_face);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        Intent intent = getIntent();
        TextView toolbar_middle = findViewById(R.id.toolbar_middle);
        toolbar_middle.setText("获取专家指导");
        toolbar_middle.setVisibility(View.VISIBLE);

        // getExtras() is null when the intent carries no extras, so the launcher must supply tel
        // and name or this line throws.
        tel = intent.getExtras().getString("tel");

        TextView name = findViewById(R.id.vip_face_user);
        // Label format is name(tel); for example name A and tel 1 give A(1).
        name.setText(intent.getExtras().getString("name") + "(" + tel + ")");

        //听专家说
        findViewById(R.id.vip_face_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The expert/getPerson request runs synchronously inside the emitter, and
                // subscribeOn(io) below keeps it off the main thread.
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/getPerson");
                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            e.onNext(response);
                        } else {
                            // tryOnError does not crash when the downstream is already cancelled,
                            // and the onComplete that follows is ignored after an error.
                            e.tryOnError(response.getException());
                        }
                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io())
                        .map(new Function<Response<JSONObject>, JSONObject>() {
                            @Override
                            public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                                // Unwraps the parsed JSON body from the NoHttp response before it
                                // crosses to the main thread.
                                return jsonObjectResponse.get();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {
                            @Override
                            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                                // A body holding an error key is passed to DoError with its code;
                                // otherwise the whole JSON goes to VipPersonActivity as the person
                                // string extra.
                                if (jsonObject.has("error")) {
                                    DoError.set(context, jsonObject.getInt("error"));
                                } else {
                                    Intent intent = new Intent(context, VipPersonActivity.class);
                                    intent.putExtra("person", jsonObject.toString());
                                    startActivity(intent);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // Transport failures raised through tryOnError end up here as a
                                // short toast of the exception message.
                                Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        });
        //学校库
        findViewById(R.id.vip_face_school).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tel on the stored user is the case sent to DoError with code 1; the
                // major, relation and date pages use the same guard.
                if (ShareUser.getUser(context.getApplicationContext()).getTel() == null) {
                    DoError.set(context, 1);
                } else {
                    Intent intent = new Intent(context, UserConcernSchoolActivity.class);
                    intent.putExtra("type", "concern");
                    startActivity(intent);
                }
            }
        });
        //意向专业
        findViewById(R.id.vip_face_major).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(context.getApplicationContext()).getTel() == null) {
                    DoError.set(context, 1);
                } else {
                    Intent intent = new Intent(context, UserConcernMajorActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        //有关亲友的报考情况
        findViewById(R.id.vip_face_relation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(context.getApplicationContext()).getTel() == null) {
                    DoError.set(context, 1);
                } else {
                    Intent intent = new Intent(context, VipRelationActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        //选择服务时间
        findViewById(R.id.vip_face_date_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(context.getApplicationContext()).getTel() == null) {
                    DoError.set(context, 1);
                } else {
                    // service is set only when getService's response arrives, so until that
                    // request finishes this check passes and the time page still opens.
                    if (service == null) {
                        Intent intent = new Intent(context, VipSetTimeActivity.class);
                        context.startActivity(intent);
                    } else {
                        // Shown when a service already exists, so a time cannot be chosen twice.
                        MessageDialogFragment.newInstance("提示", "您已经选择过服务时间，不能再进行选择!").
                                show(getSupportFragmentManager(), "dialog");
                    }
                }

            }
        });

        // Looked up before the vipChoice subscription and getService, because both write to this
        // label.
        faceDate = findViewById(R.id.vip_face_date);

        //提交
        findViewById(R.id.vip_face_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Toast.makeText(v.getContext(), "此项服务准备中。。。", Toast.LENGTH_SHORT).show();
            }
        });

        //取消
        findViewById(R.id.vip_face_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each name event object is printed with toString next to the tel captured in onCreate, so
        // only the name part of the label changes.
        d1 = RxBus.getDefault().
                toObservable("name", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        TextView name = findViewById(R.id.vip_face_user);
                        name.setText(object + "(" + tel + ")");
                    }
                });

        d2 = RxBus.getDefault().
                toObservable("vipChoice", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        // The cast expects vipChoice events to carry a Service; any other payload
                        // throws ClassCastException inside this consumer.
                        serviceNew = (Service) object;
                        // Label reads teacher-city-area-time, with getTime formatted as yyyy-MM-dd
                        // HH:mm:ss.
                        faceDate.setText(serviceNew.getTeacher() + "-" + serviceNew.getCity() + "-" + serviceNew.getArea()
                                + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(serviceNew.getTime()));
                    }
                });

        // Started last so faceDate and the service-dependent date listener exist before the
        // response lands.
        getService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bus subscriptions so events posted after this screen closes no longer touch
        // its views.
        d1.dispose();
        d2.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Fetches the user's service from expert/getUserService on an IO thread and handles the JSON
     * on the main thread; it is called once, from onCreate.
     */
    private void getService() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {

                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/getUserService");
                Response<JSONObject> response = NoHttp.startRequestSync(request);

                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    // Network failures go to the toast consumer below, leaving service null.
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

                        // An error key is treated as a server failure and handed to DoError with
                        // its code.
                        if (jsonObject.has("error")) {
                            DoError.set(context, jsonObject.getInt("error"));
                        } else {
                            // An empty object {} means no service, so service stays null and a
                            // time can still be chosen; any other body is mapped by Gson onto
                            // Service.
                            if (jsonObject.length() > 0) {
                                service = new Gson().fromJson(jsonObject.toString(), Service.class);
                                if (service != null) {
                                    // Same teacher-city-area-time label as the vipChoice handler,
                                    // so a stored service and a fresh choice look alike.
                                    faceDate.setText(service.getTeacher() + "-" + service.getCity() + "-" + service.getArea()
                                            + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(service.getTime()));
                                }
                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
