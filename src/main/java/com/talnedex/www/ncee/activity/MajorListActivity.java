/*
 * Shows a list of majors split into tabs. On creation it puts the intent's "title" extra in the
 * centred toolbar text and starts getMajors, which fetches a JSON object on an IO thread and then,
 * on the main thread, makes each key a tab title and its value that tab's content. FragmentAdapter
 * builds one MajorPageFragment per tab from that content and the intent's "type" extra. Any
 * "majorDone" event on RxBus closes the screen, and that subscription is disposed in onDestroy.
 */
package com.talnedex.www.ncee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.search.MajorPageFragment;
import com.talnedex.www.ncee.util.RxBus;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MajorListActivity extends AppCompatActivity {

    /**
     * Kept as a field because FragmentAdapter.getItem reads the "type" extra long after onCreate
     * has returned.
     */
    private Intent intent;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Subscription to "majorDone" events; disposing it in onDestroy stops the bus from reaching
     * this finished activity.
     */
    private Disposable d1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_major_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar title is blanked so that only the centred TextView shows a title.
            actionBar.setTitle("");
        }

        intent=getIntent();
        TextView middleText=findViewById(R.id.toolbar_middle);
        middleText.setText(intent.getStringExtra("title"));
        middleText.setVisibility(View.VISIBLE);

        mViewPager = findViewById(R.id.major_viewpager);
        mTabLayout = findViewById(R.id.major_tabs);

        // Returns at once; the pager stays empty until the response arrives and the adapter is set
        // on the main thread.
        getMajors();
        // The event's payload is ignored: any event posted under "majorDone" simply finishes this
        // screen.
        d1 = RxBus.getDefault().toObservable("majorDone", Event.class).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        d1.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                b=true;
                break;
            default:
                b=super.onOptionsItemSelected(item);
        }
        return b;
    }

    /**
     * Performs the request synchronously inside subscribe on an IO thread. A success emits the
     * response and a failure emits its exception through tryOnError. The map unwraps the parsed
     * body, and observeOn moves the result to the UI thread before views are touched.
     */
    private void getMajors() {
        //请求Json数据
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+ "getMajors");
                Response<JSONObject> response=NoHttp.startRequestSync(request);
                if (response.isSucceed()){
                    e.onNext(response);
                }else{
                    e.tryOnError(response.getException());
                }
                // After an error the stream has already ended, so this onComplete has no effect in
                // that case.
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
                        // An empty object sets no adapter, so the pager stays blank and no message
                        // is shown.
                        if (jsonObject.length()>0) {
                            List<String> types = new ArrayList<>();
                            List<String> majors = new ArrayList<>();
                            // Keys and values are paired by index; for {"A":"x","B":"y"}, types
                            // becomes [A, B] and majors becomes [x, y], in whatever order names()
                            // returns.
                            JSONArray jsonArray = jsonObject.names();
                            for (int i=0;i < jsonArray.length();i++){
                                types.add((String) jsonArray.get(i));
                                majors.add(jsonObject.getString(types.get(i)));
                            }

                            FragmentAdapter adapter=new FragmentAdapter(getSupportFragmentManager(),types,majors);
                            mViewPager.setAdapter(adapter);
                            // Builds one tab per page, using getPageTitle for each label.
                            mTabLayout.setupWithViewPager(mViewPager);
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Shown for a failed request and also for an exception thrown while
                        // parsing in the success consumer, because RxJava routes both to this
                        // handler.
                        Toast.makeText(getApplicationContext(),getString(R.string.net_error),Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * One page per key of the response; mTypes supplies the labels and mMajors the content at the
     * same position.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {

        private List<String> mTypes;
        private List<String> mMajors;

        public FragmentAdapter(FragmentManager fm,List<String> types,List<String> majors) {
            super(fm);
            mTypes=types;
            mMajors=majors;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position already
            // exists in the manager.
            return MajorPageFragment.newInstance(mMajors.get(position),intent.getStringExtra("type"));
        }

        @Override
        public int getCount() {
            return mTypes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position is always below the size, so the modulo returns it unchanged; for example,
            // position 2 of 5 gives 2.
            return mTypes.get(position % mTypes.size());
        }

    }

}
