/*
 * Shows the majors of one school's plan and lets the user pick one to place into a simulated
 * application slot. onCreate decodes the intent extras (paper, batch, sort, major index,
 * followed-major map and plan list). It fills the school header from the first entry that gives a
 * non-empty school name and sums the plan counts of all entries for the total. It then hands the
 * list to the nested adapter. Each card is highlighted when isConcern matches its major code, and
 * its set icon posts the choice to the server on an IO thread; on a true result the choice is
 * broadcast over RxBus and the activity closes.
 */
package com.talnedex.www.ncee.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.PlanMajor;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class UserSimulatePlanSetActivity extends AppCompatActivity {
    private TextView schoolName, schoolBatch, schoolNumber, schoolMany, schoolAdditional;
    /**
     * Replaced in onCreate by the map decoded from the "concern_major" extra; only its keys are
     * read, by isConcern, as code prefixes.
     */
    private Map<String, String> concernMajors = new TreeMap<>();
    /**
     * Copied from the extras and sent unchanged in every set request; majorSort is also the first
     * item of the posted event.
     */
    private int majorSort;
    private String paper, batch, schoolSort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_simulate_plan_set);
        Intent intent = getIntent();
        // The launching intent must carry extras, since every value below is read from them
        // without a null check.
        paper = intent.getExtras().getString("paper");
        //初始化批次
        batch = intent.getExtras().getString("batch");
        //初始化学校排序方式
        schoolSort = intent.getExtras().getString("sort");
        //初始化专业组索引
        majorSort = intent.getExtras().getInt("major_order");
        // The TypeToken keeps the generic type through erasure, so Gson builds a TreeMap of String
        // to String rather than a raw map.
        concernMajors = new Gson().fromJson(intent.getExtras().getString("concern_major"), new TypeToken<TreeMap<String, String>>() {
        }.getType());
        // The decoded list is passed by reference to the adapter and is also walked below for the
        // header and total.
        List<PlanMajor> planMajors = new Gson().fromJson(intent.getExtras().getString("plans"), new TypeToken<ArrayList<PlanMajor>>() {
        }.getType());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 标题栏显示返回按钮
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("设置专业");
        middleText.setVisibility(View.VISIBLE);

        schoolName = findViewById(R.id.user_simulate_plan_school_name);
        schoolBatch = findViewById(R.id.user_simulate_plan_school_batch);
        schoolNumber = findViewById(R.id.user_simulate_plan_school_number);
        schoolMany = findViewById(R.id.user_simulate_plan_school_many);
        schoolAdditional = findViewById(R.id.user_simulate_plan_school_additional);
        schoolAdditional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text of six characters or fewer does nothing on tap; longer text is shown whole
                // in a message dialog.
                if (((TextView) v).getText().length() > 6) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(
                            "附加信息", ((TextView) v).getText().toString());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            }
        });

        // Sum of the plan counts over all entries, e.g. entries with plans 3, 5 and 2 give 10,
        // which the header shows.
        int many = 0;
        for (PlanMajor planMajor : planMajors) {
            // The name view starts empty, so the header fields are set only once, by the first
            // entry that gives a non-empty school name.
            if ("".equals(schoolName.getText().toString())) {
                schoolName.setText(planMajor.getSchoolName());
                schoolBatch.setText(planMajor.getBatch());
                schoolNumber.setText(planMajor.getSchoolNumber());
                schoolAdditional.setText(planMajor.getSchoolAdditional());
            }
            many += planMajor.getPlan();
        }

        schoolMany.setText(String.valueOf(many));
        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The list is built once here and never changes size afterwards, which fixed size relies
        // on.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        SimpleItemRecyclerViewAdapter adapter = new SimpleItemRecyclerViewAdapter(planMajors);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toolbar's up arrow closes the screen; any other item goes to the default handling.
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

    /**
     * 获取专业是否在关注列表中
     */
    private boolean isConcern(String majorCode) {
        boolean isHave = false;
        for (String key : concernMajors.keySet()) {
            // Matches when majorCode is a prefix of the key or equals it: code "0801" and key
            // "080101" give substring(0, 4) = "0801", a match. The length cap keeps substring in
            // range, so code "080101" against key "0801" compares with "0801" and fails.
            if (majorCode.equals(key.substring(0, majorCode.length() > key.length() ? key.length() : majorCode.length()))) {
                isHave = true;
                break;
            }
        }
        return isHave;
    }

    /**
     * Binds each PlanMajor in the shared list to a card and starts the set request when that
     * card's set icon is tapped.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private List<PlanMajor> mValues;

        public SimpleItemRecyclerViewAdapter(List<PlanMajor> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_user_simulate_plan_set, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Both branches set the color because holders are recycled; without the reset a card
            // reused for another major would stay green.
            if (isConcern(mValues.get(position).getMajorCode())) {
                holder.mView.setCardBackgroundColor(Color.GREEN);
            } else {
                holder.mView.setCardBackgroundColor(Color.TRANSPARENT);
            }

            // Each text field falls back to empty text when the entry at this position is null.
            holder.mSimulateMajorName.setText(mValues.get(position) == null ? "" : mValues.get(position).getMajorName());
            holder.mSimulateMajorPlan.setText(mValues.get(position) == null ? "" : String.valueOf(mValues.get(position).getPlan()));
            holder.mSimulateMajorNumber.setText(mValues.get(position) == null ? "" : mValues.get(position).getMajorNumber());
            holder.mSimulateMajorAdditional.setText(mValues.get(position) == null ? "" : mValues.get(position).getMajorAdditional());
            holder.mSimulateMajorLanguage.setText(mValues.get(position) == null ? "" : mValues.get(position).getLanguage());
            holder.mSimulateMajorLength.setText(mValues.get(position) == null ? "" : String.valueOf(mValues.get(position).getLength()));

            if (null == mValues.get(position)) {
                holder.mSimulateMajorTuition.setText("");
            } else {
                // Tuition is shown as its number when positive (5000 shows "5000"), as "免费" when
                // zero and as "待定" when negative (-1 shows "待定").
                if (mValues.get(position).getTuition() > 0) {
                    holder.mSimulateMajorTuition.setText(String.valueOf(mValues.get(position).getTuition()));
                } else if (mValues.get(position).getTuition() == 0) {
                    holder.mSimulateMajorTuition.setText("免费");
                } else if (mValues.get(position).getTuition() < 0) {
                    holder.mSimulateMajorTuition.setText("待定");
                }
            }

            // Only notes longer than eight characters get a tap handler that shows the full text.
            // The else branch clears the handler so a recycled holder does not open another row's
            // note.
            if (mValues.get(position).getMajorAdditional() != null && mValues.get(position).getMajorAdditional().length() > 8) {
                holder.mSimulateMajorAdditionalShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(
                                "附加信息", mValues.get(position).getMajorAdditional());
                        messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                    }
                });
            } else {
                holder.mSimulateMajorAdditionalShow.setOnClickListener(null);
            }

            holder.mSimulateMajorDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.mSimulateMajorSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request body carries the four values from the extras plus the id of the
                    // tapped plan. NoHttp.startRequestSync blocks, which is why the work is
                    // subscribed on the IO scheduler.
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                    getString(R.string.url) + "user/simulateSetPlan", RequestMethod.POST);
                            request.add("paper", paper).add("batch", batch).add("school_sort", schoolSort)
                                    .add("major_sort", majorSort).add("plan_id", mValues.get(position).getId());
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            // Success emits the whole response; otherwise the request's exception
                            // ends the stream as an error. The later onComplete has no effect once
                            // the stream has ended in an error.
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
                                    // Unwraps the parsed JSON body from the NoHttp response before
                                    // it is switched to the main thread.
                                    return jsonObjectResponse.get();
                                }
                            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(@NonNull JSONObject jsonObject) throws Exception {
                            // An "error" key wins over "result" and is handed to DoError with its
                            // integer code.
                            if (jsonObject.has("error")) {
                                DoError.set(UserSimulatePlanSetActivity.this, jsonObject.getInt("error"));
                            } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                                // The event list is [major index, total plan text, chosen
                                // PlanMajor], so subscribers must read it in that order. The
                                // anonymous subclass fills it in an instance initializer and keeps
                                // a reference to the enclosing adapter.
                                RxBus.getDefault().post(new Event("simulateSetPlan", new ArrayList<Object>() {
                                    {
                                        add(majorSort);
                                        // This is the view's CharSequence as shown in the header,
                                        // not an int.
                                        add(schoolMany.getText());
                                        add(mValues.get(position));
                                    }
                                }));
                                finish();
                            } else {
                                // A reply with neither an error nor a true result, including
                                // result false, shows a failure toast and keeps the screen open.
                                Toast.makeText(UserSimulatePlanSetActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) {
                            // Any failure, including the request exception passed on in subscribe,
                            // is shown as a network error.
                            Toast.makeText(UserSimulatePlanSetActivity.this,
                                    getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            // One card per list entry, null entries included.
            return mValues.size();
        }

        /**
         * Holds a card's child views, looked up once per created holder. The root is cast to
         * CardView, so the card layout's root must be a CardView.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final CardView mView;
            public final LinearLayout mSimulateMajorDetail;
            public final ImageView mSimulateMajorSet;
            public final TextView mSimulateMajorName;
            public final TextView mSimulateMajorPlan;
            public final TextView mSimulateMajorNumber;
            public final TextView mSimulateMajorAdditional;
            public final ImageView mSimulateMajorAdditionalShow;
            public final TextView mSimulateMajorLanguage;
            public final TextView mSimulateMajorLength;
            public final TextView mSimulateMajorTuition;

            public ViewHolder(View view) {
                super(view);
                mView = (CardView) view;
                mSimulateMajorSet = view.findViewById(R.id.user_simulate_plan_set);
                mSimulateMajorDetail = view.findViewById(R.id.user_simulate_plan_detail);
                mSimulateMajorName = view.findViewById(R.id.user_simulate_plan_name);
                mSimulateMajorPlan = view.findViewById(R.id.user_simulate_plan_many);
                mSimulateMajorNumber = view.findViewById(R.id.user_simulate_plan_number);
                mSimulateMajorAdditional = view.findViewById(R.id.user_simulate_plan_additional);
                mSimulateMajorAdditionalShow = view.findViewById(R.id.user_simulate_plan_additional_show);
                mSimulateMajorLanguage = view.findViewById(R.id.user_simulate_plan_language);
                mSimulateMajorLength = view.findViewById(R.id.user_simulate_plan_length);
                mSimulateMajorTuition = view.findViewById(R.id.user_simulate_plan_tuition);
            }

        }
    }

}
