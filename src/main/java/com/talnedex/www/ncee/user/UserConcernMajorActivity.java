/*
 * Shows the majors returned by user/getConcernMajor as a list, where each row can open that
 * major's detail screen or remove it from the list. onCreate sets up the toolbar, builds the
 * adapter and calls getMajors. It also subscribes to the "addMajor" bus so the list reloads after
 * an addition, and onDestroy disposes that subscription. Every network call has the same shape: a
 * blocking NoHttp request inside Flowable.create on the io scheduler, mapped to the response body
 * and handled on the main thread. The activity and its inner adapter share a key-to-name map,
 * which getMajors replaces wholesale through setItems and the remove button edits in place.
 */
package com.talnedex.www.ncee.user;

import android.content.Intent;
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
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Major;
import com.talnedex.www.ncee.search.MajorDetailActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.JavaBeanRequest;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class UserConcernMajorActivity extends AppCompatActivity {
    /**
     * Sorted by key, so list position i shows the i-th key in ascending order. It is handed to the
     * adapter in onCreate, but each getMajors reply swaps in a new map, after which this field is
     * no longer what the list shows.
     */
    private Map<String, String> majors = new TreeMap<String, String>();
    private UserConcernMajorActivity.SimpleItemRecyclerViewAdapter adapter;
    /**
     * The "addMajor" bus subscription, disposed in onDestroy.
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

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("关注的专业");
        middleText.setVisibility(View.VISIBLE);

        TextView endText = findViewById(R.id.toolbar_end);
        endText.setText("增加");
        endText.setVisibility(View.VISIBLE);
        // The "增加" button opens the major list with type "concern". This screen reloads only when
        // an "addMajor" event arrives, since nothing reloads it on return.
        endText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserConcernMajorActivity.this, MajorListActivity.class);
                intent.putExtra("title", getString(R.string.major_title));
                intent.putExtra("type", "concern");
                startActivity(intent);
            }
        });

        // Set up the RecyclerView
        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(UserConcernMajorActivity.this);
        // Fixed size tells the RecyclerView that adapter changes cannot alter its own size, so it
        // can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new SimpleItemRecyclerViewAdapter(majors);
        recyclerView.setAdapter(adapter);

        // First load; the bus subscription below handles every later reload.
        getMajors();

        // Reload the list when a major has been added elsewhere
        d1 = RxBus.getDefault().toObservable("addMajor", Event.class).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object object) throws Exception {
                getMajors();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            // The up arrow enabled in onCreate simply finishes this screen rather than navigating
            // to a parent.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops bus events from calling getMajors, which would update the adapter, after
        // the screen is destroyed.
        d1.dispose();
    }

    /**
     * Fetches the whole key-to-name map and hands it to the adapter. Calls are not cancelled, so
     * if two overlap, each reply calls setItems and the later one wins.
     */
    private void getMajors() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> mRequest = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getConcernMajor");
                Response<JSONObject> response = NoHttp.startRequestSync(mRequest);
                // A failed request goes to the error consumer; the emitter ignores the onComplete
                // that follows an error.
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
                    // A response with an error code holds no majors, so the list stays as it is.
                    DoError.set(UserConcernMajorActivity.this, jsonObject.getInt("error"));
                    return;
                }
                // The TypeToken keeps the generic type so Gson builds a TreeMap. For example, a
                // reply {"b":"Y","a":"X"} gives keys a then b, so row 0 shows a.
                Type type = new TypeToken<TreeMap<String, String>>(){}.getType();
                Gson gson = new Gson();
                Map<String, String> majors = gson.fromJson(jsonObject.toString(), type);
                adapter.setItems(majors);
            }
        }, new Consumer<Throwable>() {
            // Load failures are dropped without a message, so the list keeps its previous
            // contents.
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }


    /**
     * Rows are addressed by position, and each position becomes a key by copying the key set into
     * a list in iteration order. This depends on the map keeping a stable order between binds.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private Map<String, String> mValues;

        public SimpleItemRecyclerViewAdapter(Map<String, String> items) {
            mValues = items;
        }

        @Override
        public UserConcernMajorActivity.SimpleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                                                    int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_major_list_content, parent, false);
            return new UserConcernMajorActivity.SimpleItemRecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final UserConcernMajorActivity.SimpleItemRecyclerViewAdapter.ViewHolder holder, final int position) {

            // Row text is the value followed directly by the key, so value "X" with key "a" shows
            // "Xa".
            holder.mMajorName.setText(mValues.get(new ArrayList<String>(mValues.keySet()).get(position)) + new ArrayList<>(mValues.keySet()).get(position));
            // The row's key is kept from bind time, so a click or a late reply acts on this row's
            // major even after the map has changed.
            final String key = new ArrayList<>(mValues.keySet()).get(position);
            holder.mMajorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches the major on the io thread, then opens the detail screen with it as
                    // JSON. The concern flag is true because every row here comes from the
                    // followed list.
                    Flowable.create(new FlowableOnSubscribe<Response<Major>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<Major>> e) throws Exception {
                            Request<Major> mRequest = new JavaBeanRequest<>(getString(R.string.url) + "getMajor", Major.class);
                            // The major is requested by its key.
                            mRequest.add("number", key);
                            Response<Major> response = NoHttp.startRequestSync(mRequest);
                            if (response.isSucceed()) {
                                e.onNext(response);
                            } else {
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                            .map(new Function<Response<Major>, Major>() {
                                @Override
                                public Major apply(Response<Major> majorResponse) throws Exception {
                                    return majorResponse.get();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Major>() {
                                @Override
                                public void accept(Major major) throws Exception {
                                    if (major != null) {
                                        Intent intent = new Intent(getApplication(), MajorDetailActivity.class);
                                        intent.putExtra("major", new Gson().toJson(major));
                                        intent.putExtra("concern", true);
                                        startActivity(intent);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // Any failure of the detail fetch, including a non-successful
                                    // response, shows the generic network-error toast.
                                    Toast.makeText(UserConcernMajorActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            });
            holder.mMajorDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail icon reuses the name's click handler, so both run the same
                    // request.
                    holder.mMajorName.performClick();
                }
            });

            // Every row gets the same two fixed icons: a filled star and the remove button.
            holder.mMajorImage.setImageResource(android.R.drawable.star_big_on);
            holder.mMajorConcern.setImageResource(android.R.drawable.presence_busy);
            holder.mMajorConcern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            // Posts the row's key as "major"; the row is removed locally only
                            // after the server confirms.
                            Request<JSONObject> mRequest = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/deleteConcern", RequestMethod.POST);
                            mRequest.add("major", key);
                            Response<JSONObject> response = NoHttp.startRequestSync(mRequest);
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
                                    // An error code is reported here, but the result check below
                                    // runs independently, so removal depends only on "result"
                                    // being true.
                                    if (jsonObject.has("error")) {
                                        DoError.set(UserConcernMajorActivity.this, jsonObject.getInt("error"));
                                    }
                                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                                        // Removes the key from whichever map the adapter currently
                                        // holds, which is the one from the latest setItems.
                                        mValues.remove(key);
                                        // Rebinding every row gives each row's click listeners
                                        // the key now at its position, because removing one key
                                        // shifts every later key down by one.
                                        notifyDataSetChanged();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            });
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows the map size, so removing a key and notifying keeps positions
            // and keys in step.
            return mValues.size();
        }

        /**
         * Replaces the map reference rather than copying it, so later removals by the remove
         * button edit the map passed in here. notifyDataSetChanged then rebinds every row.
         */
        public void setItems(Map<String, String> items) {
            mValues = items;
            notifyDataSetChanged();
        }


        /**
         * Holds the views of one card_major_list_content row, looked up once when the row is
         * inflated and reused on every rebind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mMajorName;
            public final ImageView mMajorImage;
            public final ImageView mMajorDetail;
            public final ImageView mMajorConcern;
            public final LinearLayout mMajorLl;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mMajorLl = view.findViewById(R.id.major_ll);
                mMajorName = view.findViewById(R.id.major_name);
                mMajorImage = view.findViewById(R.id.major_image);
                mMajorDetail = view.findViewById(R.id.major_detail);
                mMajorConcern = view.findViewById(R.id.major_concern);
            }
        }

    }

}
