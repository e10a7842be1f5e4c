/*
 * Shows one school's admission plan and the majors under it, and lets a logged-in user follow or
 * unfollow a major. onCreate parses the school from the intent extras, fills the header views and
 * attaches the adapter to an empty list. It then starts a background request for the majors and,
 * when the stored user has a phone number, a second one for the followed majors. Both replies are
 * handled on the main thread: the majors replace the adapter's list, and the followed majors
 * replace concernMajors and trigger a rebind. The adapter reads the activity fields major, user
 * and concernMajors on every bind, so changing them and notifying is how highlights and stars
 * update.
 */
package com.talnedex.www.ncee.activity;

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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.PlanMajor;
import com.talnedex.www.ncee.entity.SchoolPlan;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.user.UserLoginActivity;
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SchoolMajorActivity extends AppCompatActivity {
    /**
     * Parsed from the "school" extra in onCreate; it supplies the header text, the five query keys
     * of getSchoolPlan and the school code sent when a major is followed.
     */
    private SchoolPlan schoolPlan;
    /**
     * Starts empty so the adapter can be built before the request returns; getSchoolPlan later
     * replaces this reference and hands the new list to the adapter.
     */
    private List<PlanMajor> planMajors = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;

    /**
     * Major code from the "major" extra, or null when absent; rows whose code begins with it get
     * the chartreuse background.
     */
    private String major;
    /**
     * Read once in onCreate and used only for the burlywood highlight; the login checks re-read
     * ShareUser each time instead.
     */
    private User user;
    /**
     * Followed majors keyed by major code with the major name as value; getConcernMajors replaces
     * it as a whole, and a successful tap edits it in place.
     */
    private Map<String, String> concernMajors = new TreeMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_major);

        // Snapshot of the stored user; it is not refreshed if the user logs in from this screen.
        user = ShareUser.getUser(getApplicationContext());

        Intent intent = getIntent();

        //获取传参
        major = intent.getExtras().getString("major", null);
        // The school arrives as a JSON string and is parsed with Gson; every view below
        // dereferences schoolPlan without a null check, so the extra has to be present.
        schoolPlan = new Gson().fromJson(intent.getExtras().getString("school"), SchoolPlan.class);

        /*
         * 设置toolbar
         */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The built-in title is blanked because the centred toolbar_middle view carries the
            // school name instead.
            actionBar.setTitle("");
        }
        TextView middle = findViewById(R.id.toolbar_middle);
        // Example: a school named A with code 1001 shows as "A 【1001】".
        middle.setText(schoolPlan.getSchoolName() + " 【" + schoolPlan.getSchoolCode() + "】");
        middle.setVisibility(View.VISIBLE);

        /*
         * 设置基本信息
         */
        TextView year = findViewById(R.id.school_plan_year);
        // Numeric values go through String.valueOf because TextView.setText(int) would treat the
        // number as a string resource id.
        year.setText(String.valueOf(schoolPlan.getYear()));
        TextView type = findViewById(R.id.school_plan_type);
        type.setText(schoolPlan.getType());
        TextView batch = findViewById(R.id.school_plan_batch);
        batch.setText(schoolPlan.getBatch());
        TextView number = findViewById(R.id.school_plan_number);
        number.setText(schoolPlan.getSchoolNumber());
        TextView many = findViewById(R.id.school_plan_many);
        many.setText(String.valueOf(schoolPlan.getPlan()));
        final TextView additional = findViewById(R.id.school_plan_additional);
        additional.setText(schoolPlan.getSchoolAdditional());
        ImageView additionalDetail = findViewById(R.id.school_plan_additional_detail);
        // The detail dialog is wired only for additional text longer than two characters; for null
        // or shorter text the icon has no click action.
        if (schoolPlan.getSchoolAdditional() != null && schoolPlan.getSchoolAdditional().length()>2) {
            additionalDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog text is read from the TextView at tap time, which holds the same
                    // school additional text set above.
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("附加信息", additional.getText().toString());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
        }
        TextView actual = findViewById(R.id.school_actual_many);
        // Actual count and high and low scores are numbers, so they are converted to text like the
        // year.
        actual.setText(String.valueOf(schoolPlan.getActual()));
        TextView high = findViewById(R.id.school_score_h);
        high.setText(String.valueOf(schoolPlan.getScoreH()));
        TextView low = findViewById(R.id.school_score_l);
        low.setText(String.valueOf(schoolPlan.getScoreL()));
        TextView place = findViewById(R.id.school_place);
        place.setText(schoolPlan.getSchoolPlace());

        /*
         * 设置招生结构
         */
        RecyclerView majorContainer = findViewById(R.id.recycle_list_container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The list's size does not depend on its content here, so RecyclerView can skip
        // re-measuring it when items change.
        majorContainer.setHasFixedSize(true);
        majorContainer.setLayoutManager(layoutManager);

        // The adapter is attached now with the empty list; rows appear once getSchoolPlan
        // delivers.
        adapter = new SimpleItemRecyclerViewAdapter(planMajors);
        majorContainer.setAdapter(adapter);

        // Loads the school's majors in the background.
        getSchoolPlan();
        // A stored phone number is treated as being logged in, so the followed-majors request runs
        // only for a logged-in user; otherwise every star stays off.
        if (ShareUser.getUser(getApplicationContext()).getTel() != null) {

            getConcernMajors();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Non-static inner class, so each bind reads the activity's major, user, concernMajors and
     * schoolPlan directly.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private List<PlanMajor> mValues;

        public SimpleItemRecyclerViewAdapter(List<PlanMajor> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // Inflates one card per row; attachToRoot is false because RecyclerView attaches the
            // view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_school_major_content, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Picks the card colour by prefix match, with the requested major checked before the
         * user's major. Example: major "0802" and row code "080201" compare "0802" with
         * substring(0,4) = "0802", so the card is chartreuse. A longer major such as "080201"
         * against code "0802" is cut to the code's length, compares "080201" with "0802" and does
         * not match.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Highlight majors whose code starts with the requested major or the user's major
            if (major != null && major.equals(mValues.get(position).getMajorCode().substring(0, major.length() <= mValues.get(position).getMajorCode().length()?major.length():mValues.get(position).getMajorCode().length()))) {
                holder.mView.setCardBackgroundColor(getResources().getColor(R.color.chartreuse));
            }else if (user != null && user.getMajorCode() != null && user.getMajorCode().equals(mValues.get(position).getMajorCode().substring(0, user.getMajorCode().length()>mValues.get(position).getMajorCode().length()?mValues.get(position).getMajorCode().length():user.getMajorCode().length()))) {
                // The user's major uses the same prefix rule, but only when no requested major
                // matched; a row matching both stays chartreuse.
                holder.mView.setCardBackgroundColor(getResources().getColor(R.color.burlywood));
            }else {
                // Recycled holders keep the previous row's colour, so the non-matching case must
                // reset it explicitly.
                holder.mView.setCardBackgroundColor(Color.TRANSPARENT);
            }

            holder.mMajorName.setText(mValues.get(position).getMajorName());
            holder.mMajorCode.setText(mValues.get(position).getMajorCode());
            // The star is looked up by the code just written to the holder's TextView.
            if (concernMajors.containsKey(holder.mMajorCode.getText().toString())) {
                holder.mMajorConcern.setImageResource(android.R.drawable.btn_star_big_on);
            }else {
                holder.mMajorConcern.setImageResource(android.R.drawable.btn_star_big_off);
            }

            // A new listener replaces the previous one on each bind, so a holder never carries
            // more than one star listener.
            holder.mMajorConcern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The major and whether it is followed are taken at the tap, so a second tap
                    // or a rebound holder before the reply cannot flip another or the same major.
                    final String code = holder.mMajorCode.getText().toString();
                    final String name = holder.mMajorName.getText().toString();
                    final boolean concerned = concernMajors.containsKey(code);
                    // Without a stored phone number the tap opens the login screen and sends no
                    // request.
                    if (ShareUser.getUser(getApplicationContext()).getTel() == null) {
                        Intent intent = new Intent(SchoolMajorActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                    }else {
                        // One request is built and run on an io thread, then its result is handed
                        // to the main thread.
                        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                Request<JSONObject> request;
                                // Whether to add or delete was decided at the tap. Only an add
                                // sends the school code.
                                if (concerned) {
                                    request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/deleteConcern", RequestMethod.POST);
                                } else {
                                    request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/addConcern", RequestMethod.POST);
                                    request.add("school", schoolPlan.getSchoolCode());
                                }
                                // The major code is sent for both adding and deleting.
                                request.add("major", code);
                                // The synchronous call blocks the io thread until the server
                                // replies.
                                Response<JSONObject> response = NoHttp.startRequestSync(request);
                                if (response.isSucceed()) {
                                    e.onNext(response);
                                } else {
                                    // tryOnError, unlike onError, does not pass the error to the
                                    // global handler when the subscriber has already gone.
                                    e.tryOnError(response.getException());
                                }
                                // Completion after an error is ignored because the stream is
                                // already terminated.
                                e.onComplete();
                            }
                        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                                .map(new Function<Response<JSONObject>, JSONObject>() {
                                    @Override
                                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                        // Unwraps the parsed JSON body from the NoHttp response.
                                        return jsonObjectResponse.get();
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<JSONObject>() {
                                    @Override
                                    public void accept(JSONObject jsonObject) throws Exception {
                                        if (jsonObject.has("error")) {
                                            // A server error code is reported through DoError, but
                                            // handling continues so a "result" field is still
                                            // applied.
                                            DoError.set(SchoolMajorActivity.this, jsonObject.getInt("error"));
                                        }
                                        if (!jsonObject.has("result")) {
                                            // Without a "result" field neither the map nor the
                                            // star changes.
                                            return;
                                        }
                                        boolean result = jsonObject.getBoolean("result");
                                        // The map takes the state decided at the tap only after the
                                        // server reports success; the star shows the map for the
                                        // major the holder shows now. Both events are posted for
                                        // removals as well as additions.
                                        if (result) {
                                            if (concerned) {
                                                concernMajors.remove(code);
                                            } else {
                                                concernMajors.put(code, name);
                                            }
                                            // The star is recomputed for the code the holder shows
                                            // now, which may differ from the tapped code if the
                                            // holder was rebound.
                                            holder.mMajorConcern.setImageResource(concernMajors.containsKey(holder.mMajorCode.getText().toString())
                                                    ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
                                            RxBus.getDefault().post(new Event("addMajor", 1));
                                            RxBus.getDefault().post(new Event("addSchool", 1));
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // Any network or request failure only shows a long toast;
                                        // the map and star stay as they were.
                                        Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
            });


            holder.mMajorLanguage.setText(mValues.get(position).getLanguage());
            holder.mMajorLength.setText(String.valueOf(mValues.get(position).getLength()));
            // A tuition of -1 is shown as "待定"; any other value is printed as is, so 5000 appears
            // as "5000".
            holder.mMajorTuition.setText(-1 == mValues.get(position).getTuition() ? "待定" : String.valueOf(mValues.get(position).getTuition()));
            holder.mMajorPlanMany.setText(String.valueOf(mValues.get(position).getPlan()));
            holder.mMajorNumber.setText(mValues.get(position).getMajorNumber());
            holder.mMajorAdditional.setText(mValues.get(position).getMajorAdditional());
            // Same rule as the school's additional text: the dialog is wired only for text longer
            // than two characters. A recycled holder first drops its earlier row's listener.
            holder.mMajorAdditionalDetail.setOnClickListener(null);
            if (mValues.get(position).getMajorAdditional() != null && mValues.get(position).getMajorAdditional().length()>2) {
                holder.mMajorAdditionalDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog reads the holder's text at tap time, so it shows whatever row
                        // the holder is bound to then.
                        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("附加信息", holder.mMajorAdditional.getText().toString());
                        messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                    }
                });
            }
            // Actual count and scores are numbers and go through String.valueOf for the same
            // reason as in onCreate.
            holder.mMajorActualMany.setText(String.valueOf(mValues.get(position).getActual()));
            holder.mMajorScoreH.setText(String.valueOf(mValues.get(position).getScoreH()));
            holder.mMajorScoreL.setText(String.valueOf(mValues.get(position).getScoreL()));
        }

        @Override
        public int getItemCount() {
            // Zero until getSchoolPlan delivers, so the list starts empty.
            return mValues.size();
        }

        /**
         * Swaps the backing list reference rather than copying it, then rebinds every row.
         */
        public void setValues(List<PlanMajor> planMajors) {
            mValues = planMajors;
            this.notifyDataSetChanged();
        }

        /**
         * Caches the card's child views once per inflated card so binding does no lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final CardView mView;
            public final TextView mMajorName;
            public final TextView mMajorCode;
            public final ImageView mMajorConcern;
            public final TextView mMajorLanguage;
            public final TextView mMajorLength;
            public final TextView mMajorTuition;
            public final TextView mMajorPlanMany;
            public final TextView mMajorNumber;
            public final TextView mMajorAdditional;
            public final ImageView mMajorAdditionalDetail;
            public final TextView mMajorActualMany;
            public final TextView mMajorScoreH;
            public final TextView mMajorScoreL;

            public ViewHolder(View view) {
                super(view);
                // The cast needs the root of card_school_major_content to be a CardView, otherwise
                // creating a holder throws.
                mView = (CardView) view;
                mMajorName = view.findViewById(R.id.school_major_name);
                mMajorCode = view.findViewById(R.id.school_major_code);
                mMajorConcern = view.findViewById(R.id.school_major_concern);
                mMajorLanguage = view.findViewById(R.id.school_major_language);
                mMajorLength = view.findViewById(R.id.school_major_length);
                mMajorTuition = view.findViewById(R.id.school_major_tuition);
                mMajorPlanMany = view.findViewById(R.id.school_major_plan_many);
                mMajorNumber = view.findViewById(R.id.school_major_number);
                mMajorAdditional = view.findViewById(R.id.school_major_additional);
                mMajorAdditionalDetail = view.findViewById(R.id.school_major_additional_detail);
                mMajorActualMany = view.findViewById(R.id.school_major_actual_many);
                mMajorScoreH = view.findViewById(R.id.school_major_score_h);
                mMajorScoreL = view.findViewById(R.id.school_major_score_l);

            }
        }
    }
    /**
     * Fetches the school's major plans and, when the reply has a "result" field, replaces the
     * adapter's list.
     */
    private void getSchoolPlan() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception{
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getMajorPlans");
                // School code, school number, year, type and batch together identify which plan's
                // majors are returned.
                request.add("school_code", schoolPlan.getSchoolCode())
                        .add("school_number", schoolPlan.getSchoolNumber())
                        .add("year", schoolPlan.getYear())
                        .add("type", schoolPlan.getType())
                        .add("batch", schoolPlan.getBatch());
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                }
                else {
                    // A failed request ends in the error consumer below, which shows a short
                    // toast.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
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
                            // "result" is read as a JSON string and parsed with Gson into
                            // PlanMajor objects; without that field the list stays as it was.
                            planMajors = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<PlanMajor>>(){}.getType());
                            adapter.setValues(planMajors);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Short toast here, long toast for a failed follow tap.
                        Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * Fetches the user's followed majors and replaces concernMajors with them so the stars can be
     * redrawn.
     */
    private void getConcernMajors() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getConcern");
                // Asks only for followed majors, not followed schools.
                request.add("type", "major");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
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
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            // A server error code is reported through DoError before the reply is
                            // still parsed below.
                            DoError.set(SchoolMajorActivity.this, jsonObject.getInt("error"));
                        }
                        // Every top-level key of the reply becomes a map entry, so the server is
                        // expected to return major codes mapped to names at the top level; a parse
                        // failure ends in the empty error consumer.
                        concernMajors = new Gson().fromJson(jsonObject.toString(), new TypeToken<TreeMap<String, String>>(){}.getType());
                        // Rebinds all rows so each star reflects the new map.
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }
}
