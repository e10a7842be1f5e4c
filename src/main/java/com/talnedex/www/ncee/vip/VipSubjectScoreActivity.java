/*
 * Shows the subjects that have a score, lets the user add one, edit a score or delete a subject,
 * and keeps every change in step with the server. A LinkedHashMap from subject name to score is
 * the shared state. getSubjectScores fills it when the screen opens, and the add, edit and delete
 * handlers change it only after the server answers with a true result. Every request follows one
 * pattern: a Flowable makes a blocking NoHttp call on the io scheduler, pulls out the JSON body
 * and handles it on the main thread. The list adapter holds only the key list and reads each score
 * from the map when a row is bound.
 */
package com.talnedex.www.ncee.vip;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.ScoreSet;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.pickerview.OptionsPickerView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for the per-subject score list; the nested adapter is an inner class so its rows can read
 * the scores map and start requests through the activity.
 */
public class VipSubjectScoreActivity extends AppCompatActivity {

    private Context context=this;
    private OptionsPickerView pvOptions;
    private TextView subject,score;
    /**
     * The five subject names the picker offers; the user can only choose a subject from this list.
     */
    private ArrayList<String> subjects=new ArrayList<>(Arrays.asList("语文","数学","外语","综合","专业"));
    /**
     * Insertion order decides row order, since the adapter's key list is always rebuilt from
     * keySet; e.g. {A=90, B=80} shows A then B.
     */
    private Map<String,Integer> scores=new LinkedHashMap<>();
    /**
     * Kept in a field because the network callbacks and the row handlers call setItems on it after
     * onCreate has returned.
     */
    private SimpleItemRecyclerViewAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_subject_score);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar=getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        TextView middleText=findViewById(R.id.toolbar_middle);
        middleText.setText("各科详细分数设置");
        middleText.setVisibility(View.VISIBLE);
        subject=findViewById(R.id.subject_name);
        // Makes a new picker on each tap; its callback copies the chosen name into the subject
        // TextView, which the save button later reads.
        findViewById(R.id.subject_name_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvOptions=new OptionsPickerView(context);
                pvOptions.setTitle("选择科目");
                pvOptions.setPicker(subjects);
                pvOptions.setCyclic(false);
                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // options1 is the index of the chosen entry in the list given to
                        // setPicker, so it maps straight back to a subject name.
                        subject.setText(subjects.get(options1));
                    }
                });
                pvOptions.show();
            }
        });
        score=findViewById(R.id.subject_score);
        // Opens the ScoreSet dialog and writes the int it reports into the score TextView as text,
        // ready for saveSubjectScore to parse.
        findViewById(R.id.subject_score_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScoreSet scoreSet=ScoreSet.newInstance(100);
                scoreSet.setScoreListener(new ScoreSet.ScoreListener() {
                    @Override
                    public void getScoreListener(int s) {
                        score.setText(String.valueOf(s));
                    }
                });
                scoreSet.show(getSupportFragmentManager().beginTransaction(),"scoreSet");
            }
        });
        findViewById(R.id.subject_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be filled; if either is still empty the tap does nothing and
                // shows no message.
                if (!"".equals(subject.getText().toString()) && !"".equals(score.getText().toString())){
                    // A subject already in the map is refused on the device, so a save never
                    // overwrites an existing score; changing a score goes through the row's edit
                    // button instead.
                    if (!scores.containsKey(subject.getText().toString())){
                        saveSubjectScore();
                    }else{
                        Toast.makeText(context,"已经存在该科目!",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        RecyclerView mRecyclerView=findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Starts with the keys of the still-empty map, so the list is empty until the server
        // answers.
        adapter=new SimpleItemRecyclerViewAdapter(getKeys(scores));
        mRecyclerView.setAdapter(adapter);
        // Runs after the adapter exists because its success callback calls adapter.setItems.
        getSubjectScores();
    }

    /**
     * Only the toolbar's up arrow is handled here, and it just closes the screen; every other item
     * goes to the default handling.
     */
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
                break;
        }
        return result;
    }

    /**
     * Posts the chosen subject and score to the server and adds them to the map only when the
     * reply holds a true result.
     */
    private void saveSubjectScore() {
        // Read once on the main thread and captured, so the request and the map update use the
        // same values even if the fields change while the request runs.
        final String subjectText = subject.getText().toString(), scoreText = score.getText().toString();
        // The emitter sends one response or one error; onComplete after an error has no effect
        // because the stream has already ended.
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // The endpoint is the base URL string resource with the path appended.
                Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"expert/setSubjectScore", RequestMethod.POST);
                request.add("subject",subjectText).add("score",scoreText);
                Response<JSONObject> response=NoHttp.startRequestSync(request);
                // A failed request becomes a stream error, which the second Consumer shows as a
                // toast of its message.
                if (response.isSucceed()){
                    e.onNext(response);
                }else{
                    // tryOnError does not pass the error to the global handler if the subscriber
                    // is already gone.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Turns the NoHttp response into its parsed JSON body; this runs on the io
                        // thread, before the switch to the main thread.
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        // An "error" key wins over everything else: its int code goes to
                        // DoError.set and the map is left alone.
                        if (jsonObject.has("error")){
                            DoError.set(context,jsonObject.getInt("error"));
                        }else if (jsonObject.has("result") && jsonObject.getBoolean("result")){
                            // On success the subject and score taken when save was tapped are
                            // stored. A new key goes to the end of the LinkedHashMap, and the
                            // list is rebuilt from it.
                            scores.put(subjectText,Integer.parseInt(scoreText));
                            adapter.setItems(getKeys(scores));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Network and parse failures show the exception's own message.
                        Toast.makeText(context,throwable.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Copies the map's keys in iteration order into a new list, e.g. {A=90, B=80} gives [A, B]; an
     * empty map gives an empty list.
     */
    private List<String> getKeys( Map<String, Integer> map) {
        List<String> l = new ArrayList<String>();
        for (String m : map.keySet()) {
            l.add(m);
        }
        return l;
    }

    /**
     * Loads the whole subject-to-score map from the server and replaces the local one.
     */
    private void getSubjectScores() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // A request with no method given, unlike the POST used by the save, edit and
                // delete calls.
                Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"expert/getSubjectScore");
                Response<JSONObject> response=NoHttp.startRequestSync(request);
                if (response.isSucceed()){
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
                        if (jsonObject.has("error")){
                            DoError.set(context,jsonObject.getInt("error"));
                        }else if (jsonObject.length()>0){
                            // Gson is asked for a LinkedHashMap, so rows keep the order of the
                            // JSON keys; e.g. {"X":120,"Y":95} gives rows X then Y. The field gets
                            // a new map object, and the adapter sees it because it reads the field
                            // on every bind.
                            scores=new Gson().fromJson(jsonObject.toString(),new TypeToken<LinkedHashMap<String,Integer>>(){}.getType());
                            // An object that is empty or has only an "error" key never reaches
                            // this line, so the empty starting list stays.
                            adapter.setItems(getKeys(scores));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Toast.makeText(context,throwable.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows one row per subject key; the scores themselves stay in the activity's map and are
     * looked up by name when a row is bound.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Subject names in display order, as built by getKeys.
         */
        private List<String> mValues;

        public SimpleItemRecyclerViewAdapter(List<String> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent, as RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_vip_subject_score, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Name and score are both found by key, so the map and the key list must hold the same
            // names when rows are bound.
            holder.mSubjectDetailName.setText(mValues.get(position));
            // String.valueOf on the looked-up Integer, e.g. 88 becomes "88".
            holder.mSubjectDetailScore.setText(String.valueOf(scores.get(mValues.get(position))));
            holder.mSubjectDetailSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current score is passed to the dialog. The position is read when
                    // the button is tapped rather than captured at bind time, because rows can
                    // move after binding.
                    ScoreSet scoreSet=ScoreSet.newInstance(scores.get(mValues.get(holder.getAdapterPosition())));
                    scoreSet.setScoreListener(new ScoreSet.ScoreListener() {
                        @Override
                        public void getScoreListener(final int s) {
                            // Unboxing compare against the stored score: picking the same value,
                            // e.g. 90 again for a stored 90, sends no request at all.
                            if (s != scores.get(mValues.get(holder.getAdapterPosition()))){
                                // Captured before the request so the map key and the check after
                                // the request both use the name the row showed when the score was
                                // chosen.
                                final String subjectName = holder.mSubjectDetailName.getText().toString();
                                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                    @Override
                                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/setSubjectScore", RequestMethod.POST);
                                        // Here the subject is the row's name text when the score
                                        // was picked, and the score is the int the dialog picked.
                                        request.add("subject", subjectName).add("score", s);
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
                                            public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                                                return jsonObjectResponse.get();
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<JSONObject>() {
                                            @Override
                                            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                                                if (jsonObject.has("error")) {
                                                    DoError.set(context, jsonObject.getInt("error"));
                                                } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                                                    // `put` on a key that already exists keeps its place
                                                    // in the LinkedHashMap, so the list order does not
                                                    // change. Only this row's text is updated, with no
                                                    // adapter refresh, and only while the row still
                                                    // shows the subject that was sent.
                                                    scores.put(subjectName, s);
                                                    if (subjectName.equals(holder.mSubjectDetailName.getText().toString()))
                                                        holder.mSubjectDetailScore.setText(String.valueOf(s));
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
                    });
                    // Shows the dialog; the listener above runs only when it reports a score.
                    scoreSet.show(getSupportFragmentManager().beginTransaction(),"scoreSet");
                }
            });
            // Delete asks for confirmation first; the request starts only from the positive
            // button.
            holder.mSubjectDetailDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message puts the row's current subject name inside angle brackets.
                    AlertDialog.Builder builder=new AlertDialog.Builder(context,R.style.AlertDialogCustom);
                    builder.setTitle("删除提示");
                    builder.setMessage("是否确定删除<"+holder.mSubjectDetailName.getText().toString()+">？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same one-shot request pattern as the save, posting only the subject
                            // name to the delete endpoint.
                            Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"expert/delSubjectScore",RequestMethod.POST);
                                    // The name is read from the row's TextView while the subscribe
                                    // body runs, not captured earlier.
                                    request.add("subject",holder.mSubjectDetailName.getText().toString());
                                    Response<JSONObject> response=NoHttp.startRequestSync(request);
                                    if (response.isSucceed()){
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
                                            // An error code goes to DoError.set; the result check
                                            // below is a separate if, so it is tested on the same
                                            // reply as well.
                                            if (jsonObject.has("error")){
                                                DoError.set(context,jsonObject.getInt("error"));
                                            }if (jsonObject.has("result") && jsonObject.getBoolean("result")){
                                                // Removes the key by the name the row shows now,
                                                // then rebuilds the whole key list so the deleted
                                                // row disappears.
                                                scores.remove(holder.mSubjectDetailName.getText().toString());
                                                adapter.setItems(getKeys(scores));
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Exception {
                                            // Unlike the other requests, a failure here shows the
                                            // fixed network-error string resource rather than the
                                            // exception message.
                                            Toast.makeText(context,getString(R.string.net_error),Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            // Closes the dialog straight away; the request goes on in the
                            // background and the list only changes when it succeeds.
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }

        /**
         * Counts keys, so the list has exactly as many rows as the map had entries when setItems
         * was last called.
         */
        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Swaps in a new key list and redraws every row; callers always pass a fresh list from
         * getKeys, so the adapter never shares the map's key set.
         */
        public void setItems(List<String> items){
            mValues=items;
            notifyDataSetChanged();
        }

        /**
         * Finds the row's four views once at creation, so binding only sets text and listeners.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mSubjectDetailName;
            public final TextView mSubjectDetailScore;
            public final TextView mSubjectDetailSet;
            public final TextView mSubjectDetailDel;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mSubjectDetailName = view.findViewById(R.id.subject_detail_name);
                mSubjectDetailScore = view.findViewById(R.id.subject_detail_score);
                mSubjectDetailSet = view.findViewById(R.id.subject_detail_score_set);
                mSubjectDetailDel = view.findViewById(R.id.subject_detail_del);
            }

        }
    }
}
