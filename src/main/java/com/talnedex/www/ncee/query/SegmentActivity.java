/*
 * Shows a score-to-rank table for the chosen reference year and subject type, and turns the user's
 * score into a rank within that table. The table and the year labels come from the server through
 * RxJava chains. Each chain runs a blocking NoHttp request on an IO thread and updates views on
 * the main thread. The adapter holds the loaded rows plus a running total of people per row, and
 * the rank button reads both. When the plan year and the reference year match, the entered score
 * is ranked directly; otherwise the server first converts the score and the returned score is
 * ranked instead. Year labels are built as a number plus one suffix character, and that character
 * is cut off again before a year is sent to the server.
 */
package com.talnedex.www.ncee.query;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.ScoreSet;
import com.talnedex.www.ncee.entity.Segment;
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The adapter's list is where the loaded table lives; the rank button and both result consumers
 * read it from there rather than keeping their own copy.
 */
public class SegmentActivity extends AppCompatActivity {

    /**
     * Cleared whenever a selection or the score changes, so a rank computed from earlier inputs
     * does not stay on screen.
     */
    private TextView textViewResult;
    private RecyclerView recyclerView;
    private RadioGroup radioGroupPlanYear,radioGroupYear,radioGroupType;
    private RadioButton radioButtonPlanYear1,radioButtonPlanYear2,radioButtonPlanYear3,
        radioButtonYear1,radioButtonYear2,radioButtonYear3;
    private EditText editTextScore;
    /**
     * Created empty here, so the button's size check sees zero rows until the first getSegment
     * response fills it.
     */
    private SimpleItemRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_segment);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Left empty because the offset listener below sets the visible title on the
            // collapsing toolbar instead.
            actionBar.setTitle("");
        }

        AppBarLayout appBarLayout = findViewById(R.id.query_segment_app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            private CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.query_segment_toolbar_layout);

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when fully expanded and grows negative while collapsing, so
                // its absolute value reaching the total scroll range means fully collapsed, and
                // only then is the title shown.
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    collapsingToolbarLayout.setTitle("一分一段换算");
                } else {
                    collapsingToolbarLayout.setTitle("");
                }
            }
        });
        //结果
        textViewResult = findViewById(R.id.query_segment_result);

        //显示一分一段表
        recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new SimpleItemRecyclerViewAdapter(new ArrayList<Segment>());
        recyclerView.setAdapter(adapter);

        //拟报年份
        radioGroupPlanYear = findViewById(R.id.query_segment_plan_year);
        radioButtonPlanYear1 = findViewById(R.id.query_segment_plan_year_1);
        radioButtonPlanYear2 = findViewById(R.id.query_segment_plan_year_2);
        radioButtonPlanYear3 = findViewById(R.id.query_segment_plan_year_3);
        // The plan year does not decide which table is shown, so a change here only clears the
        // result; it matters only when the button is pressed.
        radioGroupPlanYear.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                textViewResult.setText("");
            }
        });

        //参考年份
        radioGroupYear = findViewById(R.id.query_segment_year);
        radioButtonYear1 = findViewById(R.id.query_segment_year_1);
        radioButtonYear2 = findViewById(R.id.query_segment_year_2);
        radioButtonYear3 = findViewById(R.id.query_segment_year_3);
        //科目分类
        radioGroupType = findViewById(R.id.query_segment_type);
        //事件监听
        radioGroupYear.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                textViewResult.setText("");

                // Both groups need a checked button here. The label text, including its suffix
                // character, is passed on unchanged, and getSegment trims it.
                String year = ((RadioButton)findViewById(radioGroupYear.getCheckedRadioButtonId())).getText().toString();
                String type = ((RadioButton)findViewById(radioGroupType.getCheckedRadioButtonId())).getText().toString();
                getSegment(year, type);
            }
        });
        radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                textViewResult.setText("");

                String year = ((RadioButton)findViewById(radioGroupYear.getCheckedRadioButtonId())).getText().toString();
                String type = ((RadioButton)findViewById(radioGroupType.getCheckedRadioButtonId())).getText().toString();
                getSegment(year, type);
            }
        });
        //页面加载时获取数据
        String year = ((RadioButton)findViewById(radioGroupYear.getCheckedRadioButtonId())).getText().toString();
        String type = ((RadioButton)findViewById(radioGroupType.getCheckedRadioButtonId())).getText().toString();
        // First load uses the layout's default checks; getSegmentYear may relabel the buttons
        // afterwards and reload if the checked year's text changes.
        getSegment(year, type);

        //成绩输入，点击弹出分数设置对话框
        editTextScore = findViewById(R.id.query_segment_score);
        // Prefilled with the score stored for the user via ShareUser.
        editTextScore.setText(String.valueOf(ShareUser.getUser(getApplicationContext()).getScore()));
        editTextScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreText = editTextScore.getText().toString();
                // An empty field opens the dialog with 0. The chosen score returns through
                // scoreListener, not through this handler.
                ScoreSet scoreSet = ScoreSet.newInstance("".equals(scoreText) ? 0 : Integer.parseInt(scoreText));
                scoreSet.setScoreListener(scoreListener);
                scoreSet.show(getSupportFragmentManager().beginTransaction(), "scoreSet");
            }
        });

        Button button = findViewById(R.id.query_segment_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while the score is empty or no table is loaded; the non-empty check
                // also keeps get(0) below from running on an empty list.
                if(!"".equals(editTextScore.getText().toString()) && adapter.getRecyclerData().size()>0){
                    // Copied because setRecyclerData clears and refills the same mTotal list in
                    // place, which could change it under the pending server call. segments needs
                    // no copy, since setRecyclerData swaps in a new list and leaves this one as
                    // captured.
                    final List<Integer> total = new ArrayList<>(adapter.getRecyclerTotalData());
                    final List<Segment> segments = adapter.getRecyclerData();

                    final String year = ((RadioButton)findViewById(radioGroupYear.getCheckedRadioButtonId())).getText().toString();
                    // Compares the full label texts; both groups are given the same labels, so
                    // equal text means the same year.
                    String planYear = ((RadioButton)findViewById(radioGroupPlanYear.getCheckedRadioButtonId())).getText().toString();
                    if(year.equals(planYear)) {
                        //result
                        final int score = Integer.parseInt(editTextScore.getText().toString());
                        String prefix = "换算后成绩为【" + score + "】分,";
                        String result = prefix;
                        // Rows are expected in falling score order, since the adapter marks the
                        // first row "and above" and the last "and below". Example: rows 700/5,
                        // 699/3, 698/4 give totals 5, 8, 12. A score of 705 ranks within the first
                        // 5, and 698 ranks after 12.
                        if(score >= segments.get(0).getScore()){
                            result = result + "排在前<"+ total.get(0) +">位。";
                        }else if(score <= segments.get(segments.size()-1).getScore()){
                            result = result + "排在<"+ total.get(total.size()-1) +">位之后。";
                        }else{
                            int index = 1;
                            // Skips the first and last rows, which the two branches above already
                            // cover. With the rows above, a score of 699 matches at i = 1 and
                            // gives rank 8, with 3 people on the same score.
                            for (int i = index; i < total.size()-1; i++) {
                                if(score == segments.get(i).getScore()){
                                    result = result + "排在<"+ total.get(i) +">位，同等分数的有<"+ segments.get(i).getMany() +">人。";
                                }
                            }
                            // no exact match: rank right after the higher neighbouring segment
                            if(prefix.equals(result)) {
                                for (int i = index; i < total.size(); i++) {
                                    // Finds the two neighbouring rows the score falls between.
                                    // Example: rows 700/5, 697/3, 690/4 give totals 5, 8, 12. A
                                    // score of 695 matches at i = 2, giving rank 8 + 1 = 9.
                                    if (score < segments.get(i - 1).getScore() && score > segments.get(i).getScore()) {
                                        result = result + "排在第<" + (total.get(i - 1) + 1) + ">位。";
                                    }
                                }
                            }
                        }
                        textViewResult.setText(result);
                    }
                    else{
                        //RxJava
                        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>(){
                            @Override
                            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                // The selections are read again when the request is built, rather
                                // than reused from the click handler.
                                String type = ((RadioButton) findViewById(radioGroupType.getCheckedRadioButtonId())).getText().toString();
                                String planYear = ((RadioButton) findViewById(radioGroupPlanYear.getCheckedRadioButtonId())).getText().toString();
                                String referYear = ((RadioButton) findViewById(radioGroupYear.getCheckedRadioButtonId())).getText().toString();

                                // The endpoint name is appended to the base URL taken from the
                                // string resources.
                                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getCorrectScore");
                                // Both years drop the last character of their label, which is the
                                // suffix added when relabelling; the score is sent as the text
                                // typed in the field.
                                request.add("type", type)
                                        .add("score", editTextScore.getText().toString())
                                        .add("planYear", planYear.substring(0, planYear.length() - 1))
                                        .add("referYear", referYear.substring(0, referYear.length() - 1));
                                // Blocking call; it runs on the IO scheduler chosen by subscribeOn
                                // below.
                                Response<JSONObject> result = NoHttp.startRequestSync(request);
                                if(result.isSucceed()){
                                    e.onNext(result);
                                }else{
                                    // tryOnError hands the failure to the error consumer unless
                                    // the subscription is already cancelled; the onComplete that
                                    // follows is ignored once the stream has ended with an error.
                                    e.tryOnError(result.getException());
                                }
                                e.onComplete();
                            }
                        }, BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io())
                        .map(new Function<Response<JSONObject>, JSONObject>() {
                            @Override
                            public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                                // Unwraps the parsed JSON body of a successful response.
                                return jsonObjectResponse.get();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {
                            @Override
                            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                                //result
                                final int score = jsonObject.getInt("result");
                                // The converted score comes from the "result" key; if getInt
                                // throws inside this consumer, RxJava routes the exception to the
                                // error consumer below.
                                String prefix = "换算后成绩为【" + score + "】分,";
                                String result = prefix;
                                // Same branches and worked cases as the same-year path, using the
                                // total and segments captured at click time.
                                if(score >= segments.get(0).getScore()){
                                    result = result + "排在前<"+ total.get(0) +">位。";
                                }else if(score <= segments.get(segments.size()-1).getScore()){
                                    result = result + "排在<"+ total.get(total.size()-1) +">位之后。";
                                }else{
                                    int index = 1;
                                    for (int i = index; i < total.size()-1; i++) {
                                        if(score == segments.get(i).getScore()){
                                            result = result + "排在<"+ total.get(i) +">位，同等分数的有<"+ segments.get(i).getMany() +">人。";
                                        }
                                    }
                                    // no exact match: rank right after the higher neighbouring segment
                                    if(prefix.equals(result)) {
                                        for (int i = index; i < total.size(); i++) {
                                            if (score < segments.get(i - 1).getScore() && score > segments.get(i).getScore()) {
                                                result = result + "排在第<" + (total.get(i - 1) + 1) + ">位。";
                                            }
                                        }
                                    }
                                }
                                textViewResult.setText(result);
                            }
                        }, new Consumer<Throwable>(){
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // Shows the exception's own message, whether it failed during the
                                // request or during parsing.
                                Toast.makeText(SegmentActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });

        //拟报年份各种默认选项
        getSegmentYear();
    }

    //listener
    ScoreSet.ScoreListener scoreListener = new ScoreSet.ScoreListener() {
        @Override
        public void getScoreListener(int score) {
            // A score of 0 leaves the field empty, and the button's empty check then skips
            // ranking.
            if(score == 0){
                editTextScore.setText("");
            }else {
                editTextScore.setText(String.valueOf(score));
            }
            textViewResult.setText("");
        }
    };

    /**
     * Keeps the table rows together with their running totals, and is the only holder of the
     * loaded table, which the activity reads back through the getters.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private List<Segment> mValues;
        /**
         * mTotal.get(i) is the sum of getMany() over rows 0 through i, so with rows in falling
         * score order it counts everyone at or above row i's score.
         */
        private List<Integer> mTotal = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mSegmentScore,mSegmentNumber,mSegmentTotal;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mSegmentScore = view.findViewById(R.id.segment_score);
                mSegmentNumber = view.findViewById(R.id.segment_number);
                mSegmentTotal = view.findViewById(R.id.segment_total);
            }
        }

        public SimpleItemRecyclerViewAdapter(List<Segment> items) {
            mValues = items;
            // Same running-sum loop as setRecyclerData; many values of 5, 3 and 4 give totals 5, 8
            // and 12.
            for (int i = 0; i < mValues.size(); i++) {
                if(i == 0){
                    mTotal.add(mValues.get(i).getMany());
                }else{
                    int many = mValues.get(i).getMany();
                    mTotal.add(mTotal.get(i-1) + many);
                }
            }
        }

        @Override
        public SimpleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_segment_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SimpleItemRecyclerViewAdapter.ViewHolder holder, int position) {
            String score = "分";
            // A table with a single row gets both suffixes.
            if(position == 0){
                score = score + "及以上";
            }
            if(position==mValues.size()-1){
                score = score + "及以下";
            }
            holder.mSegmentScore.setText(String.valueOf(mValues.get(position).getScore()) + score);
            holder.mSegmentNumber.setText(String.valueOf(mValues.get(position).getMany()) + "人");
            holder.mSegmentTotal.setText("共" + String.valueOf(mTotal.get(position)) + "人");
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public void setRecyclerData(List<Segment> items){
            mValues = items;
            // Cleared in place rather than replaced, so callers holding the list from
            // getRecyclerTotalData see the change, which is why the click handler copies it.
            mTotal.clear();

            for (int i = 0; i < mValues.size(); i++) {
                if(i == 0){
                    mTotal.add(mValues.get(i).getMany());
                }else{
                    int many = mValues.get(i).getMany();
                    mTotal.add(mTotal.get(i-1) + many);
                }
            }

            // Full refresh, because the whole list has been replaced.
            notifyDataSetChanged();
        }

        public List<Integer> getRecyclerTotalData(){
            // Returns the adapter's own list, which is cleared and refilled on each
            // setRecyclerData.
            return mTotal;
        }

        public List<Segment> getRecyclerData(){
            return mValues;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 根据选定年份和分科获取一分一段表
     */
    private void getSegment(final String year,final String type){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSegments");
                // The year loses the last character of its label before being sent, and the type
                // label is sent unchanged.
                request.add("year", year.substring(0, year.length() - 1)).add("type", type);
                Response<JSONObject> result = NoHttp.startRequestSync(request);
                // On success, the response travels on to the map step below; on failure, it goes
                // to the error consumer.
                if (result.isSucceed()) {
                    e.onNext(result);
                } else {
                    e.tryOnError(result.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>(){
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>(){
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // A reply without "result" leaves the table that was shown before.
                        if (jsonObject.has("result")) {
                            // "result" holds a JSON array; Gson turns it into Segment objects,
                            // which replace the adapter's rows and totals.
                            List<Segment> segments = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<Segment>>(){}.getType());
                            adapter.setRecyclerData(segments);
                        }
                    }
                }, new Consumer<Throwable>(){
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Shows a fixed network-error message rather than the exception text.
                        Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 获取拟报考年份RadioButton标题
     */
    private void getSegmentYear(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // Sends no parameters, so the server alone decides which years are offered.
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSegmentYear");
                Response<JSONObject> result = NoHttp.startRequestSync(request);
                if(result.isSucceed()){
                    e.onNext(result);
                }else{
                    e.tryOnError(result.getException());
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
                if(jsonObject.has("result")) {
                    // Parsed as a list of plain year numbers; each is given the suffix character
                    // when set as a label.
                    List<Integer> years = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<Integer>>(){}.getType());
                    // Labels are only replaced when exactly three years arrive, one per button in
                    // each group. Otherwise the layout's default labels stay. setText does not
                    // change the checked button, so no listener fires; the table is reloaded here
                    // when the checked reference year now shows another year.
                    if(years.size()==3) {
                        String year = ((RadioButton)findViewById(radioGroupYear.getCheckedRadioButtonId())).getText().toString();
                        radioButtonPlanYear1.setText(String.valueOf(years.get(0)) + "年");
                        radioButtonPlanYear2.setText(String.valueOf(years.get(1)) + "年");
                        radioButtonPlanYear3.setText(String.valueOf(years.get(2)) + "年");

                        radioButtonYear1.setText(String.valueOf(years.get(0)) + "年");
                        radioButtonYear2.setText(String.valueOf(years.get(1)) + "年");
                        radioButtonYear3.setText(String.valueOf(years.get(2)) + "年");

                        // Relabelling keeps the same checked button id, so only its text can
                        // differ from the year read before.
                        String newYear = ((RadioButton)findViewById(radioGroupYear.getCheckedRadioButtonId())).getText().toString();
                        if(!year.equals(newYear)) {
                            getSegment(newYear, ((RadioButton)findViewById(radioGroupType.getCheckedRadioButtonId())).getText().toString());
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                // Any failure here, in the request or in parsing, just shows its message; the
                // buttons keep their layout labels.
                Toast.makeText(SegmentActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
