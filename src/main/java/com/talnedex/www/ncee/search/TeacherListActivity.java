/*
 * Lists teachers fetched from the server and opens TeacherDetailActivity for the one tapped.
 * onCreate sets up the toolbar and attaches an adapter over an empty list, then calls getTeachers.
 * getTeachers runs a blocking NoHttp request on an io thread and, on the main thread, decodes the
 * reply's "result" array with Gson and hands the new list to the adapter. Each bound row starts
 * its own network load for the teacher's picture, scaled to 50 by 50, and a tag check keeps late
 * pictures off reused rows. Tapping a row serializes its Teacher to JSON and passes it as the
 * "teacher" extra.
 */
package com.talnedex.www.ncee.search;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.talnedex.www.ncee.entity.Teacher;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.CacheMode;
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

import org.json.JSONObject;

public class TeacherListActivity extends AppCompatActivity {

    /**
     * Starts empty so the list shows no rows until the reply arrives; getTeachers replaces this
     * list rather than filling it.
     */
    private List<Teacher> teachers = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * Kept so that a row's click handler can turn the clicked view back into an adapter position.
     */
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView toolbarTitle = findViewById(R.id.toolbar_middle);
        toolbarTitle.setText("志愿填报专家");
        toolbarTitle.setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new SimpleItemRecyclerViewAdapter(teachers);
        recyclerView.setAdapter(adapter);

        // Called after the adapter is set, because the reply's callback calls adapter.setItem.
        getTeachers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    private void getTeachers() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getTeachers");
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
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // A reply without "result" leaves the current list unchanged and shows no
                        // message.
                        if (jsonObject.has("result")) {
                            // getString returns the JSON text of the array value, which Gson then
                            // parses into Teacher objects.
                            teachers = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<Teacher>>() {
                            }.getType());
                            // From here the field and the adapter share the same list object.
                            adapter.setItem(teachers);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reached for a failed response and for any exception thrown while
                        // decoding.
                        Toast.makeText(TeacherListActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Holds the list the activity passed in or last set, without copying it.
         */
        private List<Teacher> mValues;

        public SimpleItemRecyclerViewAdapter(List<Teacher> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_news_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mTeacherName.setText(mValues.get(position).getName());
            holder.mTeacherWorkplace.setText(mValues.get(position).getWorkplace());
            // INVISIBLE keeps the time view's space in the card, unlike GONE.
            holder.mTeacherTime.setVisibility(View.INVISIBLE);
            // Reset to the launcher icon first so that a recycled row does not show the previous
            // teacher's picture while the new one loads.
            holder.mTeacherPic.setImageResource(R.mipmap.ic_launcher);
            // The picture is tagged with the teacher's picture name taken at bind, so a late reply
            // for a row that was rebound since does not land on it.
            final String picUrl = mValues.get(position).getPicUrl();
            holder.mTeacherPic.setTag(picUrl);

            // A new request starts on every bind, including rebinds caused by scrolling or by
            // notifyDataSetChanged.
            Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
                @Override
                public void subscribe(FlowableEmitter<Response<Bitmap>> e) throws Exception {
                    Request<Bitmap> request = NoHttp.createImageRequest(getString(R.string.url)
                            + "image/teacher/" + picUrl + ".jpg");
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
                                // Scaled to 50 by 50 on the io thread, smaller than the 120 by 120
                                // used on the detail screen.
                                bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
                            }
                            return bitmap;
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            // If the row was rebound to a teacher with picture b while the load
                            // for picture a was still running, the tag is now b and a's bitmap is
                            // dropped.
                            if (bitmap != null && picUrl.equals(holder.mTeacherPic.getTag())) {
                                holder.mTeacherPic.setImageBitmap(bitmap);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    });

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TeacherListActivity.this, TeacherDetailActivity.class);
                    // getChildLayoutPosition gives the clicked view's position at tap time, so a
                    // recycled view maps to the teacher it shows now, not the one it was first
                    // bound to.
                    intent.putExtra("teacher", new Gson().toJson(mValues.get(recyclerView.getChildLayoutPosition(v))));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // An empty list gives zero rows, which is what the list shows before the reply
            // arrives.
            return mValues.size();
        }

        public void setItem(List<Teacher> teachers) {
            mValues = teachers;
            // Rebinds every visible row, which also restarts their picture loads.
            this.notifyDataSetChanged();
        }

        /**
         * Looks up the card's views once, so that onBindViewHolder does not search for them on
         * every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mTeacherName;
            public final TextView mTeacherWorkplace;
            public final TextView mTeacherTime;
            public final ImageView mTeacherPic;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mTeacherName = view.findViewById(R.id.news_list_title);
                mTeacherWorkplace = view.findViewById(R.id.news_list_content);
                mTeacherTime = view.findViewById(R.id.news_list_time);
                mTeacherPic = view.findViewById(R.id.news_list_pic);
            }
        }
    }
}
