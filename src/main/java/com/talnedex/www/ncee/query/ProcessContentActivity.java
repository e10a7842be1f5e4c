/*
 * Shows one step of the application process, titled by the "title" extra, and offers two actions.
 * onCreate wires the toolbar and both buttons, then calls getContent, which fetches the step text
 * on an io thread and renders it on the main thread. The question button asks the server for
 * questions of this type and opens QuestionListActivity when the reply has enough content. The set
 * button picks its action by exact match of the title string: a score dialog, another screen, or a
 * school list loaded first. The shared type field feeds every request and every branch.
 */
package com.talnedex.www.ncee.query;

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
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.SchoolListActivity;
import com.talnedex.www.ncee.diaolg.ScoreSet;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.search.QuestionListActivity;
import com.talnedex.www.ncee.user.UserSimulateActivity;
import com.talnedex.www.ncee.util.DoError;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * Every network call follows the same pattern: a Flowable runs a blocking NoHttp request on
 * Schedulers.io(), emits the response or its exception, and delivers the result to the main thread
 * so views and toasts can be touched.
 */
public class ProcessContentActivity extends AppCompatActivity {

    private TextView content;

    /**
     * Read once in onCreate from the "title" extra; used as the toolbar text, as the "type"
     * parameter of the content and question requests, and as the key the set button switches on.
     */
    private String type;

    /**
     * The content request, disposed in onDestroy.
     */
    private Disposable d1;

    /**
     * The content field must be assigned before getContent runs, because its success consumer
     * writes into that view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null if the layout's toolbar was not installed, so the up
        // arrow and empty title are only set when it exists.
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        final Intent intent = getIntent();
        // getExtras is dereferenced directly, so the starting intent must carry extras; a missing
        // "title" leaves type null, which no set-button branch matches.
        type = intent.getExtras().getString("title");
        TextView textView=findViewById(R.id.toolbar_middle);
        textView.setText(type);
        textView.setVisibility(View.VISIBLE);

        content=findViewById(R.id.process_content);
        Button question=findViewById(R.id.process_content_question);
        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //查询题目
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        // The request runs synchronously inside subscribe, which is already on an
                        // io thread because of subscribeOn below.
                        Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"getQuestions");
                        request.add("type",type);
                        Response<JSONObject> response= NoHttp.startRequestSync(request);
                        // tryOnError ends the stream, so the later onComplete has no effect in the
                        // failure case; on success onComplete closes the single-item stream.
                        if (response.isSucceed())
                            e.onNext(response);
                        else
                            e.tryOnError(response.getException());
                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                        .map(new Function<Response<JSONObject>, JSONObject>() {
                            @Override
                            public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                                // A null body makes map fail, since RxJava 2 rejects null values,
                                // and that failure reaches the Throwable consumer.
                                return jsonObjectResponse.get();
                            }
                        }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {
                            @Override
                            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                                // Opens the question list only when "result" is longer than two
                                // characters; a value such as "[]" or "{}" has length 2 and is
                                // silently ignored.
                                if (jsonObject.has("result")&&
                                        jsonObject.getString("result").length()>2)
                                {
                                    Intent intent_new=new Intent(ProcessContentActivity.this,QuestionListActivity.class);
                                    intent_new.putExtra("type",type);
                                    // The raw "result" string is handed on unparsed, so
                                    // QuestionListActivity is responsible for decoding it.
                                    intent_new.putExtra("question",jsonObject.getString("result"));
                                    startActivity(intent_new);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // The toast shows the exception's own message rather than the
                                // shared network-error string used by the other requests.
                                Toast.makeText(ProcessContentActivity.this,
                                        throwable.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        Button set=findViewById(R.id.process_content_set);
        // The "next" extra defaults to false, so the set button is hidden unless the caller
        // explicitly asks for it.
        if (!intent.getExtras().getBoolean("next"))
            set.setVisibility(View.GONE);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //按类型进入对应的设置页面
                if ("估分数".equals(type)){
                    // The dialog is seeded with the score currently stored for the user, and the
                    // listener receives the score the user chose.
                    final ScoreSet scoreSet= ScoreSet.newInstance(ShareUser.getUser(getApplicationContext()).getScore());
                    scoreSet.setScoreListener(new ScoreSet.ScoreListener() {
                        @Override
                        public void getScoreListener(final int score) {
                            // Choosing the same score again changes nothing and posts no event.
                            if (score!=ShareUser.getUser(getApplicationContext()).getScore()){
                                User newUser=ShareUser.getUser(getApplicationContext());
                                newUser.setScore(score);
                                // The new score is saved locally before any server call, so it
                                // persists even if the update request later fails.
                                ShareUser.setUser(getApplicationContext(),newUser);
                                // Without a phone number the server is not contacted; only the
                                // local save happens and the change event is posted right away.
                                if(newUser.getTel()!=null)
                                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                        @Override
                                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                            Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"user/updateScore", RequestMethod.POST);
                                            // The score is sent as a string form parameter of a
                                            // POST to user/updateScore.
                                            request.add("score",String.valueOf(score));
                                            Response<JSONObject> response= NoHttp.startRequestSync(request);
                                            if (response.isSucceed())
                                                e.onNext(response);
                                            else
                                                e.tryOnError(response.getException());
                                            e.onComplete();
                                        }
                                    }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                                            .map(new Function<Response<JSONObject>, JSONObject>() {
                                                @Override
                                                public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                                    return jsonObjectResponse.get();
                                                }
                                            }).observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<JSONObject>() {
                                                @Override
                                                public void accept(JSONObject jsonObject) throws Exception {
                                                    // A server error code is handed to DoError; the
                                                    // reply may still carry "correct", so both checks
                                                    // run independently.
                                                    if (jsonObject.has("error"))
                                                        DoError.set(ProcessContentActivity.this,jsonObject.getInt("error"));
                                                    if (jsonObject.has("correct"))
                                                    {
                                                        // "correct" and, when present, "vip_int" from the
                                                        // reply are copied onto a fresh copy of the stored
                                                        // user.
                                                        User user=ShareUser.getUser(getApplicationContext());
                                                        user.setCorrect(jsonObject.getInt("correct"));
                                                        if (jsonObject.has("vip_int"))
                                                            user.setVipInt(jsonObject.getInt("vip_int"));
                                                        // Writes the user again every 100 ms until reading
                                                        // it back yields the new correct value, so later
                                                        // readers of ShareUser see the update before the
                                                        // event is posted.
                                                        while (ShareUser.getUser(getApplicationContext()).getCorrect()!=jsonObject.getInt("correct"))
                                                        {
                                                            ShareUser.setUser(getApplicationContext(),user);
                                                            Thread.sleep(100);
                                                        }
                                                        // Posted only after the stored user matches the
                                                        // server reply, so listeners that re-read the user
                                                        // get the new values.
                                                        RxBus.getDefault().post(new Event("change",1));
                                                    }
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Exception {
                                                    Toast.makeText(ProcessContentActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                                    // The change event is posted on failure too, so
                                                    // listeners still refresh with the locally saved
                                                    // score.
                                                    RxBus.getDefault().post(new Event("change",1));
                                                }
                                            });
                                else
                                    RxBus.getDefault().post(new Event("change",1));
                            }
                        }
                    });
                    // The dialog is shown through a new transaction under the tag "scoreSet"; the
                    // score branch does nothing else until the listener fires.
                    scoreSet.show(getSupportFragmentManager().beginTransaction(),"scoreSet");
                }
                if ("定方向".equals(type)){
                    Intent intent=new Intent(ProcessContentActivity.this,CharacterActivity.class);
                    startActivity(intent);
                }
                if ("学校优先".equals(type)){
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            // Unlike the other branches, the school list is fetched here and its
                            // result passed on, so a failed request shows a toast and opens
                            // nothing.
                            Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"getSchools");
                            request.add("number","10000");
                            Response<JSONObject> response= NoHttp.startRequestSync(request);
                            if (response.isSucceed())
                                e.onNext(response);
                            else
                                e.tryOnError(response.getException());
                            e.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                            .map(new Function<Response<JSONObject>, String>() {
                                @Override
                                public String apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                    // The whole reply is turned back into a string so it can
                                    // travel as an Intent extra; SchoolListActivity has to parse
                                    // it again.
                                    return jsonObjectResponse.get().toString();
                                }
                            }).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String s) throws Exception {
                                    Intent intent=new Intent(ProcessContentActivity.this,SchoolListActivity.class);
                                    intent.putExtra("schools",s);
                                    startActivity(intent);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(ProcessContentActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                if ("专业优先".equals(type)){
                    Intent intent=new Intent(ProcessContentActivity.this,MajorListActivity.class);
                    // MajorListActivity is opened with a title resource and the "concern" type
                    // rather than this screen's type.
                    intent.putExtra("title",getString(R.string.major_title));
                    intent.putExtra("type","concern");
                    startActivity(intent);
                }
                if ("查计划".equals(type)){
                    Intent intent=new Intent(ProcessContentActivity.this,NewPlanActivity.class);
                    startActivity(intent);
                }
                if ("定方案".equals(type)){
                    // A user with no phone number gets DoError code 1 instead of the simulation
                    // screen.
                    if(ShareUser.getUser(getApplicationContext()).getTel()==null)
                        DoError.set(ProcessContentActivity.this,1);
                    else {
                        Intent intent = new Intent(ProcessContentActivity.this, UserSimulateActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Called last, after content has been found, so the reply always has a view to write into.
        getContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // d1 is assigned by getContent during onCreate, so it is set here; disposing it stops a
        // late content reply from reaching a destroyed activity.
        d1.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up arrow closes this screen rather than navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requests the step text for the current type; the resulting Disposable is stored in d1 so
     * onDestroy can cancel it.
     */
    private void getContent(){
        d1 = Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"getContent");
                request.add("type",type);
                Response<JSONObject> response= NoHttp.startRequestSync(request);
                if (response.isSucceed())
                    e.onNext(response);
                else
                    e.tryOnError(response.getException());
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<JSONObject>>() {
                    @Override
                    public void accept(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // The "result" text is treated as HTML and rendered with Html.fromHtml. A
                        // reply without it shows the placeholder.
                        String text=jsonObjectResponse.get().optString("result", null);
                        content.setText(Html.fromHtml(text==null?"整理中":text));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure, including a missing body, shows the generic network error
                        // and leaves the content view unchanged.
                        Toast.makeText(ProcessContentActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
