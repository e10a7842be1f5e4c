/*
 * Shows the user's followed schools as a list and lets the user open, remove or pick one,
 * depending on the "type" extra. onCreate reads "type" and "batch", wires the toolbar "添加" action
 * and the RecyclerView, then getSchools fetches a code→name map on an IO thread and hands it to
 * the adapter on the main thread. The same fetch runs again each time an "addSchool" event arrives
 * on RxBus, so the list refreshes after a school is followed from another screen. Each row loads
 * its picture, opens the school's plans on tap, and its icon either deletes the follow ("concern")
 * or posts the school back through RxBus and closes ("simulate").
 */
package com.talnedex.www.ncee.user;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.SchoolDetailActivity;
import com.talnedex.www.ncee.activity.SchoolListActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.query.NewPlanActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class UserConcernSchoolActivity extends AppCompatActivity {

    /**
     * Only "concern" and "simulate" are acted on; with any other value the toolbar action does
     * nothing and the row icon is never set by code.
     */
    private String type;
    /**
     * Optional; getSchools sends it as the "batch" parameter only when it is not null.
     */
    private String batch;
    /**
     * Starts empty so the adapter has a map to count before the first reply. After that reply the
     * adapter holds a new map from setItems, so this field no longer reflects the rows shown.
     */
    private Map<Integer,String> schools = new TreeMap<>();
    /**
     * Created once in onCreate. getSchools calls setItems on it when a reply arrives, so
     * getSchools must not run before this is assigned.
     */
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * The "addSchool" bus subscription, disposed in onDestroy.
     */
    private Disposable d1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        Intent intent = getIntent();
        // getExtras() returns null when the intent has no extras, so the starting intent must
        // carry a bundle or this line throws.
        type = intent.getExtras().getString("type");
        batch = intent.getExtras().getString("batch");
        TextView middleTv = findViewById(R.id.toolbar_middle);
        middleTv.setText("关注的学校");
        middleTv.setVisibility(View.VISIBLE);
        TextView endTv = findViewById(R.id.toolbar_end);
        endTv.setText("添加");
        endTv.setVisibility(View.VISIBLE);
        endTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the full school list and passes the reply, re-serialised to a string, to
                // SchoolListActivity as the "schools" extra.
                if ("concern".equals(type)){
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSchools");
                            request.add("number","10000");
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            // tryOnError ends the stream, so the onComplete that follows has no
                            // effect after a failure. On success, onNext delivers the single
                            // response and onComplete then ends the stream. The other requests in
                            // this file follow the same pattern.
                            if (!response.isSucceed()) {
                                emitter.tryOnError(response.getException());
                            } else {
                                emitter.onNext(response);
                            }
                            emitter.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER)
                            .subscribeOn(Schedulers.io())
                            .map(new Function<Response<JSONObject>, String>() {
                                @Override
                                public String apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                    // get() is the parsed JSON body; toString turns it back into
                                    // text so it fits in an intent extra.
                                    return jsonObjectResponse.get().toString();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String s) throws Exception {
                                    Intent intent = new Intent(UserConcernSchoolActivity.this,SchoolListActivity.class);
                                    intent.putExtra("schools",s);
                                    startActivity(intent);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // Covers both a failed request and any exception thrown in
                                    // map, since both arrive here as errors.
                                    Toast.makeText(UserConcernSchoolActivity.this,getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                // No request is made in this mode; NewPlanActivity opens directly.
                if ("simulate".equals(type)){
                    Intent intent = new Intent(UserConcernSchoolActivity.this, NewPlanActivity.class);
                    startActivity(intent);
                }
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // item changes do not trigger a full re-layout of the parent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SimpleItemRecyclerViewAdapter(schools);
        recyclerView.setAdapter(adapter);

        // The first load. It does not wait for the bus and runs before the subscription below
        // exists.
        getSchools();

        // Each "addSchool" Event triggers a full refetch. getSchools moves its own work to the IO
        // scheduler and back to the main thread, so the thread that posts the event does not
        // matter.
        d1 = RxBus.getDefault().toObservable("addSchool", Event.class).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        getSchools();
                    }
                });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops refreshes triggered by later "addSchool" events once the activity is gone.
        d1.dispose();
    }

    /**
     * Each row is one entry of a code→name map. A row's position is its index in the map's key
     * order, which for a TreeMap is ascending by code.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * At first this is the activity's own map. setItems replaces the reference, and a delete
         * removes from whichever map is held at that moment.
         */
        private Map<Integer,String> mValues;

        public SimpleItemRecyclerViewAdapter(Map<Integer,String> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_school_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The key set is copied into a new list on every bind, which takes time linear in the
            // number of schools. For example, with keys {10003, 10010}, position 1 reads 10010 and
            // shows "10010".
            holder.mSchoolCode.setText(String.valueOf(new ArrayList<>(mValues.keySet()).get(position)));
            // Uses the same index lookup again to get the key, then fetches that key's name.
            holder.mSchoolName.setText(mValues.get(new ArrayList<>(mValues.keySet()).get(position)));

            // Resets to the placeholder first, so a recycled row does not keep the previous
            // school's picture while the new one loads.
            holder.mSchoolPic.setImageResource(R.mipmap.ic_launcher);
            // The picture is tagged with the code it is loaded for, so a late reply for a school
            // the row no longer shows is dropped.
            final String code = holder.mSchoolCode.getText().toString();
            holder.mSchoolPic.setTag(code);
            Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
                @Override
                public void subscribe(FlowableEmitter<Response<Bitmap>> emitter) throws Exception {
                    // The picture URL is built from the row's code text; for code 10003 the path
                    // ends in "image/school/10003.jpg".
                    Request<Bitmap> request = NoHttp.createImageRequest(getString(R.string.url) + "image/school/" + code + ".jpg");
                    // This mode skips NoHttp's cache and requests from the network on every bind.
                    request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                    Response<Bitmap> response = NoHttp.startRequestSync(request);
                    if (!response.isSucceed()) {
                        emitter.tryOnError(response.getException());
                    } else {
                        emitter.onNext(response);
                    }
                    emitter.onComplete();
                }
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Response<Bitmap>, Bitmap>() {
                        @Override
                        public Bitmap apply(Response<Bitmap> bitmapResponse) throws Exception {
                            Bitmap bitmap = bitmapResponse.get();
                            if (bitmap != null){
                                // Scales to 50×50 pixels with filtering. A null body is passed
                                // through unchanged and ignored in the consumer below.
                                bitmap = Bitmap.createScaledBitmap(bitmap,50,50,true);
                            }
                            return bitmap;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            // A null bitmap, or one whose code no longer matches the row's tag,
                            // leaves the placeholder in place.
                            if (bitmap != null && code.equals(holder.mSchoolPic.getTag())){
                                holder.mSchoolPic.setImageBitmap(bitmap);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        // Picture failures are silent; the placeholder set above stays.
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });

            holder.mSchoolLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                            // Asks the server for the plans of the tapped row's school, using the
                            // code currently shown in that row.
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSchoolPlans");
                            request.add("school",holder.mSchoolCode.getText().toString());
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (!response.isSucceed()) {
                                emitter.tryOnError(response.getException());
                            } else {
                                emitter.onNext(response);
                            }
                            emitter.onComplete();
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
                                    // The detail screen opens only when the reply has "result". A
                                    // reply without it does nothing and shows no message.
                                    if (jsonObject.has("result")){
                                        Intent intent = new Intent(UserConcernSchoolActivity.this,SchoolDetailActivity.class);
                                        intent.putExtra("schoolPlanes",jsonObject.getString("result"));
                                        // getText returns a CharSequence, so the name and code
                                        // extras are stored as CharSequence rather than String.
                                        intent.putExtra("schoolName",holder.mSchoolName.getText());
                                        intent.putExtra("schoolCode",holder.mSchoolCode.getText());
                                        intent.putExtra("concern",true);
                                        startActivity(intent);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(UserConcernSchoolActivity.this,getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            });

            // The icon depends only on type; the two checks cannot both match.
            if ("concern".equals(type)){
                holder.mSchoolConcern.setImageResource(android.R.drawable.presence_busy);
            }
            if ("simulate".equals(type)){
                holder.mSchoolConcern.setImageResource(R.mipmap.major_concern);
            }
            holder.mSchoolConcern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posts a delete of the follow for this row's code. On a true "result" the row
                    // is removed locally, with no refetch.
                    if ("concern".equals(type)){
                        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/deleteConcern", RequestMethod.POST);
                                request.add("school",holder.mSchoolCode.getText().toString());
                                Response<JSONObject> response = NoHttp.startRequestSync(request);
                                if (!response.isSucceed()) {
                                    emitter.tryOnError(response.getException());
                                } else {
                                    emitter.onNext(response);
                                }
                                emitter.onComplete();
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
                                        // The two checks are independent, so a reply with both
                                        // "error" and a true "result" reports the error and also
                                        // removes the row.
                                        if (jsonObject.has("error")){
                                            DoError.set(UserConcernSchoolActivity.this,jsonObject.getInt("error"));
                                        }
                                        if (jsonObject.has("result") && jsonObject.getBoolean("result")){
                                            // The code text came from String.valueOf of an Integer
                                            // key, so parsing it gives back the same key; for
                                            // example "10003" gives 10003.
                                            mValues.remove(Integer.parseInt(holder.mSchoolCode.getText().toString()));
                                            // Rebinds every row, because positions shift after the
                                            // removal.
                                            notifyDataSetChanged();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {

                                    }
                                });
                    }
                    if ("simulate".equals(type)){
                        // Sends the pick back as an Event named "simulateSchool" carrying a
                        // two-item list, name first and then code, and closes this screen.
                        RxBus.getDefault().post(new Event("simulateSchool",new ArrayList<String>(){{
                            add(holder.mSchoolName.getText().toString());
                            add(holder.mSchoolCode.getText().toString());
                        }}));
                        finish();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is always the size of the map currently held.
            return mValues.size();
        }

        /**
         * Replaces the map wholesale and rebinds all rows. The activity's schools field is not
         * updated.
         */
        public void setItems(Map<Integer,String> items){
            mValues = items;
            notifyDataSetChanged();
        }

        /**
         * Holds the views of one inflated row so that binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final LinearLayout mSchoolLl;
            public final TextView mSchoolName;
            public final TextView mSchoolCode;
            public final ImageView mSchoolPic;
            public final ImageView mSchoolConcern;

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

    /**
     * Loads the followed schools on the IO scheduler and applies them on the main thread. It is
     * called once from onCreate and again for each "addSchool" event.
     */
    private void getSchools(){
        Flowable
                .create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        // Sent as a default request, with only the optional batch parameter added.
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getConcernSchool");
                        if (batch != null){
                            request.add("batch",batch);
                        }
                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (!response.isSucceed()) {
                            emitter.tryOnError(response.getException());
                        } else {
                            emitter.onNext(response);
                        }
                        emitter.onComplete();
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
                        if (jsonObject.has("error")){
                            // A reply carrying "error" holds no schools, so the list stays as it
                            // was.
                            DoError.set(UserConcernSchoolActivity.this,jsonObject.getInt("error"));
                            return;
                        }
                        // The whole reply is read as code→name pairs, so every top-level key must
                        // parse as an integer. The TreeMap type sorts numerically, e.g.
                        // {"10010":"A","10003":"B"} lists 10003 first.
                        Map<Integer,String> schools = new Gson().fromJson(jsonObject.toString(), new TypeToken<TreeMap<Integer,String>>(){}.getType());
                        // Replaces the adapter's data with the newly parsed map rather than
                        // merging into it.
                        adapter.setItems(schools);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed request leaves the list as it was and shows a network-error
                        // toast.
                        Toast.makeText(UserConcernSchoolActivity.this,getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
