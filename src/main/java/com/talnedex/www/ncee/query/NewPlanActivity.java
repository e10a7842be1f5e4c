/*
 * Builds a search screen for enrollment plans, where the type and batch options come from the
 * server and are required, and feature, location, school property and major are optional filters.
 * The filters open only for users with a stored phone number, and all of them except feature also
 * need a VIP level of at least 1. At start-up four independent requests fill the option groups
 * with radio buttons. The province list is fetched on first use and shown in a picker, and the
 * major is picked in MajorListActivity, started with the type "newPlanMajor", the same key this
 * activity listens to on RxBus. Search sends the checked texts to getNewPlans and passes a
 * non-empty reply as JSON to ScoreSchoolListActivity; every network call runs synchronously on the
 * io scheduler and delivers its result on the main thread.
 */
package com.talnedex.www.ncee.query;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.ScoreSchoolListActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RadioGroup;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.util.pickerview.OptionsPickerView;
import com.talnedex.www.ncee.util.pickerview.listener.OnDismissListener;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NewPlanActivity extends AppCompatActivity {
    /**
     * Code of the picked major, written only by the RxBus handler; the search request and the
     * result intent read it, but only when a major button other than "不限" is checked.
     */
    private TextView majorCode;
    /**
     * Type and batch are filled by getTypes and getNewBatches and must both be checked before a
     * search. The other four are optional filters that stay hidden until their "选择" toggle opens
     * them, and closing a toggle clears the group so a hidden filter is not sent.
     */
    private RadioGroup typeRadioGroup,batchRadioGroup, featureRadioGroup, placeRadioGroup, propertyRadioGroup, majorRadioGroup;
    /**
     * Buttons whose labels double as state: placeProvince reads "指定省份" and majorName reads "选择专业"
     * while nothing is picked. The two checked-change listeners and the close toggles compare
     * against or restore exactly these strings, so the placeholders must match everywhere.
     */
    private RadioButton placeProvince,majorName;
    /**
     * Bus subscription for the lifetime of this activity, disposed in onDestroy.
     */
    private Disposable d1;
    /**
     * Index 0 is the "指定省份" placeholder, so a size of 1 means the province list has not been
     * fetched yet. provinceListener appends the server list once and then reuses it, so the
     * picker's index 0 always maps back to the placeholder.
     */
    private ArrayList<String> provinces=new ArrayList<String>(){{
        add("指定省份");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_plan);

        // The ActionBar title is set to empty and the visible title goes into the toolbar's middle
        // TextView instead.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        TextView middleText=findViewById(R.id.toolbar_middle);
        middleText.setText("最新招生计划查询");
        middleText.setVisibility(View.VISIBLE);
        typeRadioGroup=findViewById(R.id.new_plan_type);
        batchRadioGroup=findViewById(R.id.new_plan_batch);
        TextView featureChoice=findViewById(R.id.new_school_feature_choice);
        // The same gate-then-toggle pattern is used by all four filter headers: a failed check
        // hands a code to DoError, otherwise the group flips between VISIBLE and GONE and the
        // header text between "关闭" and "选择".
        featureChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feature filtering needs only a stored phone number; a null tel passes code 1 to
                // DoError and leaves the group unchanged.
                if (null == ShareUser.getUser(getApplicationContext()).getTel())
                    DoError.set(NewPlanActivity.this, 1);
                else {
                    if (featureRadioGroup.getVisibility() == View.GONE) {
                        featureRadioGroup.setVisibility(View.VISIBLE);
                        ((TextView) v).setText("关闭");
                    } else {
                        // Clearing before hiding means a closed feature filter reports no checked
                        // text, so the search skips the feature parameter.
                        featureRadioGroup.clearCheck();
                        featureRadioGroup.setVisibility(View.GONE);
                        ((TextView) v).setText("选择");
                    }
                }
            }
        });
        // The click listeners read featureRadioGroup when clicked, not when created, so assigning
        // it after the listener is set still works.
        featureRadioGroup=findViewById(R.id.new_school_feature);
        TextView placeChoice=findViewById(R.id.new_school_place_choice);
        placeChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Place filtering is gated twice: no phone number gives code 1, and a VIP level
                // below 1 gives code 2.
                if (null == ShareUser.getUser(getApplicationContext()).getTel())
                    DoError.set(NewPlanActivity.this, 1);
                else if(ShareUser.getUser(getApplicationContext()).getVipLevel()<1)
                    DoError.set(NewPlanActivity.this, 2);
                else {
                    if (placeRadioGroup.getVisibility() == View.GONE) {
                        placeRadioGroup.setVisibility(View.VISIBLE);
                        ((TextView) v).setText("关闭");
                    } else {
                        // Closing resets both the check and the province label, so reopening
                        // starts from the placeholder and provinceListener sees "指定省份" again.
                        placeRadioGroup.setVisibility(View.GONE);
                        placeRadioGroup.clearCheck();
                        placeProvince.setText("指定省份");
                        ((TextView) v).setText("选择");
                    }
                }
            }
        });
        placeRadioGroup=findViewById(R.id.new_school_place);
        // provinceListener opens the province picker when the province button is checked and
        // restores the placeholder label for any other choice.
        placeRadioGroup.setOnCheckedChangeListener(provinceListener);
        placeProvince=findViewById(R.id.new_school_province);
        TextView propertyChoice=findViewById(R.id.new_school_property_choice);
        propertyChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same two-step gate as the place filter: code 1 without a phone number, code 2
                // below VIP level 1.
                if (null == ShareUser.getUser(getApplicationContext()).getTel())
                    DoError.set(NewPlanActivity.this, 1);
                else if(ShareUser.getUser(getApplicationContext()).getVipLevel()<1)
                    DoError.set(NewPlanActivity.this, 2);
                else {
                    if (propertyRadioGroup.getVisibility() == View.GONE) {
                        propertyRadioGroup.setVisibility(View.VISIBLE);
                        ((TextView) v).setText("关闭");
                    } else {
                        // Clearing on close keeps a hidden property choice out of the search
                        // request.
                        propertyRadioGroup.setVisibility(View.GONE);
                        propertyRadioGroup.clearCheck();
                        ((TextView) v).setText("选择");
                    }
                }
            }
        });
        propertyRadioGroup=findViewById(R.id.new_school_property);
        TextView majorChoice=findViewById(R.id.new_school_major_choice);
        majorChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Major filtering uses the same phone-number and VIP gate as the place and
                // property filters.
                if (null == ShareUser.getUser(getApplicationContext()).getTel())
                    DoError.set(NewPlanActivity.this, 1);
                else if(ShareUser.getUser(getApplicationContext()).getVipLevel()<1)
                    DoError.set(NewPlanActivity.this, 2);
                else {
                    if (majorRadioGroup.getVisibility() == View.GONE) {
                        majorRadioGroup.setVisibility(View.VISIBLE);
                        ((TextView) v).setText("关闭");
                    } else {
                        // Resetting the label to "选择专业" matters because majorListener opens the
                        // major list only while the label shows this placeholder.
                        majorRadioGroup.setVisibility(View.GONE);
                        majorRadioGroup.clearCheck();
                        majorName.setText("选择专业");
                        ((TextView) v).setText("选择");
                    }
                }
            }
        });
        majorRadioGroup=findViewById(R.id.new_school_major);
        // majorListener starts the major list when the name button is checked and resets the label
        // when any other button is chosen.
        majorRadioGroup.setOnCheckedChangeListener(majorListener);
        majorName=findViewById(R.id.new_school_major_name);
        majorCode=findViewById(R.id.new_school_major_code);
        Button doSearch=findViewById(R.id.new_plan_search);
        // Search builds the request from whatever the groups show at the moment the request is
        // built on the io thread, then routes the reply to the school list, to DoError or to a
        // toast.
        doSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both required groups must report checked text; otherwise no request is made and
                // a toast is shown instead.
                if(typeRadioGroup.getCheckedRadioButtonText()!=null&&batchRadioGroup.getCheckedRadioButtonText()!=null)
                {
                    // The emitter performs one blocking NoHttp call. On success it emits the
                    // response once; on failure it signals the response's exception, and the
                    // following onComplete is ignored because the stream has already terminated.
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            // The base address comes from the string resource R.string.url, with
                            // the endpoint name appended.
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"getNewPlans");
                            request.add("type", typeRadioGroup.getCheckedRadioButtonText());
                            request.add("batch", batchRadioGroup.getCheckedRadioButtonText());
                            // A missing or "不限" feature means no restriction, so the parameter is
                            // left out rather than sent empty.
                            if (featureRadioGroup.getCheckedRadioButtonText()!=null&&!"不限".equals(featureRadioGroup.getCheckedRadioButtonText())){
                                request.add("feature", featureRadioGroup.getCheckedRadioButtonText());
                            }
                            // The place choice is mapped to a province value. "省内" sends the
                            // user's stored province, and "省外" sends it prefixed with "非"; any
                            // other text is the name picked in the province dialog. For example,
                            // with a stored province P, choosing 省外 sends province=非P.
                            if (placeRadioGroup.getCheckedRadioButtonText()!=null&&!"不限".equals(placeRadioGroup.getCheckedRadioButtonText())){
                                if("省内".equals(placeRadioGroup.getCheckedRadioButtonText())){
                                    request.add("province", ShareUser.getUser(getApplicationContext()).getProvince());

                                }else if("省外".equals(placeRadioGroup.getCheckedRadioButtonText())){
                                    request.add("province", "非"+ShareUser.getUser(getApplicationContext()).getProvince());
                                }
                                else{
                                    request.add("province", placeRadioGroup.getCheckedRadioButtonText());
                                }
                            }
                            if (propertyRadioGroup.getCheckedRadioButtonText()!=null&&!"不限".equals(propertyRadioGroup.getCheckedRadioButtonText())){
                                request.add("property", propertyRadioGroup.getCheckedRadioButtonText());
                            }
                            // The major filter is tested by checked id rather than by text: -1
                            // means nothing is checked, and the code sent comes from majorCode,
                            // not from the button label.
                            if (-1!=majorRadioGroup.getCheckedRadioButtonId()&&!"不限".equals(majorRadioGroup.getCheckedRadioButtonText())) {
                                request.add("major", majorCode.getText().toString());
                            }
                            // startRequestSync blocks, which is acceptable only because
                            // subscribeOn places this work on the io scheduler.
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (response.isSucceed()) {
                                e.onNext(response);
                            } else {
                                // tryOnError delivers the exception only while the subscriber is
                                // still listening; after a cancel the error is dropped instead of
                                // going to the RxJava global error handler.
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
                        @Override
                        public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                            // Unwraps the parsed JSON body, so the main-thread consumer works with
                            // the body alone.
                            return jsonObjectResponse.get();
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(JSONObject jsonObject) throws Exception {
                            // A reply with an "error" key is not a result; its integer code goes
                            // straight to DoError and nothing else happens.
                            if(jsonObject.has("error")){
                                DoError.set(NewPlanActivity.this, jsonObject.getInt("error"));
                            }else {

                                // The whole reply object is read as a map from integer keys to
                                // names. The TreeMap orders the entries by ascending key, so the
                                // next screen receives them sorted, e.g. keys "12","3" become 3
                                // then 12.
                                Map<Integer,String> schools = new Gson().fromJson(jsonObject.toString(), new TypeToken<TreeMap<Integer,String>>() {
                                }.getType());
                                // An empty map means no school matched; only a non-empty one opens
                                // the list screen.
                                if (schools.size()>0){
                                    Intent intent=new Intent(NewPlanActivity.this,ScoreSchoolListActivity.class);
                                    // The map travels as a JSON string, and the type and batch are
                                    // re-read from the groups so the list screen knows the same
                                    // query.
                                    intent.putExtra("schools",new Gson().toJson(schools));
                                    intent.putExtra("title","学校列表");
                                    intent.putExtra("type",typeRadioGroup.getCheckedRadioButtonText());
                                    intent.putExtra("batch",batchRadioGroup.getCheckedRadioButtonText());
                                    // The major code goes with the list under the same condition
                                    // as in the request.
                                    if(-1!=majorRadioGroup.getCheckedRadioButtonId()&&!"不限".equals(majorRadioGroup.getCheckedRadioButtonText())) {
                                        intent.putExtra("major", majorCode.getText().toString());
                                    }
                                    startActivity(intent);
                                }else {
                                    Toast.makeText(NewPlanActivity.this, "没有查找到学校！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Any network or parsing failure in the chain ends here with the
                            // generic network-error toast.
                            Toast.makeText(NewPlanActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    // Reached when type or batch is missing; no request is made.
                    Toast.makeText(NewPlanActivity.this, "没有选择类型和批次！", Toast.LENGTH_SHORT).show();

                }
            }
        });
        // The four loaders are independent and may finish in any order; each fills only its own
        // group, and a failure shows a toast and leaves that group empty.
        getTypes();
        getNewBatches();
        getFeatures();
        getProperty();

        // Listens on the same "newPlanMajor" key that majorListener passes to MajorListActivity as
        // its type, and stays subscribed until onDestroy.
        d1 = RxBus.getDefault().toObservable("newPlanMajor",Event.class).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object object) throws Exception {
                // The payload is cast to a list in which index 0 is the major code and index 1 the
                // display name; a list shorter than two entries would throw here.
                List<String> major=(ArrayList<String>)object;
                majorName.setText(major.get(1));
                majorCode.setText(major.get(0));
                // Checking the button fires majorListener, which now finds a label other than
                // "选择专业" and returns at once, so the list is not opened again.
                majorRadioGroup.check(R.id.new_school_major_name);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing ends the bus subscription so the handler cannot touch this activity's views
        // after it is destroyed.
        d1.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; other items fall through to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The province choice is a two-stage selection: checking the province button opens a picker,
     * and the picked name is written both to the button label and to the group's checked text.
     */
    RadioGroup.OnCheckedChangeListener provinceListener =new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId==R.id.new_school_province) {
                // Only the first use fetches from getProvinces; later uses skip the request and
                // show the cached list.
                if(1==provinces.size()) {
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getProvinces");
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (response.isSucceed()) {
                                e.onNext(response);
                            } else {
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();

                        }
                    }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(
                            new Function<Response<JSONObject>, JSONObject>() {
                                @Override
                                public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                    return jsonObjectResponse.get();
                                }
                            }
                    ).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(JSONObject jsonObject) throws Exception {
                            if(jsonObject.has("result")) {
                                // The "result" field holds a JSON array string of province names.
                                ArrayList<String> fetchedProvinces = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<String>>() {
                                }.getType());
                                // The user's own province is dropped because the "省内" option
                                // already covers it.
                                fetchedProvinces.remove(ShareUser.getUser(getApplicationContext()).getProvince());
                                // Appending after the placeholder keeps index 0 as "指定省份", so
                                // picker positions line up with provinces.get(options1).
                                provinces.addAll(fetchedProvinces);
                                OptionsPickerView pvOptions = new OptionsPickerView<String>(NewPlanActivity.this);
                                pvOptions.setTitle("选择省份");
                                pvOptions.setPicker(provinces);//一级选择器
                                pvOptions.setCyclic(false);
                                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                    @Override
                                    public void onOptionsSelect(int options1, int options2, int options3) {
                                        // Picking index 0 writes the placeholder back, and the
                                        // dismiss handler then treats it as no choice.
                                        placeProvince.setText(provinces.get(options1));
                                        placeRadioGroup.setCheckedText(provinces.get(options1));
                                    }
                                });
                                // Closing the picker without a real province clears the group, so
                                // the search sends no province filter.
                                pvOptions.setOnDismissListener(new OnDismissListener() {
                                    @Override
                                    public void onDismiss(Object o) {
                                        if ("指定省份".equals(placeProvince.getText()))
                                            placeRadioGroup.clearCheck();
                                    }
                                });
//弹出选择器

                                pvOptions.show();
                            }else {
                                // A reply without "result" undoes the check; provinces keeps size
                                // 1, so the next check tries the fetch again.
                                placeProvince.setText("指定省份");
                                placeRadioGroup.clearCheck();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            // Network failures are handled the same way, by resetting the label
                            // and check so a later check retries.
                            placeProvince.setText("指定省份");
                            placeRadioGroup.clearCheck();
                        }
                    });
                }
                else{
                    // Same picker setup as after the first fetch, now over the cached list.
                    OptionsPickerView pvOptions = new OptionsPickerView<String>(NewPlanActivity.this);
                    pvOptions.setTitle("选择省份");
                    pvOptions.setPicker(provinces);//一级选择器
                    pvOptions.setCyclic(false);
                    pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int options2, int options3) {
                            placeProvince.setText(provinces.get(options1));
                            placeRadioGroup.setCheckedText(provinces.get(options1));

                        }
                    });
                    pvOptions.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(Object o) {
                            if ("指定省份".equals(placeProvince.getText()))
                                placeRadioGroup.clearCheck();
                        }
                    });
//弹出选择器

                    pvOptions.show();
                }
            }else {
                // Choosing 不限, 省内 or 省外 discards any earlier province pick by restoring the
                // placeholder label.
                placeProvince.setText("指定省份");
            }
        }
    };
    /**
     * Uses the label of majorName, not a separate flag, to tell a user's tap from the check made
     * by the RxBus handler.
     */
    RadioGroup.OnCheckedChangeListener majorListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId==R.id.new_school_major_name){
                // A major already named is the check the RxBus event makes; it keeps the pick
                // rather than opening the list again.
                if(!"选择专业".equals(majorName.getText().toString()))
                    return;
                // Opens the major list, passing "newPlanMajor" as its type.
                Intent intent=new Intent(NewPlanActivity.this, MajorListActivity.class);
                intent.putExtra("title","选择专业");
                intent.putExtra("type","newPlanMajor");
                startActivity(intent);
                // startActivity returns before any major is chosen, so the label still reads
                // "选择专业" here and the check is undone. The later bus event sets the name and
                // checks the button again.
                if("选择专业".equals(majorName.getText()))
                    majorRadioGroup.clearCheck();
            }else{
                // Choosing any other major button drops the earlier pick, and the restored
                // placeholder allows the next tap to open the list again.
                if(!"选择专业".equals(majorName.getText().toString()))
                    majorName.setText("选择专业");
            }

        }
    };


    /**
     * getTypes fetches the type options and lays them out in rows of two inside typeRadioGroup.
     */
    private void getTypes(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getTypes");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(
                new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) throws Exception {
                if(jsonObject.has("result")) {
                    List<String> types = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                    }.getType());
                    // Steps by two, one LinearLayout per row; for example, 5 types give rows
                    // [0,1], [2,3] and [4], where the last row's second button is skipped by the
                    // bound check.
                    for (int i=0;i<types.size();i+=2){
                        LinearLayout l = new LinearLayout(typeRadioGroup.getContext());
                        l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        RadioButton r = new RadioButton(NewPlanActivity.this);
                        // Each button id equals its list index, so ids run 0 to size-1 within this
                        // group.
                        r.setId(i);
                        r.setText(types.get(i));
                        r.setPadding(5, 5, 5, 5);
                        r.setTextColor(Color.DKGRAY);
                        r.setButtonDrawable(R.drawable.radio_select);
                        r.setLayoutParams(new RadioGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        l.addView(r);
                        if (i+1<types.size()) {
                            RadioButton r1 = new RadioButton(NewPlanActivity.this);
                            r1.setTextColor(Color.DKGRAY);
                            r1.setButtonDrawable(R.drawable.radio_select);
                            r1.setPadding(5, 5, 5, 5);
                            r1.setLayoutParams(new RadioGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            r1.setText(types.get(i+1));
                            r1.setId(i+ 1);
                            l.addView(r1);
                        }
                        typeRadioGroup.addView(l);
                    }
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Toast.makeText(NewPlanActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * getNewBatches builds the batch options exactly like getTypes, two per row with ids equal to
     * list indexes.
     */
    private void getNewBatches(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getNewBatches");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(
                new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) throws Exception {
                if(jsonObject.has("result")) {
                    List<String> batches = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                    }.getType());
                    // For example, 3 batches give rows [0,1] and [2].
                    for (int i=0;i<batches.size();i+=2){
                        LinearLayout l = new LinearLayout(batchRadioGroup.getContext());
                        l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        RadioButton r = new RadioButton(NewPlanActivity.this);
                        r.setText(batches.get(i));
                        r.setId(i);
                        r.setPadding(5, 5, 5, 5);
                        r.setTextColor(Color.DKGRAY);
                        r.setButtonDrawable(R.drawable.radio_select);
                        r.setLayoutParams(new RadioGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        l.addView(r);
                        if (i+1<batches.size()) {
                            RadioButton r1 = new RadioButton(NewPlanActivity.this);
                            r1.setTextColor(Color.DKGRAY);
                            r1.setButtonDrawable(R.drawable.radio_select);
                            r1.setPadding(5, 5, 5, 5);
                            r1.setLayoutParams(new RadioGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            r1.setText(batches.get(i+1));
                            r1.setId(i+ 1);
                            l.addView(r1);
                        }
                        batchRadioGroup.addView(l);
                    }
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Toast.makeText(NewPlanActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * getFeatures builds the feature options two per row, with an extra "不限" button added to the
     * first row only.
     */
    private void getFeatures(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getFeatures");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();

            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(
                new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) throws Exception {

                if(jsonObject.has("result")) {
                    List<String> features = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                    }.getType());
                    for (int i=0;i<features.size();i+=2){
                        LinearLayout l = new LinearLayout(featureRadioGroup.getContext());
                        l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // The "不限" button is placed before the first feature, so the first row
                        // holds up to three buttons, e.g. features [a,b,c] give rows [不限,a,b] and
                        // [c].
                        if (i==0) {
                            RadioButton r = new RadioButton(NewPlanActivity.this);
                            r.setText("不限");
                            // "不限" takes the id features.size(), one past the last feature index;
                            // the search tests this filter by its text "不限", not by the id.
                            r.setId(features.size());
                            r.setPadding(5, 5, 5, 5);
                            r.setTextColor(Color.DKGRAY);
                            r.setButtonDrawable(R.drawable.radio_select);
                            r.setLayoutParams(new RadioGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            l.addView(r);
                        }
                        RadioButton r = new RadioButton(NewPlanActivity.this);
                        r.setText(features.get(i));
                        r.setId(i);
                        r.setPadding(5, 5, 5, 5);
                        r.setTextColor(Color.DKGRAY);
                        r.setButtonDrawable(R.drawable.radio_select);
                        r.setLayoutParams(new RadioGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        l.addView(r);
                        if (i+1<features.size()) {
                            RadioButton r1 = new RadioButton(NewPlanActivity.this);
                            r1.setTextColor(Color.DKGRAY);
                            r1.setButtonDrawable(R.drawable.radio_select);
                            r1.setPadding(5, 5, 5, 5);
                            r1.setLayoutParams(new RadioGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            r1.setText(features.get(i+1));
                            r1.setId(i+ 1);
                            l.addView(r1);
                        }
                        featureRadioGroup.addView(l);
                    }
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Toast.makeText(NewPlanActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * getProperty builds the school-property options four per row, with "不限" in the first place.
     */
    private void getProperty(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getProperties");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();

            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(
                new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) throws Exception {
                if(jsonObject.has("result")) {
                    // "不限" is prepended locally, so it takes index 0 and id 0 and the server
                    // values shift up by one.
                    List<String> properties = new ArrayList<String>(){{
                        add("不限");
                    }};
                    List<String> result = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                    }.getType());
                    properties.addAll(result);
                    // Steps by four: for example, 6 server values plus "不限" make 7 entries in rows
                    // [0..3] and [4..6].
                    for (int i=0;i<properties.size();i+=4){
                        LinearLayout l = new LinearLayout(propertyRadioGroup.getContext());
                        l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        RadioButton r = new RadioButton(NewPlanActivity.this);
                        // Null entries from the server are shown as "未知", so the search would send
                        // "未知" as the property if one is chosen.
                        r.setText(properties.get(i)==null?"未知":properties.get(i));
                        r.setId(i);
                        r.setPadding(5, 5, 5, 5);
                        r.setTextColor(Color.DKGRAY);
                        r.setButtonDrawable(R.drawable.radio_select);
                        r.setLayoutParams(new RadioGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        l.addView(r);
                        if (i+1<properties.size()) {
                            RadioButton r1 = new RadioButton(NewPlanActivity.this);
                            r1.setTextColor(Color.DKGRAY);
                            r1.setButtonDrawable(R.drawable.radio_select);
                            r1.setPadding(5, 5, 5, 5);
                            r1.setLayoutParams(new RadioGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            r1.setText(properties.get(i+1)==null?"未知":properties.get(i+1));
                            r1.setId(i+ 1);
                            l.addView(r1);
                        }
                        if (i+2<properties.size()) {
                            RadioButton r1 = new RadioButton(NewPlanActivity.this);
                            r1.setTextColor(Color.DKGRAY);
                            r1.setButtonDrawable(R.drawable.radio_select);
                            r1.setPadding(5, 5, 5, 5);
                            r1.setLayoutParams(new RadioGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            r1.setText(properties.get(i+2)==null?"未知":properties.get(i+2));
                            r1.setId(i + 2);
                            l.addView(r1);
                        }
                        if (i+3<properties.size()) {
                            RadioButton r1 = new RadioButton(NewPlanActivity.this);
                            r1.setTextColor(Color.DKGRAY);
                            r1.setButtonDrawable(R.drawable.radio_select);
                            r1.setPadding(5, 5, 5, 5);
                            r1.setLayoutParams(new RadioGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            r1.setText(properties.get(i+3)==null?"未知":properties.get(i+3));
                            r1.setId(i + 3);
                            l.addView(r1);
                        }
                        // Each finished row is added to the group only after all of its buttons
                        // are in place.
                        propertyRadioGroup.addView(l);
                    }
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Toast.makeText(NewPlanActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }



}
