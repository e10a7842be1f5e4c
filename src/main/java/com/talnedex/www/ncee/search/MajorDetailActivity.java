/*
 * Shows the details of one major, received as JSON in the launching intent, and lets the user look
 * up schools that offer it and bookmark it. onCreate parses the major and the starting "concern"
 * flag, then sets up the collapsing title, a click that fetches schools on an io thread and opens
 * ScoreSchoolListActivity, and a one-item RecyclerView. onCreateOptionsMenu draws the star from
 * concern. onOptionsItemSelected sends an add or delete request and flips concern and the icon
 * only after the server confirms. The fields major and concern are set in onCreate, and every
 * later callback reads them.
 */
package com.talnedex.www.ncee.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.ScoreSchoolListActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Major;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 专业详情页
 */

public class MajorDetailActivity extends AppCompatActivity {

    /**
     * Parsed from the "major" extra in onCreate and read by both requests, the titles and the
     * adapter; onCreate requires the intent to carry extras, because getExtras() is dereferenced
     * directly.
     */
    private Major major;
    /**
     * Bookmark state of this major: it starts from the "concern" extra (false if absent), picks
     * the star icon and which endpoint a tap calls, and changes only after the server reports
     * success.
     */
    private boolean concern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_major_detail);

        Intent intent = getIntent();
        major = new Gson().fromJson(intent.getExtras().getString("major"), Major.class);
        concern = intent.getExtras().getBoolean("concern", false);

        //设置toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The action bar title is then cleared, so the name appears only in the large title view
        // and, once collapsed, in the collapsing toolbar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {//设置返回键
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        //设置大型标题
        TextView titleView = findViewById(R.id.major_detail_title);
        titleView.setText(major.getName());

        AppBarLayout appBarLayout = findViewById(R.id.major_detail_app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Looked up once when the listener is built, not on every scroll callback.
            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.major_detail_toolbar_layout);

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when fully expanded and grows negative while collapsing;
                // with a scroll range of 300, an offset of -300 gives 300 >= 300 and shows the
                // name, while -150 blanks it so the name is not drawn twice.
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {//折叠标题完全
                    collapsingToolbarLayout.setTitle(major.getName());
                } else {
                    collapsingToolbarLayout.setTitle("");
                }
            }
        });

        //查看本专业学校
        TextView majorDetailSchool = findViewById(R.id.major_detail_school);
        //开设本专业的学校
        majorDetailSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs synchronously inside subscribe, which subscribeOn moves to an
                // io thread; success is emitted as one item, and failure goes through tryOnError
                // with the response's exception.
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSchoolsUseMajor");
                        request.add("major", major.getNumber());
                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            e.onNext(response);
                        } else {
                            e.tryOnError(response.getException());
                        }
                        // After tryOnError has terminated the stream, this onComplete has no
                        // effect.
                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io())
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
                                // The body is read as integer keys mapped to names, and
                                // LinkedHashMap keeps the response order; the map only decides
                                // emptiness, while the raw JSON string is what gets forwarded.
                                Map<Integer, String> schools = new Gson().fromJson(jsonObject.toString(), new TypeToken<LinkedHashMap<Integer, String>>() {
                                }.getType());
                                if (schools.size() > 0) {
                                    Intent intent = new Intent(MajorDetailActivity.this, ScoreSchoolListActivity.class);
                                    intent.putExtra("schools", jsonObject.toString());
                                    // A number shorter than six characters is labelled as
                                    // including sub-majors; a four-character number gives
                                    // "开设X(含子专业)的学校" and a six-character one "开设X专业的学校".
                                    intent.putExtra("title", "开设" + major.getName() + (major.getNumber().length() < 6 ? "(含子专业)" : "专业") + "的"
                                            + "学校");
                                    intent.putExtra("major", major.getNumber());
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), "没有找到学校", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Network failures, a null body from get() in map, and exceptions
                                // thrown by the success consumer (RxJava routes those to onError)
                                // all end here with the same generic toast.
                                Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        // The list is one element, the parsed major, so the card layout renders this major exactly
        // once and a fixed size holds.
        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(new ArrayList<Major>() {{
            add(major);
        }}));//设置适配器

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.school_detail_menu, menu);
        // The icon matches concern only when the menu is built; later toggles set the icon on the
        // item directly instead of rebuilding the menu.
        if (concern) {
            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_on);
        } else {
            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_off);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home closes the screen and the star toggles the bookmark; both return true, and other
        // ids fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.school_detail_menu_concern:
                //如果未登陆，则不允许收藏。
                if (ShareUser.getUser(getApplicationContext()).getTel() == null) {
                    Intent intent = new Intent(getApplication(), UserLoginActivity.class);
                    startActivity(intent);
                } else {
                    // Copied into a final local so the inner classes can read the value this tap
                    // had.
                    final boolean concerned = concern;
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            // 创建请求
                            Request<JSONObject> request;
                            // concern is taken at the tap. It chooses between removing and adding
                            // the bookmark, and it is not changed here.
                            if (concerned) {
                                request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/deleteConcern", RequestMethod.POST);
                            } else {
                                request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/addConcern", RequestMethod.POST);
                            }
                            // Both endpoints take the same single parameter, the major number.
                            request.add("major", major.getNumber());
                            // 发起请求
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
                                    // An "error" code is passed to DoError, and the "result" check
                                    // below still runs, because a response may carry both keys.
                                    if (jsonObject.has("error")) {
                                        DoError.set(MajorDetailActivity.this, jsonObject.getInt("error"));
                                    }
                                    // The icon and the flag take the other state than at the tap
                                    // only after the server confirms with "result" true, so they
                                    // stay in step with the server even after a second tap. An
                                    // "error" code alone leaves both unchanged.
                                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                                        if (concerned) {//取消收藏
                                            item.setIcon(android.R.drawable.btn_star_big_off);
                                            concern = false;
                                        } else {//非收藏
                                            item.setIcon(android.R.drawable.btn_star_big_on);
                                            concern = true;
                                        }
                                        // The same event, tag "addMajor" with value 1, is posted
                                        // on RxBus for both adding and removing, and only after a
                                        // confirmed change.
                                        RxBus.getDefault().post(new Event("addMajor", 1));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //显示内容的Recycle的适配器
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Holds the list passed to the constructor as is; it has one element here.
         */
        private List<Major> mValues;

        public SimpleItemRecyclerViewAdapter(List<Major> items) {
            mValues = items;
        }

        @Override
        public SimpleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the card itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_major_detail_content, parent, false);
            return new SimpleItemRecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SimpleItemRecyclerViewAdapter.ViewHolder holder, int position) {
            holder.mMajorNumber.setText(mValues.get(position).getNumber());
            holder.mMajorType.setText(mValues.get(position).getType());
            // A length of 0 shows "(参考专业)" instead of a number; a length of 4 shows "4".
            holder.mMajorLength.setText(mValues.get(position).getLength() == 0 ? "(参考专业)" : String.valueOf(mValues.get(position).getLength()));
            // With no course, a number shorter than six characters shows "(参考专业)", for example
            // "0801", and a longer one shows an empty string.
            holder.mMajorCourse.setText(mValues.get(position).getCourse() == null ? (mValues.get(position).getNumber().length() < 6 ? "(参考专业)" : "") : mValues.get(position).getCourse());
            // A missing introduction shows "整理中".
            holder.mMajorContent.setText(mValues.get(position).getIntroduce() == null ? "整理中" : mValues.get(position).getIntroduce());
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the five text views of one inflated card, found once, so binding does not repeat
         * the lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mMajorNumber;
            public final TextView mMajorType;
            public final TextView mMajorLength;
            public final TextView mMajorCourse;
            public final TextView mMajorContent;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mMajorNumber = view.findViewById(R.id.major_detail_number);
                mMajorType = view.findViewById(R.id.major_detail_type);
                mMajorLength = view.findViewById(R.id.major_detail_length);
                mMajorCourse = view.findViewById(R.id.major_detail_course);
                mMajorContent = view.findViewById(R.id.major_detail_content);
            }
        }
    }
}
