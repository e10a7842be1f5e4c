/*
 * Runs the mock application-filling screen, with one tab per saved mock form. onCreate sets up the
 * toolbar and then calls getConcernSchools, whose success and failure callbacks both call getWish.
 * getWish builds the pager adapter from the returned forms, so concernSchools is normally set
 * before any page is made. Every network call has the same RxJava shape: a blocking NoHttp request
 * on an io thread, the JSON body pulled out, and handling on the main thread. The toolbar's end
 * text opens a dialog that resets all mock forms on the server and closes the screen when that
 * succeeds.
 */
package com.talnedex.www.ncee.user;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.util.DoError;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSimulateActivity extends AppCompatActivity {
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * JSON text of the followed schools. It stays null until getConcernSchools succeeds, and each
     * page receives whatever value it holds when that page is first created.
     */
    private String concernSchools;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_simulate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        TextView middleText=findViewById(R.id.toolbar_middle);
        middleText.setText("模拟填报");
        middleText.setVisibility(View.VISIBLE);

        TextView endText=findViewById(R.id.toolbar_end);
        endText.setText("全部重填");
        // The reset dialog is built with the context of the clicked view.
        endText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog(v.getContext());
            }
        });
        endText.setVisibility(View.VISIBLE);

        mViewPager = findViewById(R.id.wish_viewpager);
        mTabLayout = findViewById(R.id.wish_tabs);

        // The papers are fetched once the followed schools are in, since each page takes them
        // when it is built.
        getConcernSchools();
    }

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
        }
        return result;
    }

    private void showResetDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom).setTitle("重置模拟填报");
        builder.setMessage("重置将删除所有已经模拟填报的数据\n请慎重选择！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //提交数据重置模拟填报
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/simulateReset", RequestMethod.POST);
                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        // On success the response is emitted; otherwise the request's exception
                        // goes to the error consumer. The onComplete that follows an error is
                        // ignored because the stream has already ended.
                        if (response.isSucceed()) {
                            e.onNext(response);
                        }else{
                            // tryOnError does not pass the error on to RxJava's global handler
                            // when the subscriber has already gone.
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
                                if(jsonObject.has("error")){
                                    // DoError handles the server's error code first, and the
                                    // result check below still runs either way.
                                    DoError.set(UserSimulateActivity.this,jsonObject.getInt("error"));
                                }
                                // Only an explicit true result closes the screen. A missing or
                                // false result, for example a reply holding only an error field,
                                // shows the locked-forms message.
                                if(jsonObject.has("result") && jsonObject.getBoolean("result")){
                                    finish();
                                }else{
                                    Toast.makeText(getApplicationContext(), "包含已经锁定的模拟填报，重置失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // Failed requests land here, and so do exceptions thrown while
                                // reading the reply, such as a result field that is not a boolean.
                                Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                            }
                        });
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

    private void getWish(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // No method is given, so the library's default request method is used.
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/simulateGet");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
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
                if(jsonObject.has("error")){
                    DoError.set(UserSimulateActivity.this,jsonObject.getInt("error"));
                }
                // An empty object means there are no saved forms, so the pager is left without an
                // adapter and shows nothing.
                if(jsonObject.length()>0){
                    List<String> papers = new ArrayList<>();
                    List<String> wishes = new ArrayList<>();
                    // Each top-level key names one form, and its value holds that form's data.
                    JSONArray jsonArray=jsonObject.names();
                    for(int i=0;i<jsonArray.length();i++){
                        // Keys must be numeric strings, and the label adds one: key "0" shows as
                        // 模拟1 and key "2" as 模拟3.
                        papers.add("模拟"+(Integer.parseInt((String) jsonArray.get(i))+1));
                        // The value is kept as JSON text and handed to the page fragment unparsed.
                        wishes.add(jsonObject.get((String) jsonArray.get(i)).toString());
                    }
                    FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), papers, wishes);
                    mViewPager.setAdapter(adapter);
                    // Binding the tabs after the adapter is set makes TabLayout take its tab
                    // labels from getPageTitle.
                    mTabLayout.setupWithViewPager(mViewPager);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                Toast.makeText(UserSimulateActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the followed schools for the pages, then fetches the papers. On failure a toast is
     * shown and concernSchools is left as it was.
     */
    private void getConcernSchools(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getConcernSchool");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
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
                public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                    return jsonObjectResponse.get();
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<JSONObject>() {
                @Override
                public void accept(JSONObject jsonObject) throws Exception {
                    if(jsonObject.has("error")){
                        DoError.set(UserSimulateActivity.this,jsonObject.getInt("error"));
                    }
                    // The whole response, including any error field, is stored as text.
                    concernSchools=jsonObject.toString();
                    // The forms are fetched only now, so the pages are built with the schools just
                    // stored.
                    getWish();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    // A failed schools request still goes on to load the forms, so the tabs appear
                    // anyway.
                    getWish();
                }
            });
    }

    /**
     * Serves one UserSimulatePageFragment per form. The two lists are parallel, holding a page's
     * title and its form JSON at the same index.
     */
    public class FragmentAdapter extends FragmentPagerAdapter{

        private List<String> mPapers;
        private List<String> mWishes;

        public FragmentAdapter(FragmentManager fm,List<String> papers,List<String> wishes) {
            super(fm);
            mPapers=papers;
            mWishes=wishes;
        }

        @Override
        public Fragment getItem(int position) {
            // concernSchools is read when a page is first created.
            return UserSimulatePageFragment.newInstance(String.valueOf(position),mWishes.get(position),concernSchools);
        }

        @Override
        public int getCount() {
            return mPapers.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For any position below the size the modulo leaves it unchanged; for example,
            // position 2 of 3 gives index 2.
            return mPapers.get(position % mPapers.size());
        }
    }
}
