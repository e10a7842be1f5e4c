/*
 * Shows an explanatory text page before mock filling starts, then asks the server to create the
 * mock forms. onCreate reads the "content" and "title" extras, enables and ticks the auto option
 * for users whose VIP level is above zero, and loads the HTML text of the given type through
 * setAboutContent. The button runs checkAuto, which either stops with a notice when auto is ticked
 * or calls setWish. setWish posts to the server and, on a true result, opens UserSimulateActivity
 * in place of this screen.
 */
package com.talnedex.www.ncee.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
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

import org.json.JSONObject;

public class UserSimulateContentActivity extends AppCompatActivity {
    /**
     * Content type key that setAboutContent sends as the "type" parameter. It is read from the
     * intent before any request starts.
     */
    private String type;
    /**
     * Used for the notice in checkAuto, and initialised with the activity itself.
     */
    private Context context=this;
    private TextView userSimulateContent;
    private CheckBox userSimulateAuto;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        type = intent.getStringExtra("content");

        setContentView(R.layout.activity_user_simulate_content);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        TextView toolbar_middle=findViewById(R.id.toolbar_middle);
        toolbar_middle.setText(intent.getStringExtra("title"));
        toolbar_middle.setVisibility(View.VISIBLE);

        userSimulateContent = findViewById(R.id.user_simulate_content);
        userSimulateAuto = findViewById(R.id.user_simulate_auto);

        // Users at level zero or below keep the checkbox state that the layout defines.
        if(ShareUser.getUser(getApplicationContext()).getVipLevel()>0){
            userSimulateAuto.setEnabled(true);
            userSimulateAuto.setChecked(true);
        }

        findViewById(R.id.user_simulate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAuto();
            }
        });

        // The text loads asynchronously, and the button works before it arrives.
        setAboutContent();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setAboutContent(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getContent");
                // The server picks which text to return by this type value.
                request.add("type",type);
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
                        if (jsonObject.has("result")) {
                            // The result string is rendered as HTML, so markup from the server
                            // shows as formatted text. Without a result field the view keeps its
                            // layout text.
                            userSimulateContent.setText(Html.fromHtml(jsonObject.getString("result")));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(UserSimulateContentActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void checkAuto() {
        // A ticked box never reaches the server: the user sees a notice and the box is unticked,
        // so the next press goes through setWish.
        boolean isAuto=userSimulateAuto.isChecked();
        if (isAuto) {
            Toast.makeText(context,"功能完善中,请将目标学校及专业及时加入到关注中.",Toast.LENGTH_LONG).show();
            userSimulateAuto.setChecked(false);
        } else {
            setWish(isAuto);
        }
    }

    private void setWish(boolean isAuto){
        //检测通过,提交数据去生成模拟志愿表单
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/simulateSet", RequestMethod.POST);
                // checkAuto only calls this method when the box is unticked, so this parameter is
                // always false.
                request.add("auto",isAuto);
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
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
                public void accept(@NonNull JSONObject jsonObject) throws Exception {
                    if(jsonObject.has("error")){
                        DoError.set(UserSimulateContentActivity.this,jsonObject.getInt("error"));
                    }
                    // Only a true result moves on. The forms screen is started before this one
                    // finishes, so going back from it skips this page.
                    if(jsonObject.has("result") && jsonObject.getBoolean("result")){
                        Intent intent = new Intent(UserSimulateContentActivity.this, UserSimulateActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    // Both failed requests and exceptions thrown while reading the reply end in
                    // this toast.
                    Toast.makeText(UserSimulateContentActivity.this,getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                }
            });
    }
}
