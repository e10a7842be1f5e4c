/*
 * Shows a list of schools passed in as a JSON map of school code to name, lets the user filter it
 * with a server search, follow or unfollow schools, and open a school's plans. onCreate reads the
 * filter extras and the school map, wires the search panel controls, loads the followed set when a
 * phone number is stored, and installs the RecyclerView adapter. A bus subscription keeps the
 * followed set in step with changes posted elsewhere. Each network call follows one pattern: a
 * blocking NoHttp request runs inside Flowable.create on the io scheduler, map unwraps the body,
 * and the reply is handled on the main thread. The adapter rows, the bus listener and the star
 * taps all read and write the shared concernSchools map, and the restore menu swaps the adapter
 * back to the original map held in schools.
 */
package com.talnedex.www.ncee.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.util.pickerview.OptionsPickerView;
import com.talnedex.www.ncee.util.pickerview.listener.OnDismissListener;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Only a single onCreate call builds the UI, so every field below is set there or by its
 * listeners; adapter is assigned near the end of onCreate and is read by callbacks that run later.
 */
public class ScoreSchoolListActivity extends AppCompatActivity {

    /**
     * The full, unfiltered list. onCreate replaces this empty map with the one parsed from the
     * "schools" extra, and the restore menu item hands this same instance back to the adapter.
     */
    Map<Integer, String> schools = new LinkedHashMap<>();
    private LinearLayout menuLlSearch;
    private RadioButton scoreSchoolSearchFeature, scoreSchoolSearchIn, scoreSchoolSearchOut;
    private CheckBox scoreSchoolSearchDetail;
    /**
     * Tracks whether the search panel is shown, so the search and restore menu items each act only
     * when the panel is in the opposite state.
     */
    private boolean isSearch = false;
    /**
     * Filters copied from the launching intent; kind is also the "type" sent with a search, and
     * the others go with a row's plan request only when non-null.
     */
    private String year, type, kind, batch, major;
    /**
     * The placeholder is always entry 0, so a size of 1 means the province list has not been
     * fetched yet; fetched names are appended after it, and picking index 0 leaves the placeholder
     * text in place, which the dismiss listener treats as no choice.
     */
    private ArrayList<String> provinces = new ArrayList<String>() {
        {
            add("指定省份");
        }
    }, features = new ArrayList<>();
    /**
     * Codes of schools the user follows, mapped to their names; the star on each row reflects
     * membership here. getConcernSchools replaces the whole map, while the bus listener and star
     * taps add or remove single entries.
     */
    private Map<Integer, String> concernSchools = new TreeMap<>();
    /**
     * Subscription to the "concern" bus events, kept so onDestroy can dispose it.
     */
    private Disposable d1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_school_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        Intent intent = getIntent();
        // The extras bundle is read without a null check, so the launching intent is expected to
        // carry one; each filter falls back to null when its key is absent.
        year = intent.getExtras().getString("year", null);
        type = intent.getExtras().getString("type", null);
        kind = intent.getExtras().getString("kind", null);
        batch = intent.getExtras().getString("batch", null);
        major = intent.getExtras().getString("major", null);
        // Gson turns the JSON object's string keys into Integer keys, so a payload such as
        // {"3":"A","1":"B"} gives the codes 3 and 1 in that order, because the LinkedHashMap keeps
        // the JSON order and the rows follow it.
        schools = new Gson().fromJson(intent.getExtras().getString("schools"),
                new TypeToken<LinkedHashMap<Integer, String>>() {
                }.getType());
        // The toolbar title from the "title" extra is shown only when at least one school came in;
        // otherwise the middle text keeps its layout visibility.
        if (schools.size() > 0) {
            TextView middleText = findViewById(R.id.toolbar_middle);
            middleText.setText(intent.getExtras().getString("title"));
            middleText.setVisibility(View.VISIBLE);
        }

        menuLlSearch = findViewById(R.id.score_school_ll_search);

        scoreSchoolSearchFeature = findViewById(R.id.score_school_search_feature);
        // A click listener rather than a check listener, so tapping the feature button again while
        // it is already checked reopens the picker to change the choice.
        scoreSchoolSearchFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a feature clears a province choice. The user must have a stored phone
                // number and a VIP level of at least 1; on failure the button is unchecked again
                // and DoError is called with 1 or 2.
                if (scoreSchoolSearchFeature.isChecked()) {
                    scoreSchoolSearchDetail.setChecked(false);
                    if (null == ShareUser.getUser(ScoreSchoolListActivity.this).getTel()) {
                        scoreSchoolSearchFeature.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 1);
                    } else if (ShareUser.getUser(ScoreSchoolListActivity.this).getVipLevel() < 1) {
                        scoreSchoolSearchFeature.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 2);
                    } else {
                        // The feature list is fetched once and cached in features; if the reply
                        // has no "result", features stays empty and the next tap fetches again.
                        if (features.size() == 0) {
                            Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                            getString(R.string.url) + "getFeatures");
                                    Response<JSONObject> response = NoHttp.startRequestSync(request);
                                    if (response.isSucceed()) {
                                        e.onNext(response);
                                    } else {
                                        // tryOnError routes the NoHttp exception to the error
                                        // consumer when the subscriber is still active; the
                                        // following onComplete has no effect after an error.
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
                                                // The picker's button label becomes the chosen
                                                // feature; until then it keeps the default label,
                                                // which the search button treats as no feature.
                                                features = new Gson().fromJson(jsonObject.getString("result"),
                                                        new TypeToken<List<String>>() {
                                                        }.getType());
                                                OptionsPickerView pvOptions = new OptionsPickerView<>(ScoreSchoolListActivity.this);
                                                pvOptions.setTitle("选择学校特色");
                                                pvOptions.setPicker(features);
                                                pvOptions.setCyclic(false);
                                                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                                    @Override
                                                    public void onOptionsSelect(int options1, int option2, int options3) {
                                                        // options1 is the index into features of the picked
                                                        // entry; the two other wheel indexes are unused
                                                        // because setPicker gets a single list.
                                                        scoreSchoolSearchFeature.setText(features.get(options1));
                                                    }
                                                });
                                                pvOptions.show();
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {

                                        }
                                    });
                        } else {
                            OptionsPickerView pvOptions = new OptionsPickerView<>(ScoreSchoolListActivity.this);
                            pvOptions.setTitle("选择学校特色");
                            pvOptions.setPicker(features);
                            pvOptions.setCyclic(false);
                            pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                @Override
                                public void onOptionsSelect(int options1, int option2, int options3) {
                                    scoreSchoolSearchFeature.setText(features.get(options1));
                                }
                            });
                            pvOptions.show();
                        }
                    }
                }
            }
        });
        scoreSchoolSearchIn = findViewById(R.id.score_school_search_in);
        // Checking the in-province option drops both the province choice and any chosen feature.
        // Resetting the feature label makes the feature test in the search button fail, even if
        // the feature button still reports checked.
        scoreSchoolSearchIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    scoreSchoolSearchDetail.setChecked(false);
                    scoreSchoolSearchFeature.setText("学校特色");
                    // Same gate as the feature button: no stored phone number reports 1 and a VIP
                    // level below 1 reports 2, and the option is unchecked again in both cases.
                    if (null == ShareUser.getUser(ScoreSchoolListActivity.this).getTel()) {
                        scoreSchoolSearchIn.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 1);
                    } else if (ShareUser.getUser(ScoreSchoolListActivity.this).getVipLevel() < 1) {
                        scoreSchoolSearchIn.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 2);
                    }
                }
            }
        });
        scoreSchoolSearchOut = findViewById(R.id.score_school_search_out);
        // Unlike the in-province option, this one leaves the province checkbox alone, because that
        // checkbox refines the out-of-province search and itself checks this option.
        scoreSchoolSearchOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    scoreSchoolSearchFeature.setText("学校特色");
                    if (null == ShareUser.getUser(ScoreSchoolListActivity.this).getTel()) {
                        scoreSchoolSearchOut.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 1);
                    } else if (ShareUser.getUser(ScoreSchoolListActivity.this).getVipLevel() < 1) {
                        scoreSchoolSearchOut.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 2);
                    }
                }
            }
        });
        scoreSchoolSearchDetail = findViewById(R.id.score_school_search_detail);
        // Unchecking this box, including the setChecked(false) calls made inside this listener,
        // runs the else branch and resets the label to the placeholder.
        scoreSchoolSearchDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (null == ShareUser.getUser(ScoreSchoolListActivity.this).getTel()) {
                        scoreSchoolSearchDetail.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 1);
                    } else if (ShareUser.getUser(ScoreSchoolListActivity.this).getVipLevel() < 1) {
                        scoreSchoolSearchDetail.setChecked(false);
                        DoError.set(ScoreSchoolListActivity.this, 2);
                    } else {
                        // A specific province only makes sense with the out-of-province option, so
                        // it is checked here; that fires its own listener, which resets the
                        // feature label and runs the same login and VIP gate again.
                        scoreSchoolSearchOut.setChecked(true);
                        // Size 1 means only the placeholder is present, so the provinces are
                        // fetched once; later checks reuse the cached list.
                        if (1 == provinces.size()) {
                            Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                            getString(R.string.url) + "getProvinces");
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
                                            if (jsonObject.has("result")) {
                                                ArrayList<String> strings = new Gson().fromJson(jsonObject.getString("result"),
                                                        new TypeToken<List<String>>() {
                                                        }.getType());
                                                // The province stored on the user is taken out of
                                                // the fetched list before it is appended after the
                                                // placeholder, so it is not offered as a choice.
                                                strings.remove(ShareUser.getUser(getApplicationContext()).getProvince());
                                                provinces.addAll(strings);
                                                OptionsPickerView pvOptions = new OptionsPickerView<>(ScoreSchoolListActivity.this);
                                                pvOptions.setTitle("选择省份");
                                                pvOptions.setPicker(provinces);
                                                pvOptions.setCyclic(false);
                                                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                                    @Override
                                                    public void onOptionsSelect(int options1, int option2, int options3) {
                                                        scoreSchoolSearchDetail.setText(provinces.get(options1));
                                                    }
                                                });
                                                // If the picker closes while the label still shows
                                                // the placeholder, either because nothing was picked
                                                // or because entry 0 was picked, the box is
                                                // unchecked, which resets the label again.
                                                pvOptions.setOnDismissListener(new OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(Object o) {
                                                        if ("指定省份".equals(scoreSchoolSearchDetail.getText())) {
                                                            scoreSchoolSearchDetail.setChecked(false);
                                                        }
                                                    }
                                                });
                                                pvOptions.show();
                                            } else {
                                                // A reply without "result" leaves provinces holding
                                                // only the placeholder, so the next check fetches
                                                // again; the box is unchecked and its label reset.
                                                scoreSchoolSearchDetail.setText("指定省份");
                                                scoreSchoolSearchDetail.setChecked(false);
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            // On a failed request the box is turned back off and
                                            // provinces is left at the placeholder, so the next
                                            // check tries the fetch again.
                                            scoreSchoolSearchDetail.setText("指定省份");
                                            scoreSchoolSearchDetail.setChecked(false);
                                        }
                                    });
                        } else {
                            OptionsPickerView pvOptions = new OptionsPickerView<>(ScoreSchoolListActivity.this);
                            pvOptions.setTitle("选择省份");
                            pvOptions.setPicker(provinces);
                            pvOptions.setCyclic(false);
                            pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                @Override
                                public void onOptionsSelect(int options1, int option2, int options3) {
                                    scoreSchoolSearchDetail.setText(provinces.get(options1));
                                }
                            });
                            pvOptions.setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(Object o) {
                                    if ("指定省份".equals(scoreSchoolSearchDetail.getText())) {
                                        scoreSchoolSearchDetail.setChecked(false);
                                    }
                                }
                            });
                            pvOptions.show();
                        }
                    }
                } else {
                    // This branch also runs when the listener unchecks the box itself, so every
                    // failed or cancelled province choice ends with the placeholder label.
                    scoreSchoolSearchDetail.setText("指定省份");
                }
            }
        });
        Button scoreSchoolSearchButton = findViewById(R.id.score_school_search_button);
        scoreSchoolSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search runs only if at least one filter is set: a feature that was actually
                // picked, the in-province option, or the out-of-province option. Otherwise the tap
                // does nothing.
                if (!(scoreSchoolSearchFeature.isChecked() && !"学校特色".equals(scoreSchoolSearchFeature.getText().toString()))
                        && !scoreSchoolSearchIn.isChecked() && !scoreSchoolSearchOut.isChecked()) {
                    return;
                }
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "user/getSearchScoreSchool");
                        // The search is typed by kind; the menu that opens this panel is only
                        // created when kind is non-null.
                        request.add("type", kind);
                        if (scoreSchoolSearchFeature.isChecked() && !"学校特色".equals(scoreSchoolSearchFeature.getText().toString())) {
                            request.add("feature", scoreSchoolSearchFeature.getText().toString());
                        }
                        if (scoreSchoolSearchIn.isChecked()) {
                            // In-province sends province "1". Out-of-province sends the chosen
                            // province name when the box is checked, otherwise "0"; if both
                            // options were checked, both values are added under the same key.
                            request.add("province", "1");
                        }
                        if (scoreSchoolSearchOut.isChecked()) {
                            // The province box's label holds the picked name at this point,
                            // because the picker only leaves it checked when the label is not the
                            // placeholder.
                            request.add("province", scoreSchoolSearchDetail.isChecked() ? scoreSchoolSearchDetail.getText().toString() : "0");
                        }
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
                                // An "error" field is passed to DoError, and the reply is still
                                // parsed as a code-to-name map afterwards.
                                if (jsonObject.has("error")) {
                                    DoError.set(ScoreSchoolListActivity.this, jsonObject.getInt("error"));
                                }
                                // The whole reply object is read as the result map, so its
                                // top-level keys are the school codes, in reply order.
                                Map<Integer, String> result = new Gson().fromJson(jsonObject.toString(),
                                        new TypeToken<LinkedHashMap<Integer, String>>() {
                                        }.getType());
                                // The adapter now shows the search result instead of schools; the
                                // schools map itself is not changed, so restore can bring it back.
                                adapter.setValues(result);
                                // An empty result still replaces the list, leaving it blank, and a
                                // toast asks the user to change the filters.
                                if (result.size() == 0) {
                                    Toast.makeText(ScoreSchoolListActivity.this,
                                            "没查询到相关学校,请更改查询条件!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
            }
        });

        // 获取用户关注的大学
        if (ShareUser.getUser(getApplicationContext()).getTel() != null) {
            // Loaded only when a phone number is stored; without one, concernSchools stays empty
            // and every star shows as off.
            getConcernSchools();
        }

        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The adapter is built over the schools map itself, so the first list on screen is the one
        // from the intent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new SimpleItemRecyclerViewAdapter(schools);
        recyclerView.setAdapter(adapter);

        // Bus events on the "concern" channel carry a list: element 0 is a flag, element 1 a
        // school code and element 2 a name. For [0, 7] code 7 is removed; for [1, 7, "A"] code 7
        // is added with name "A". Each value goes through String.valueOf, so numbers and strings
        // both parse.
        d1 = RxBus.getDefault().toObservable("concern", Event.class).subscribe(new Consumer() {
            @Override
            public void accept(@NonNull Object o) throws Exception {
                List concern = (ArrayList) o;
                if (Integer.parseInt(String.valueOf(concern.get(0))) == 0) {
                    concernSchools.remove(Integer.parseInt(String.valueOf(concern.get(1))));
                } else {
                    concernSchools.put(Integer.parseInt(String.valueOf(concern.get(1))), String.valueOf(concern.get(2)));
                }
                // Redrawing every row refreshes the stars from concernSchools.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the bus subscription so events posted after the activity is gone no longer reach
        // its listener and adapter.
        d1.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without kind the search and restore items are never shown, since a search cannot be
        // typed without it.
        if (kind != null) {
            getMenuInflater().inflate(R.menu.school_list_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.school_list_search:
                if (!isSearch) {
                    menuLlSearch.setVisibility(View.VISIBLE);
                    isSearch = true;
                }
                break;
            case R.id.school_list_restore:
                if (isSearch) {
                    menuLlSearch.setVisibility(View.GONE);
                    isSearch = false;
                    // This is an identity test. A search gives the adapter a new map, so when it
                    // holds anything other than the original schools instance, that instance is
                    // handed back and the list is redrawn.
                    if (schools != adapter.getValues()) {
                        adapter.setValues(schools);
                    }
                }
                break;
            case android.R.id.home:
                // The toolbar's up arrow simply closes this screen.
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Replaces concernSchools with the server's followed set, then redraws every row so the stars
     * match. An "error" field is passed to DoError before parsing, and the reply's top-level keys
     * are read as school codes.
     */
    private void getConcernSchools() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                        getString(R.string.url) + "user/getConcernSchool");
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
                            DoError.set(ScoreSchoolListActivity.this, jsonObject.getInt("error"));
                        }
                        // A TreeMap keeps the followed codes in ascending order; only key lookups
                        // are made on it here.
                        concernSchools = new Gson().fromJson(jsonObject.toString(),
                                new TypeToken<TreeMap<Integer, String>>() {
                                }.getType());
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    private SimpleItemRecyclerViewAdapter adapter;

    /**
     * Shows one card per entry of mValues. Row order is the map's iteration order, so the
     * position-to-code mapping is fixed by whichever map setValues last received.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Held by reference, not copied, so getValues returns the very map passed in; the restore
         * menu's identity test depends on this.
         */
        private Map<Integer, String> mValues;

        public SimpleItemRecyclerViewAdapter(Map<Integer, String> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_school_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // The code at a position is found by copying the keys to a list in iteration order;
            // with keys [5, 2, 9], position 1 gives code 2, and the next line reads that code's
            // name.
            holder.mSchoolCode.setText(String.valueOf(new ArrayList(mValues.keySet()).get(position)));
            holder.mSchoolName.setText(mValues.get(new ArrayList<Integer>(mValues.keySet()).get(position)));
            // The launcher icon stands in until the downloaded picture arrives, so a recycled row
            // never shows the previous school's picture.
            holder.mSchoolPic.setImageResource(R.mipmap.ic_launcher);
            // The picture is tagged with the code it is loaded for, so a late reply for a row that
            // was rebound since does not land on it.
            final String picCode = holder.mSchoolCode.getText().toString();
            holder.mSchoolPic.setTag(picCode);
            // The code text is parsed back to an Integer because concernSchools is keyed by
            // Integer and the text came from String.valueOf of such a key.
            if (concernSchools.containsKey(Integer.parseInt(holder.mSchoolCode.getText().toString()))) {
                holder.mSchoolConcern.setImageResource(android.R.drawable.btn_star_big_on);
            } else {
                holder.mSchoolConcern.setImageResource(android.R.drawable.btn_star_big_off);
            }
            Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
                @Override
                public void subscribe(FlowableEmitter<Response<Bitmap>> e) throws Exception {
                    // The image URL is built from the code the row was bound to.
                    Request<Bitmap> request = NoHttp.createImageRequest(getString(R.string.url) + "image/school/" + picCode + ".jpg");
                    // Set to NONE_CACHE_REQUEST_NETWORK, so the NoHttp cache is not consulted and
                    // the picture is requested from the network.
                    request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                    Response<Bitmap> response = NoHttp.startRequestSync(request);
                    if (response.isSucceed()) {
                        e.onNext(response);
                    } else {
                        e.tryOnError(response.getException());
                    }
                    e.onComplete();
                }
            }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                    .map(new Function<Response<Bitmap>, Bitmap>() {
                        @Override
                        public Bitmap apply(Response<Bitmap> bitmapResponse) throws Exception {
                            Bitmap bitmap = bitmapResponse.get();
                            if (bitmap != null) {
                                // The downloaded picture is scaled to 50 by 50 pixels on the io
                                // thread, before it is handed to the main thread.
                                bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
                            }
                            return bitmap;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            if (bitmap != null && picCode.equals(holder.mSchoolPic.getTag())) {
                                holder.mSchoolPic.setImageBitmap(bitmap);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });

            // A row tap fetches the school's plans using the code the row shows at tap time, plus
            // whichever launch filters are non-null.
            holder.mSchoolLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                    getString(R.string.url) + "getSchoolPlans");
                            request.add("school", holder.mSchoolCode.getText().toString());

                            if (year != null) {
                                request.add("year", year);
                            }
                            if (type != null) {
                                request.add("type", type);
                            }
                            if (batch != null) {
                                request.add("batch", batch);
                            }
                            if (major != null) {
                                request.add("major", major);
                            }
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
                                               // Only a reply with "result" opens the detail
                                               // screen; it gets the plans JSON, the school's name
                                               // and code, the major filter, and whether the school
                                               // is followed at the moment the reply arrives.
                                               if (jsonObject.has("result")) {
                                                   Intent intent = new Intent(ScoreSchoolListActivity.this, SchoolDetailActivity.class);
                                                   intent.putExtra("schoolPlanes", jsonObject.getString("result"));
                                                   intent.putExtra("schoolName", holder.mSchoolName.getText());
                                                   intent.putExtra("schoolCode", holder.mSchoolCode.getText());
                                                   intent.putExtra("major", major);
                                                   intent.putExtra("concern",
                                                           concernSchools.containsKey(Integer.parseInt(holder.mSchoolCode.getText().toString())));
                                                   startActivity(intent);
                                               }
                                           }
                                       }, new Consumer<Throwable>() {
                                           @Override
                                           public void accept(Throwable throwable) throws Exception {

                                           }
                                       }
                            );
                }
            });
            holder.mSchoolConcern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The school and whether it is followed are taken at the tap, so a second tap
                    // or a rebound row before the reply cannot flip another or the same school.
                    final int code = Integer.parseInt(holder.mSchoolCode.getText().toString());
                    final String name = holder.mSchoolName.getText().toString();
                    final boolean concerned = concernSchools.containsKey(code);
                    // Without a stored phone number, tapping the star opens the login screen and
                    // sends nothing.
                    if (null == ShareUser.getUser(getApplicationContext()).getTel()) {
                        Intent intent = new Intent(getApplication(), UserLoginActivity.class);
                        startActivity(intent);
                    } else {
                        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                Request<JSONObject> request;
                                // Whether to delete or add was decided from the local map at the
                                // tap.
                                if (concerned) {
                                    request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/deleteConcern",
                                            RequestMethod.POST);
                                } else {
                                    request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/addConcern",
                                            RequestMethod.POST);
                                }
                                // The school code is sent as the only parameter of the POST.
                                request.add("school", code);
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
                                        // An "error" field is passed to DoError first; the follow
                                        // state changes only on the confirmed result that follows.
                                        if (jsonObject.has("error")) {
                                            DoError.set(ScoreSchoolListActivity.this, jsonObject.getInt("error"));
                                        }
                                        // The local state takes the state decided at the tap only
                                        // after the server confirms with a true "result", and the
                                        // star shows it for the school the row shows now. On a
                                        // network failure a toast is shown and nothing changes.
                                        if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                                            if (concerned) {
                                                concernSchools.remove(code);
                                            } else {
                                                concernSchools.put(code, name);
                                            }
                                            holder.mSchoolConcern.setImageResource(concernSchools.containsKey(Integer.parseInt(holder.mSchoolCode.getText().toString()))
                                                    ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
                                            // After a confirmed change, an "addSchool" event is
                                            // posted on the bus, in addition to the local map and
                                            // star update.
                                            RxBus.getDefault().post(new Event("addSchool", 1));
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the current map, so setValues must be followed by a
            // full redraw, which it does.
            return mValues.size();
        }

        public Map<Integer, String> getValues() {
            return mValues;
        }

        /**
         * Swaps in the given map without copying and redraws all rows; the search reply and the
         * restore menu both come through here.
         */
        public void setValues(Map<Integer, String> schools) {
            this.mValues = schools;
            notifyDataSetChanged();
        }

        /**
         * Looks up the card's views once per inflated card, so each bind only sets their contents.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mSchoolCode, mSchoolName;
            public final ImageView mSchoolPic, mSchoolConcern;
            public final LinearLayout mSchoolLl;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mSchoolLl = view.findViewById(R.id.school_ll);
                mSchoolCode = view.findViewById(R.id.school_code);
                mSchoolName = view.findViewById(R.id.school_name);
                mSchoolPic = view.findViewById(R.id.school_pic);
                mSchoolConcern = view.findViewById(R.id.school_concern);
            }
        }
    }
}
