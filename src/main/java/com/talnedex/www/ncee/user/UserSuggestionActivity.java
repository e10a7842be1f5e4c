/*
 * Lets the user type a suggestion and send it to the server. onCreate shows the name and phone
 * from the intent extras and wires two buttons. The submit button sends the trimmed text as a POST
 * on an IO thread and handles the JSON reply on the main thread. The close button finishes the
 * activity, as the toolbar's up arrow does.
 */
package com.talnedex.www.ncee.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.util.DoError;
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

public class UserSuggestionActivity extends AppCompatActivity {
    private EditText suggestionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_suggestion);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 标题栏显示返回按钮
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        // The extras must hold "name" and "tel"; the user line shows the name followed by the tel
        // in parentheses.
        Intent intent = getIntent();

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("用户建议");
        middleText.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.user_suggestion_user)).setText(intent.getExtras().getString("name") +
                "(" + intent.getExtras().getString("tel") + ")");

        suggestionContent = findViewById(R.id.user_suggestion_content);

        findViewById(R.id.user_suggestion_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed text that is empty, or was only whitespace, sends nothing and gives no
                // feedback.
                final String content = suggestionContent.getText().toString().trim();
                if (!"".equals(content)) {

                    // The blocking NoHttp call runs on the IO scheduler. Only the content field is
                    // sent, and each tap starts a separate request.
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                    getString(R.string.url) + "user/setSuggestion", RequestMethod.POST);
                            request.add("content",content);
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            // A successful response is emitted; a failed one ends the stream with
                            // the request's exception, after which onComplete is ignored.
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
                                public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) {
                                    // Unwraps the parsed JSON body before switching to the main
                                    // thread for toasts and finish.
                                    return jsonObjectResponse.get();
                                }
                            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(@NonNull JSONObject jsonObject) throws Exception {
                            // The "error" and "result" keys are checked one after the other, so a
                            // reply carrying both is handled by DoError and then by the result
                            // branch.
                            if (jsonObject.has("error")) {
                                DoError.set(UserSuggestionActivity.this, jsonObject.getInt("error"));
                            }
                            if (jsonObject.has("result")){
                                // Only a true result thanks the user and closes the screen. A
                                // false or missing result leaves it open with no message.
                                if (jsonObject.getBoolean("result")){
                                    Toast.makeText(UserSuggestionActivity.this, "提交成功，感谢您提供的建议！", Toast.LENGTH_SHORT).show();
                                    UserSuggestionActivity.this.finish();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) {
                            // Any request failure or exception in the chain shows the network
                            // error text.
                            Toast.makeText(UserSuggestionActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // Closes without sending; typed text is discarded.
        findViewById(R.id.user_suggestion_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSuggestionActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toolbar's up arrow closes the screen; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
