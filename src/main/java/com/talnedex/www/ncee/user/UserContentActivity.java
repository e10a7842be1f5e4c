/*
 * Shows a titled page of HTML text supplied by the server. onCreate reads the "title" extra for
 * the toolbar and the "content" extra as the content type, then calls setAboutContent. That method
 * asks the "getContent" endpoint for the content on an IO thread and renders the reply's "result"
 * field as HTML on the main thread. Both the toolbar up arrow and the page's button close the
 * activity.
 */
package com.talnedex.www.ncee.user;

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
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class UserContentActivity extends AppCompatActivity {

    private String title;
    /**
     * Filled from the "content" extra and sent to the server as the "type" parameter.
     */
    private String type;

    /**
     * Filled only when a reply carrying "result" arrives. Until then it shows whatever the layout
     * defines.
     */
    private TextView userSetAboutContent;
    /**
     * The content request, disposed in onDestroy.
     */
    private Disposable d1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // getStringExtra returns null when the extra is absent; this code does not check for that.
        type = intent.getStringExtra("content");

        setContentView(R.layout.activity_user_content);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView middle_title = findViewById(R.id.toolbar_middle);
        middle_title.setText(title);
        middle_title.setVisibility(View.VISIBLE);

        userSetAboutContent = findViewById(R.id.user_about_content);
        Button userSetAboutButton = findViewById(R.id.user_about_button);
        userSetAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // d1 is assigned synchronously inside this call, so it is set before onDestroy can run.
        setAboutContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels a reply still in flight, so the text view is not updated after the
        // activity is destroyed.
        d1.dispose();
    }

    private void setAboutContent() {
        d1 = Flowable
                .create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getContent");
                        request.add("type",type);
                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        // After tryOnError the stream has ended, so the onComplete that follows is
                        // ignored. On success, the one response is emitted before the stream
                        // completes.
                        if (!response.isSucceed()) {
                            emitter.tryOnError(response.getException());
                        } else {
                            emitter.onNext(response);
                        }
                        emitter.onComplete();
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
                        // A reply without "result" leaves the text unchanged and shows no message.
                        if (jsonObject.has("result")){
                            // Html.fromHtml turns the markup into styled text, so tags show as
                            // formatting rather than as literal text.
                            userSetAboutContent.setText(Html.fromHtml(jsonObject.getString("result")));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reached when the request fails or when map throws.
                        Toast.makeText(UserContentActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
