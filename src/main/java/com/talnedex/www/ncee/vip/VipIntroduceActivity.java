/*
 * Shows an explanation text fetched from the server for a type taken from the launching intent,
 * titled from its title extra. The text comes from the getContent endpoint with the type as a
 * parameter. It is loaded on an IO thread and rendered as HTML on the main thread. The button
 * closes the screen when the type is time, and otherwise opens VipSetActivity for a result with
 * request code 1000. A result that comes back with result code 1000 closes this screen too.
 */
package com.talnedex.www.ncee.vip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class VipIntroduceActivity extends AppCompatActivity {
    /**
     * Shown in the toolbar with a suffix and forwarded to VipSetActivity.
     */
    private String title;
    /**
     * Chooses both the server text and what the button does.
     */
    private String type;
    private TextView content;
    /**
     * The content request, disposed in onDestroy.
     */
    private Disposable d1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_introduce);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // The content extra, not a type extra, supplies type.
        type = intent.getStringExtra("content");

        TextView toolbar_middle = findViewById(R.id.toolbar_middle);
        // A missing title extra shows as the text null before the suffix.
        toolbar_middle.setText(title + "说明");
        toolbar_middle.setVisibility(View.VISIBLE);
        content = findViewById(R.id.vip_introduce_content);
        // Called after content is found, because the response writes into it, and after type is
        // read, because the request sends it.
        getContent();

        Button set = findViewById(R.id.vip_introduce_button);
        // In time mode the button is relabelled and only closes the screen.
        if("time".equals(type)){
            set.setText("确定");
        }
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The constant-first equals sends a null type to the else branch instead of
                // throwing.
                if("time".equals(type)){
                    finish();
                }else {
                    Intent intent = new Intent(getApplicationContext(), VipSetActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("type", type);
                    // Request code 1000 is the one matched in onActivityResult.
                    startActivityForResult(intent, 1000);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getContent always assigns d1 during onCreate, so it is non-null here.
        d1.dispose();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must be 1000; for example RESULT_OK (-1) coming back from VipSetActivity
        // would not close this screen.
        if (1000 == resultCode) {
            switch (requestCode) {
                case 1000:
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //获取服务内容和服务时间选择的解释
    private void getContent() {
        // The disposable is kept so a response arriving after onDestroy is dropped.
        d1 = Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getContent");
                request.add("type", type);
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    // The request exception is passed on unchanged, but the error consumer below
                    // shows only a generic message.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<JSONObject>>() {
                    @Override
                    public void accept(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Html.fromHtml turns tags in the result string into styled text; a body
                        // without result makes getString throw, which RxJava sends to the error
                        // consumer.
                        content.setText(Html.fromHtml(jsonObjectResponse.get().getString("result")));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every failure, including a missing result field, shows the same
                        // net_error string instead of the exception message.
                        Toast.makeText(VipIntroduceActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
