/*
 * Walks the user through four dependent choices for an expert service (city, area, time and
 * teacher) and hands the chosen teacher's Service entry to listeners on the RxBus. Each step has a
 * toggle label. The first tap opens that step's radio list and, if its cached list is empty,
 * fetches the options on an io thread, then builds radio rows on the main thread. The second tap
 * copies the checked text into the step's label. A step only opens once every earlier label is
 * filled, and changing an earlier choice empties every later cached list, label and the selected
 * service, so later steps fetch again with the new parameters. The confirm button posts only when
 * a service is set, and pending requests are disposed in onDestroy.
 */
package com.talnedex.www.ncee.vip;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Service;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RadioGroup;
import com.talnedex.www.ncee.util.RxBus;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Each step keeps its state in parallel fields: a radio group, a label holding the saved choice, a
 * toggle label, an open flag and a cached option list. Later steps read the labels, not the radio
 * groups, both as preconditions and as request parameters.
 */
public class VipSetTimeActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous listeners and subscribers can pass the activity as a Context to toasts
     * and to DoError.
     */
    private Context context = this;
    /**
     * These are groups of the util package type, not the platform one; each is filled with
     * LinearLayout rows of radio buttons whose ids equal the option's index in the matching list.
     */
    private RadioGroup cityRg, areaRg, timeRg, teacherRg;
    /**
     * The plain names hold each step's saved choice and are sent as request parameters; the Set
     * labels are the tap targets that switch between editing and saving.
     */
    private TextView city, area, time, teacher, citySet, areaSet, timeSet, teacherSet;

    /**
     * True while the matching step's radio list is open for editing; each accepted tap on a Set
     * label flips it, so the open and save branches alternate.
     */
    private boolean isCity = false, isArea = false, isTime = false, isTeacher = false;
    /**
     * Options from the last reply of each step; an empty list makes the next opening fetch again,
     * which is why a changed upstream choice clears the later lists.
     */
    private List<String> cities = new ArrayList<>(), areas = new ArrayList<>();
    /**
     * Filled by Gson's default Date parsing and shown as yyyy-MM-dd HH:mm:ss; that formatted text,
     * not the Date, is what the teacher request later sends as time.
     */
    private List<Date> times = new ArrayList<>();
    /**
     * Whole Service entries are kept so the chosen one can be posted unchanged; the buttons show
     * only getTeacher().
     */
    private List<Service> teachers = new ArrayList<>();

    /**
     * The entry posted on confirm; it is set only when the teacher step is saved with a button
     * checked, and is reset to null whenever the city, area or time changes.
     */
    private Service service = null;

    /**
     * The list requests of the four steps, disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Sets up the toolbar and wires the four step toggles plus the confirm and close buttons. The
     * city listener refers to area, time and teacher, which are only assigned further down; that
     * works because clicks arrive after onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_set_time);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is blanked so that only the centered toolbar_middle text names the page.
            actionBar.setTitle("");
        }
        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("选择专家服务时间");
        middleText.setVisibility(View.VISIBLE);

        city = findViewById(R.id.time_city);
        citySet = findViewById(R.id.time_city_set);
        cityRg = findViewById(R.id.time_city_list);
        // The first tap opens the list and fetches cities if none are cached; the second tap saves
        // the checked text and, when it differs from the saved city, resets every later step.
        citySet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCity = !isCity;
                citySet.setText(isCity ? "保存" : "修改");
                citySet.setTextColor(isCity ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                // The list shows only while editing; once saved, the choice lives in the city
                // label.
                cityRg.setVisibility(isCity ? View.VISIBLE : View.GONE);
                if (isCity) {
                    // The city list does not depend on any other choice, so it is fetched only
                    // while cities is still empty. The radio group is cleared when the reply
                    // fills it, not here.
                    if (cities.size() == 0) {
                        // Runs the blocking NoHttp call on an io thread, unwraps the JSONObject
                        // and switches to the main thread before touching views. The Disposable
                        // goes into disposables so that onDestroy can cancel a reply that arrives
                        // after the activity is gone.
                        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                // startRequestSync blocks until the reply arrives, which is why
                                // this body runs under subscribeOn(Schedulers.io()).
                                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getCities");
                                Response<JSONObject> response = NoHttp.startRequestSync(request);
                                // Only a successful response is emitted and reaches map; any other
                                // outcome becomes an error signal.
                                if (response.isSucceed()) {
                                    e.onNext(response);
                                } else {
                                    // The failure goes to the Throwable consumer, which shows the
                                    // network toast; the onComplete that follows is ignored,
                                    // because the stream has already ended with the error.
                                    e.tryOnError(response.getException());
                                }
                                e.onComplete();
                            }
                        }, BackpressureStrategy.BUFFER)
                                .subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
                            @Override
                            public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                // Only the body is passed on, since the status was already checked
                                // in subscribe.
                                return jsonObjectResponse.get();
                            }
                        })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<JSONObject>() {
                                    @Override
                                    public void accept(JSONObject jsonObject) throws Exception {
                                        // A reply may carry both an error code and a result; the
                                        // code goes to DoError, and any result is still shown.
                                        if (jsonObject.has("error")) {
                                            DoError.set(context, jsonObject.getInt("error"));
                                        }
                                        if ((jsonObject.has("result"))) {
                                            // The list is replaced, not appended to, so the radio
                                            // ids set below stay valid indexes into it.
                                            cities = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                                            }.getType());
                                            // A second fetch may have started before the first
                                            // reply, so the rows of any earlier reply are removed.
                                            cityRg.removeAllViews();
                                            // Four buttons go in each row. With 10 cities, i takes
                                            // 0, 4 and 8, giving rows of ids 0–3, 4–7 and 8–9; the
                                            // last row holds two because the i + 2 and i + 3
                                            // guards fail.
                                            for (int i = 0; i < cities.size(); i += 4) {
                                                LinearLayout l = new LinearLayout(cityRg.getContext());
                                                l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                RadioButton r = new RadioButton(cityRg.getContext());
                                                // The id is the option's list index; the city step
                                                // reads only the checked text, but the teacher step
                                                // relies on the same scheme to look up its entry.
                                                r.setId(i);
                                                r.setText(cities.get(i));
                                                r.setPadding(5, 5, 5, 5);
                                                r.setTextColor(Color.DKGRAY);
                                                r.setButtonDrawable(R.drawable.radio_select);
                                                r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                l.addView(r);


                                                // Each guard adds the next button only while its
                                                // index is inside the list, so a short last row
                                                // never reads past the end.
                                                if (i + 1 < cities.size()) {
                                                    r = new RadioButton(cityRg.getContext());
                                                    r.setTextColor(Color.DKGRAY);
                                                    r.setButtonDrawable(R.drawable.radio_select);
                                                    r.setPadding(5, 5, 5, 5);
                                                    r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                    r.setText(cities.get(i + 1));
                                                    r.setId(i + 1);
                                                    l.addView(r);
                                                }

                                                if (i + 2 < cities.size()) {
                                                    r = new RadioButton(cityRg.getContext());
                                                    r.setTextColor(Color.DKGRAY);
                                                    r.setButtonDrawable(R.drawable.radio_select);
                                                    r.setPadding(5, 5, 5, 5);
                                                    r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                    r.setText(cities.get(i + 2));
                                                    r.setId(i + 2);
                                                    l.addView(r);
                                                }

                                                if (i + 3 < cities.size()) {
                                                    r = new RadioButton(cityRg.getContext());
                                                    r.setTextColor(Color.DKGRAY);
                                                    r.setButtonDrawable(R.drawable.radio_select);
                                                    r.setPadding(5, 5, 5, 5);
                                                    r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                    r.setText(cities.get(i + 3));
                                                    r.setId(i + 3);
                                                    l.addView(r);
                                                }

                                                // The row is added to the group only after all of
                                                // its buttons are in place.
                                                cityRg.addView(l);
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // Also reached when the success consumer throws, for
                                        // example on a JSON or Gson parsing failure, because the
                                        // subscriber routes that exception to this consumer.
                                        Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                    }
                                }));
                    }
                } else {
                    // The save branch compares against the saved text, so saving the same city
                    // again keeps the later steps as they are.
                    if (!city.getText().toString().equals(cityRg.getCheckedRadioButtonText())) {
                        city.setText(cityRg.getCheckedRadioButtonText());
                        // Clearing these lists makes the area, time and teacher steps fetch again
                        // with the new city when each is next opened; their radio groups are
                        // emptied when that fetch starts.
                        areas.clear();
                        area.setText("");
                        times.clear();
                        time.setText("");
                        teachers.clear();
                        teacher.setText("");
                        // Without this, a teacher chosen for the old city could still be posted on
                        // confirm.
                        service = null;
                    }
                }
            }
        });
        area = findViewById(R.id.time_area);
        areaSet = findViewById(R.id.time_area_set);
        areaRg = findViewById(R.id.time_area_list);
        areaSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Areas depend on the city, so the step refuses to open until a city is saved; the
                // flag is not flipped in that case, so a later tap still opens the list.
                if (!"".equals(city.getText().toString())) {
                    isArea = !isArea;
                    areaSet.setText(isArea ? "保存" : "修改");
                    areaSet.setTextColor(isArea ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                    areaRg.setVisibility(isArea ? View.VISIBLE : View.GONE);
                    if (isArea) {
                        if (areas.size() == 0) {
                            // Unlike the city step, the old rows are dropped before fetching, so
                            // buttons from a previous city's areas are not shown while the new
                            // request runs.
                            areaRg.removeAllViews();
                            // Same pipeline as the city fetch, with the saved city as the only
                            // parameter.
                            disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/getServiceAreas");
                                    // The city is read from the saved label when the request is
                                    // built on the io thread, not when the tap happened.
                                    request.add("city", city.getText().toString());
                                    Response<JSONObject> response = NoHttp.startRequestSync(request);
                                    if (response.isSucceed()) {
                                        e.onNext(response);
                                    } else {
                                        e.tryOnError(response.getException());
                                    }
                                    e.onComplete();
                                }
                            }, BackpressureStrategy.BUFFER)
                                    .subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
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
                                                DoError.set(context, jsonObject.getInt("error"));
                                            }
                                            if ((jsonObject.has("result"))) {
                                                areas = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                                                }.getType());
                                                // As with the cities, the rows of an earlier reply are removed.
                                                areaRg.removeAllViews();
                                                // Four per row, as with cities; for example, 3 areas
                                                // fill a single row with ids 0, 1 and 2, since only
                                                // the i + 3 guard fails.
                                                for (int i = 0; i < areas.size(); i += 4) {
                                                    LinearLayout l = new LinearLayout(areaRg.getContext());
                                                    l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    RadioButton r = new RadioButton(areaRg.getContext());
                                                    r.setId(i);
                                                    r.setText(areas.get(i));
                                                    r.setPadding(5, 5, 5, 5);
                                                    r.setTextColor(Color.DKGRAY);
                                                    r.setButtonDrawable(R.drawable.radio_select);
                                                    r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                    l.addView(r);
                                                    if (i + 1 < areas.size()) {
                                                        r = new RadioButton(areaRg.getContext());
                                                        r.setTextColor(Color.DKGRAY);
                                                        r.setButtonDrawable(R.drawable.radio_select);
                                                        r.setPadding(5, 5, 5, 5);
                                                        r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                        r.setText(areas.get(i + 1));
                                                        r.setId(i + 1);
                                                        l.addView(r);
                                                    }
                                                    if (i + 2 < areas.size()) {
                                                        r = new RadioButton(areaRg.getContext());
                                                        r.setTextColor(Color.DKGRAY);
                                                        r.setButtonDrawable(R.drawable.radio_select);
                                                        r.setPadding(5, 5, 5, 5);
                                                        r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                        r.setText(areas.get(i + 2));
                                                        r.setId(i + 2);
                                                        l.addView(r);
                                                    }
                                                    if (i + 3 < areas.size()) {
                                                        r = new RadioButton(areaRg.getContext());
                                                        r.setTextColor(Color.DKGRAY);
                                                        r.setButtonDrawable(R.drawable.radio_select);
                                                        r.setPadding(5, 5, 5, 5);
                                                        r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                        r.setText(areas.get(i + 3));
                                                        r.setId(i + 3);
                                                        l.addView(r);
                                                    }
                                                    areaRg.addView(l);
                                                }
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }));
                        }
                    } else {
                        // Only a changed area resets the later steps; saving the same area again
                        // keeps the loaded times and teachers.
                        if (!area.getText().toString().equals(areaRg.getCheckedRadioButtonText())) {
                            // With no areas loaded, the label is forced empty, which keeps the
                            // time and teacher steps locked.
                            area.setText(areas.size() == 0 ? "" : areaRg.getCheckedRadioButtonText());
                            // Clearing times and teachers makes those steps fetch again for the
                            // new area.
                            times.clear();
                            time.setText("");
                            teachers.clear();
                            teacher.setText("");
                            service = null;
                        }
                    }
                } else {
                    // Shown instead of opening, telling the user that no city has been chosen.
                    Toast.makeText(context, "没有选择城市", Toast.LENGTH_SHORT).show();
                }
            }
        });
        time = findViewById(R.id.time_time);
        timeSet = findViewById(R.id.time_time_set);
        timeRg = findViewById(R.id.time_time_list);
        timeSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Times depend on both earlier choices, so both labels must be filled before the
                // list opens.
                if (!"".equals(city.getText().toString()) && !"".equals(area.getText().toString())) {
                    isTime = !isTime;
                    timeSet.setText(isTime ? "保存" : "修改");
                    timeSet.setTextColor(isTime ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                    timeRg.setVisibility(isTime ? View.VISIBLE : View.GONE);
                    if (isTime) {
                        if (times.size() == 0) {
                            // Old rows are dropped before the fetch, as in the area step.
                            timeRg.removeAllViews();
                            disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/getServiceTimes");
                                    // Sends both saved labels, so the reply matches the current
                                    // city and area pair.
                                    request.add("city", city.getText().toString())
                                            .add("area", area.getText().toString());
                                    Response<JSONObject> response = NoHttp.startRequestSync(request);
                                    if (response.isSucceed()) {
                                        e.onNext(response);
                                    } else {
                                        e.tryOnError(response.getException());
                                    }
                                    e.onComplete();
                                }
                            }, BackpressureStrategy.BUFFER)
                                    .subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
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
                                                DoError.set(context, jsonObject.getInt("error"));
                                            }
                                            if ((jsonObject.has("result"))) {
                                                // Gson turns each result element into a Date with
                                                // its default date parsing; an element it cannot
                                                // parse throws, and the error consumer's toast is
                                                // shown.
                                                times = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<Date>>() {
                                                }.getType());
                                                // As with the cities, the rows of an earlier reply are removed.
                                                timeRg.removeAllViews();
                                                // Formatted times are wider, so each row holds two;
                                                // 5 times give rows of ids 0–1, 2–3 and 4.
                                                for (int i = 0; i < times.size(); i += 2) {
                                                    LinearLayout l = new LinearLayout(timeRg.getContext());
                                                    l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    RadioButton r = new RadioButton(timeRg.getContext());
                                                    r.setId(i);
                                                    // The pattern is applied in the device's default
                                                    // time zone, and this text is what the time label
                                                    // receives on save and what the teacher request
                                                    // sends.
                                                    r.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(times.get(i)));
                                                    r.setPadding(5, 5, 5, 5);
                                                    r.setTextColor(Color.DKGRAY);
                                                    r.setButtonDrawable(R.drawable.radio_select);
                                                    r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                    l.addView(r);


                                                    // Only the second slot of a row needs a guard,
                                                    // because i itself is always below times.size()
                                                    // inside the loop.
                                                    if (i + 1 < times.size()) {
                                                        r = new RadioButton(timeRg.getContext());
                                                        r.setTextColor(Color.DKGRAY);
                                                        r.setButtonDrawable(R.drawable.radio_select);
                                                        r.setPadding(5, 5, 5, 5);
                                                        r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                        r.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(times.get(i + 1)));
                                                        r.setId(i + 1);
                                                        l.addView(r);
                                                    }

                                                    timeRg.addView(l);
                                                }
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }));
                        }
                    } else {
                        // Only a changed time resets the teacher step; the city and area do not
                        // depend on the time.
                        if (!time.getText().toString().equals(timeRg.getCheckedRadioButtonText())) {
                            // With no times loaded, the label is forced empty, which keeps the
                            // teacher step locked.
                            time.setText(times.size() == 0 ? "" : timeRg.getCheckedRadioButtonText());
                            teachers.clear();
                            teacher.setText("");
                            // Clears a teacher chosen for the previous time so it cannot be
                            // posted.
                            service = null;
                        }
                    }
                } else {
                    // Shown instead of opening, telling the user that the city or the area is
                    // missing.
                    Toast.makeText(context, "没有选择城市或地区", Toast.LENGTH_SHORT).show();
                }
            }
        });
        teacher = findViewById(R.id.time_teacher);
        teacherSet = findViewById(R.id.time_teacher_set);
        teacherRg = findViewById(R.id.time_teacher_list);
        teacherSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // All three earlier labels must be filled, since the teacher request sends every
                // one of them.
                if (!"".equals(city.getText().toString()) && !"".equals(area.getText().toString()) && !"".equals(time.getText().toString())) {
                    isTeacher = !isTeacher;
                    teacherSet.setText(isTeacher ? "保存" : "修改");
                    teacherSet.setTextColor(isTeacher ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                    teacherRg.setVisibility(isTeacher ? View.VISIBLE : View.GONE);
                    if (isTeacher) {
                        if (teachers.size() == 0) {
                            // Old rows are dropped before the fetch, as in the area step.
                            teacherRg.removeAllViews();
                            disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/getServiceTeachers");
                                    // The time sent is the formatted string from the time step,
                                    // not a Date value.
                                    request.add("city", city.getText().toString())
                                            .add("area", area.getText().toString())
                                            .add("time", time.getText().toString());
                                    Response<JSONObject> response = NoHttp.startRequestSync(request);
                                    if (response.isSucceed()) {
                                        e.onNext(response);
                                    } else {
                                        e.tryOnError(response.getException());
                                    }
                                    e.onComplete();
                                }
                            }, BackpressureStrategy.BUFFER)
                                    .subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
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
                                                DoError.set(context, jsonObject.getInt("error"));
                                            }
                                            if ((jsonObject.has("result"))) {
                                                // Each element becomes a full Service entry, and
                                                // that entry is what the save branch stores in
                                                // service.
                                                teachers = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<Service>>() {
                                                }.getType());
                                                // As with the cities, the rows of an earlier reply are removed.
                                                teacherRg.removeAllViews();
                                                // Four names per row, built the same way as the city
                                                // rows.
                                                for (int i = 0; i < teachers.size(); i += 4) {
                                                    LinearLayout l = new LinearLayout(teacherRg.getContext());
                                                    l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    RadioButton r = new RadioButton(teacherRg.getContext());
                                                    r.setId(i);
                                                    // Only the name is shown; the ids again equal
                                                    // indexes into teachers, and the save branch depends
                                                    // on that.
                                                    r.setText(teachers.get(i).getTeacher());
                                                    r.setPadding(5, 5, 5, 5);
                                                    r.setTextColor(Color.DKGRAY);
                                                    r.setButtonDrawable(R.drawable.radio_select);
                                                    r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                    l.addView(r);
                                                    if (i + 1 < teachers.size()) {
                                                        r = new RadioButton(teacherRg.getContext());
                                                        r.setTextColor(Color.DKGRAY);
                                                        r.setButtonDrawable(R.drawable.radio_select);
                                                        r.setPadding(5, 5, 5, 5);
                                                        r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                        r.setText(teachers.get(i + 1).getTeacher());
                                                        r.setId(i + 1);
                                                        l.addView(r);
                                                    }
                                                    if (i + 2 < teachers.size()) {
                                                        r = new RadioButton(teacherRg.getContext());
                                                        r.setTextColor(Color.DKGRAY);
                                                        r.setButtonDrawable(R.drawable.radio_select);
                                                        r.setPadding(5, 5, 5, 5);
                                                        r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                        r.setText(teachers.get(i + 2).getTeacher());
                                                        r.setId(i + 2);
                                                        l.addView(r);
                                                    }
                                                    if (i + 3 < teachers.size()) {
                                                        r = new RadioButton(teacherRg.getContext());
                                                        r.setTextColor(Color.DKGRAY);
                                                        r.setButtonDrawable(R.drawable.radio_select);
                                                        r.setPadding(5, 5, 5, 5);
                                                        r.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                                        r.setText(teachers.get(i + 3).getTeacher());
                                                        r.setId(i + 3);
                                                        l.addView(r);
                                                    }
                                                    // The buttons sit inside row layouts rather than
                                                    // directly in the group; the save branch still reads
                                                    // the checked button through the group.
                                                    teacherRg.addView(l);
                                                }
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }));
                        }
                    } else {
                        // The service is updated only when the checked name differs from the saved
                        // one, so saving the same name again keeps the current entry.
                        if (!teacher.getText().toString().equals(teacherRg.getCheckedRadioButtonText())) {
                            // With no teachers loaded or none checked, both the name and service
                            // are cleared, so confirming is refused.
                            teacher.setText(teachers.size() == 0 ? "" : teacherRg.getCheckedRadioButtonText());
                            // Maps the checked id back to its entry. With six teachers, checking
                            // the second button of the second row gives id 5 and so
                            // teachers.get(5); an id of -1 means nothing is checked.
                            service = teachers.size() == 0 || teacherRg.getCheckedRadioButtonId() == -1 ? null : teachers.get(teacherRg.getCheckedRadioButtonId());
                        }

                    }
                } else {
                    // Shown instead of opening, telling the user that the city, area or time is
                    // missing.
                    Toast.makeText(context, "没有选择城市或地区或时间", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Confirm posts the chosen entry under the vipChoice tag on the shared RxBus and then
        // closes. Since service is set only by saving the teacher step, saving the earlier steps
        // alone is not enough.
        findViewById(R.id.time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    RxBus.getDefault().post(new Event("vipChoice", service));
                    finish();
                } else {
                    // Shown while service is null, telling the user that no expert has been
                    // chosen; the activity stays open.
                    Toast.makeText(context, "没有专家被选定!", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // The close button leaves without posting any event.
        findViewById(R.id.time_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Cancels any list request still running, so a late reply never reaches the views of a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once the composite is disposed, anything added to it later is disposed immediately.
        disposables.dispose();
    }

    /**
     * Only the Up arrow enabled in onCreate is handled here; like the close button, it finishes
     * without posting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

}
