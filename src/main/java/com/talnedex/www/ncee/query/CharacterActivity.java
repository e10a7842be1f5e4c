/*
 * Runs a yes-or-no questionnaire and shows its result on another screen. Two buttons drive it, and
 * both first check that the stored user has a tel value, calling DoError.set with code 1 when it
 * does not. The test button moves through two states kept in isTest: when off, it loads the
 * questions, from the network the first time and from the questions field afterwards, and switches
 * to submit mode; when on, it posts the answers once exactly 60 are recorded. The result button
 * fetches an earlier result instead. The adapter reads questions by one-based number and writes
 * every radio choice into testMap, which the submit step sends as request parameters.
 */
package com.talnedex.www.ncee.query;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.user.UserCharacterActivity;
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CharacterActivity extends AppCompatActivity {
    /**
     * Kept as a field because the server callbacks change its label between starting and
     * submitting.
     */
    private Button test;
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * True while the questions are on screen and the button submits; false while the button loads
     * the questions.
     */
    private boolean isTest = false;
    /**
     * Maps question number to the chosen answer, 1 for yes and 0 for no; a question that has not
     * been answered has no entry.
     */
    private Map<Integer, Integer> testMap = new HashMap<>();
    /**
     * Question number to question text, loaded once from the server and reused by later starts
     * while it is not empty.
     */
    private Map<Integer, String> questions = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character);
        Toolbar toolbar = findViewById(R.id.toolbar);
        //显示toolbar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("职业倾向测试");
        middleText.setVisibility(View.VISIBLE);
        Button result = findViewById(R.id.character_result);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a tel value no request is made, and DoError.set receives code 1.
                if (ShareUser.getUser(getApplicationContext()).getTel() == null) {
                    DoError.set(CharacterActivity.this, 1);
                } else {
                    // This subscription is not stored, so it cannot be cancelled if the activity
                    // finishes while the request is running.
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getCharacters");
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
                                    // error and result are checked separately, so a body holding
                                    // both reports the error and still opens the result screen.
                                    if (jsonObject.has("error")) {
                                        DoError.set(CharacterActivity.this, jsonObject.getInt("error"));
                                    }
                                    if (jsonObject.has("result")) {
                                        isTest = false;
                                        test.setText("开始测试");
                                        // Leaves test mode with an empty list on screen, the same
                                        // as a finished submission, before the fetched result
                                        // opens in UserCharacterActivity.
                                        adapter.setValues(new HashMap<Integer, String>());
                                        Intent intent = new Intent(CharacterActivity.this, UserCharacterActivity.class);
                                        intent.putExtra("result", jsonObject.getString("result"));
                                        startActivity(intent);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(CharacterActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        });
        test = findViewById(R.id.character_test);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting and submitting both need the same stored tel value as the result
                // button.
                if (ShareUser.getUser(getApplicationContext()).getTel() == null) {
                    DoError.set(CharacterActivity.this, 1);
                } else {
                    if (isTest) {
                        // Submission needs exactly 60 distinct answered question numbers; with
                        // fewer, a toast reports that the test is unfinished and nothing is sent.
                        if (testMap.size() != 60) {
                            Toast.makeText(CharacterActivity.this, "测试题目没有答完！", Toast.LENGTH_SHORT).show();
                        } else {
                            Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/setCharacter", RequestMethod.POST);
                                    // Each answer becomes a POST parameter named by its question
                                    // number, so a yes to question 7 is sent as 7=1 and a no as
                                    // 7=0.
                                    for (Integer i : testMap.keySet()) {
                                        request.add(String.valueOf(i), testMap.get(i));
                                    }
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
                                            // The server signals errors with an error key holding
                                            // a code, which DoError.set turns into the response
                                            // shown to the user.
                                            if (jsonObject.has("error")) {
                                                DoError.set(CharacterActivity.this, jsonObject.getInt("error"));
                                            }
                                            // On success the questions field is left intact, while
                                            // the adapter gets an empty map and the answers are
                                            // cleared. The next start therefore shows the cached
                                            // questions at once, unanswered.
                                            if (jsonObject.has("result")) {
                                                isTest = false;
                                                testMap.clear();
                                                test.setText("开始测试");
                                                adapter.setValues(new HashMap<Integer, String>());
                                                Intent intent = new Intent(CharacterActivity.this, UserCharacterActivity.class);
                                                intent.putExtra("result", jsonObject.getString("result"));
                                                startActivity(intent);
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Toast.makeText(CharacterActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } else {
                        // An empty questions map means nothing has been loaded yet, so it is
                        // fetched; otherwise the cached map is reused without a request.
                        if (questions.size() == 0) {
                            Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getCharacterQuestions");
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
                                            // The whole body is read as a map, with Gson turning
                                            // each JSON key string into an Integer, so
                                            // {"1":"…","2":"…"} gives question 1 and question 2.
                                            questions = new Gson().fromJson(jsonObject.toString(), new TypeToken<HashMap<Integer, String>>() {
                                            }.getType());
                                            // The adapter is given the new map even when it is
                                            // empty, which leaves the list blank.
                                            adapter.setValues(questions);
                                            // Test mode starts only when at least one question
                                            // came back, so an empty reply leaves the button as a
                                            // start button.
                                            if (questions.size() > 0) {
                                                isTest = true;
                                                test.setText("提交结果");
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Toast.makeText(CharacterActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } else {
                            // Shows the cached questions again; testMap was cleared at the last
                            // successful submission, so no earlier answers come back.
                            adapter.setValues(questions);
                            isTest = true;
                            test.setText("提交结果");
                        }
                    }
                }
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter first holds the empty questions map, so no rows show until the test button
        // loads them.
        adapter = new SimpleItemRecyclerViewAdapter(questions);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's up arrow closes this screen; other menu items get the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Keyed by question number from 1 upward, so a row at position p shows the entry under p +
         * 1.
         */
        private Map<Integer, String> mValues;

        public SimpleItemRecyclerViewAdapter(Map<Integer, String> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_character, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows are numbered from 1: position 0 shows 1 and reads question 1. The listeners
            // below read this text back as the question number.
            holder.mId.setText(String.valueOf(position + 1));
            // When the map has no key p + 1, get returns null and the row shows no question text.
            holder.mQuestion.setText(mValues.get(position + 1));
            // A recycled row gets back its stored answer, or no selection at all, so a choice from
            // another question does not stay on screen.
            if (testMap.get(Integer.parseInt(holder.mId.getText().toString())) != null) {
                holder.mAnswerYes.setChecked(testMap.get(Integer.parseInt(holder.mId.getText().toString())) != 0);
                holder.mAnswerNo.setChecked(testMap.get(Integer.parseInt(holder.mId.getText().toString())) == 0);
            } else {
                // Clearing sends unchecked events, which the listeners ignore because they act
                // only when a button becomes checked.
                holder.mAnswer.clearCheck();
            }
            // The number is read from mId when the event fires rather than taken from the bound
            // position, so a recycled holder records its answer under the question it shows at
            // that moment.
            holder.mAnswerYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // A yes answer is stored as 1; choosing again for the same question
                        // overwrites its entry, so testMap never counts a question twice.
                        testMap.put(Integer.parseInt(holder.mId.getText().toString()), 1);
                    }
                }
            });
            holder.mAnswerNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // A no answer is stored as 0, which the bind step above turns back into a
                        // checked no button.
                        testMap.put(Integer.parseInt(holder.mId.getText().toString()), 0);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the number of map entries, so the numbers 1 to size must all be
            // present for every question to show.
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mId;
            public final TextView mQuestion;
            public final RadioGroup mAnswer;
            public final RadioButton mAnswerYes;
            public final RadioButton mAnswerNo;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mId = view.findViewById(R.id.character_id);
                mQuestion = view.findViewById(R.id.character_question);
                mAnswer = view.findViewById(R.id.character_answer);
                mAnswerYes = view.findViewById(R.id.character_answer_yes);
                mAnswerNo = view.findViewById(R.id.character_answer_no);
            }
        }

        public void setValues(Map<Integer, String> questions) {
            // Holds the given map by reference rather than copying it, and then redraws every row.
            mValues = questions;
            notifyDataSetChanged();
        }
    }
}
