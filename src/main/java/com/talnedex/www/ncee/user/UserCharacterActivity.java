/*
 * Shows a set of six trend results handed in by the launching screen, then lists majors grouped by
 * trend type and opens a detail screen when a major is tapped. onCreate parses the "result" extra
 * into the characters list, fills six fixed rows, sets up the RecyclerView on an empty map and
 * starts two background requests. getCharacterMajors swaps the adapter's data when it returns.
 * getConcernMajors fills concernMajors, which is read only later, when a major is tapped, to pass
 * a followed flag along. Every RxJava subscription goes into one CompositeDisposable, which
 * onDestroy disposes.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Character;
import com.talnedex.www.ncee.entity.Major;
import com.talnedex.www.ncee.search.MajorDetailActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.JavaBeanRequest;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class UserCharacterActivity extends AppCompatActivity {
    /**
     * Parsed from the "result" extra; indexes 0 to 5 are bound to fixed views, so the screen is
     * only filled when the list holds exactly six entries.
     */
    private List<Character> characters;
    /**
     * Starts empty, so the adapter shows zero rows until the server answers. The outer key is the
     * row title, and the inner map goes from a major number to the name shown. getCharacterMajors
     * replaces it with a new map.
     */
    private Map<String, Map<String, String>> characterMajors = new HashMap<>();
    /**
     * Keys are major numbers, checked with containsKey on a tap. It stays empty until
     * getConcernMajors succeeds, so a tap before then, or after a failure, passes false.
     */
    private Map<String, String> concernMajors = new TreeMap<>();
    /**
     * Stays null when the list does not hold six entries, because it is only built inside that
     * branch.
     */
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * The requests this screen starts, disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_chatacter);
        Intent intent = getIntent();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("职业倾向结果");
        middleText.setVisibility(View.VISIBLE);
        // The launching intent must carry a "result" string holding a JSON array of Character
        // objects; Gson turns it into a List through the TypeToken's generic type.
        characters = new Gson().fromJson(intent.getExtras().getString("result"),new TypeToken<List<Character>>(){}.getType());
        // With any other size, no view is filled, no adapter is built and neither request starts,
        // so the screen shows only its layout and toolbar.
        if (characters.size() == 6) {
            ((TextView) findViewById(R.id.user_character_type_1)).setText(characters.get(0).getName() + characters.get(0).getType());
            ((TextView) findViewById(R.id.user_character_type_2)).setText(characters.get(1).getName() + characters.get(1).getType());
            ((TextView) findViewById(R.id.user_character_type_3)).setText(characters.get(2).getName() + characters.get(2).getType());
            ((TextView) findViewById(R.id.user_character_type_4)).setText(characters.get(3).getName() + characters.get(3).getType());
            ((TextView) findViewById(R.id.user_character_type_5)).setText(characters.get(4).getName()  + characters.get(4).getType());
            ((TextView) findViewById(R.id.user_character_type_6)).setText(characters.get(5).getName() + characters.get(5).getType());

            ((TextView) findViewById(R.id.user_character_result_1)).setText(String.valueOf(characters.get(0).getResult()));
            ((TextView) findViewById(R.id.user_character_result_2)).setText(String.valueOf(characters.get(1).getResult()));
            ((TextView) findViewById(R.id.user_character_result_3)).setText(String.valueOf(characters.get(2).getResult()));
            ((TextView) findViewById(R.id.user_character_result_4)).setText(String.valueOf(characters.get(3).getResult()));
            ((TextView) findViewById(R.id.user_character_result_5)).setText(String.valueOf(characters.get(4).getResult()));
            ((TextView) findViewById(R.id.user_character_result_6)).setText(String.valueOf(characters.get(5).getResult()));

            ((TextView) findViewById(R.id.user_character_content_1)).setText(characters.get(0).getContent());
            // Each content view opens a dialog with the full description of its entry. The index
            // is fixed per listener, and the list is read at click time, not when the listener is
            // created.
            findViewById(R.id.user_character_content_1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("倾向描述",characters.get(0).getContent());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
            ((TextView) findViewById(R.id.user_character_content_2)).setText(characters.get(1).getContent());
            findViewById(R.id.user_character_content_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("倾向描述",characters.get(1).getContent());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
            ((TextView) findViewById(R.id.user_character_content_3)).setText(characters.get(2).getContent());
            findViewById(R.id.user_character_content_3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("倾向描述",characters.get(2).getContent());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
            ((TextView) findViewById(R.id.user_character_content_4)).setText(characters.get(3).getContent());
            findViewById(R.id.user_character_content_4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("倾向描述",characters.get(3).getContent());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
            ((TextView) findViewById(R.id.user_character_content_5)).setText(characters.get(4).getContent());
            findViewById(R.id.user_character_content_5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("倾向描述",characters.get(4).getContent());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
            ((TextView) findViewById(R.id.user_character_content_6)).setText(characters.get(5).getContent());
            findViewById(R.id.user_character_content_6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("倾向描述",characters.get(5).getContent());
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
            // setHasFixedSize tells RecyclerView that changes in the adapter do not change its own
            // size, so a data swap does not trigger a fresh layout of the list's bounds.
            RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter is built before the requests start so that setValues in the response
            // callback always has a target.
            adapter = new SimpleItemRecyclerViewAdapter(characterMajors);
            recyclerView.setAdapter(adapter);
            // The two requests run on separate io threads, and either may finish first. This is
            // harmless because concernMajors is only read when a major is clicked.
            getCharacterMajors();
            getConcernMajors();
        }
    }

    /**
     * A blocking NoHttp call inside Flowable.create runs on an io thread and emits one response or
     * an error. The body JSON is mapped out, then parsed and handed to the adapter on the main
     * thread.
     */
    private void getCharacterMajors() {
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getCharacterMajors");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    // tryOnError sends the failure to the error consumer below. It does nothing if
                    // the subscription was already disposed, so a request finishing after
                    // onDestroy does not raise an undeliverable error.
                    e.tryOnError(response.getException());
                }
                // This ends the stream of a single item. After an error it has no effect, because
                // the stream is already terminated.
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
                            // A LinkedHashMap keeps the order of the JSON keys, and rows follow
                            // it. For example, {"A":{"1":"x"},"B":{"2":"y"}} gives row 0 titled A
                            // with major x, and row 1 titled B with major y.
                            characterMajors = new Gson().fromJson(jsonObject.toString(),new TypeToken<LinkedHashMap<String, Map<String, String>>>(){}.getType());
                          adapter.setValues(characterMajors);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Any failure reaches this toast, whether from the network, from the
                            // map step or from Gson parsing, and the list stays empty.
                            Toast.makeText(UserCharacterActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                ));
    }
    /**
     * The home id is the toolbar's up arrow, enabled in onCreate. It closes this screen, and any
     * other item goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the container cancels every pending request, including ones started by major
        // clicks, so no callback opens a screen or shows a toast after this activity is gone.
        disposables.dispose();
    }
    /**
     * Shows one row per outer key of the map. Each row is titled with the key and holds one
     * tappable TextView per major in its inner map.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * This is the same map object the activity passes in; setValues replaces the reference
         * without copying.
         */
        private Map<String, Map<String, String>> mValues;

        public SimpleItemRecyclerViewAdapter(Map<String, Map<String, String>> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_character_major, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The position is turned into a key by copying the key set into a list. This relies on
            // the map iterating in the same order on every call. For example, with keys [A, B, C],
            // position 1 gives B.
            holder.mType.setText(new ArrayList<String>(mValues.keySet()).get(position));
            // Holders are recycled, so the major views of the previous row are removed before this
            // row's are added; otherwise they would pile up.
            holder.mLi.removeAllViews();
            // This copies the keys a second time to look up the inner map for the same key. The
            // null check covers a key mapped to a JSON null.
            Map<String, String> majors = mValues.get(new ArrayList<String>(mValues.keySet()).get(position));
            if (majors != null) {
                // The inner keys are major numbers and the values are display names. Each number
                // is captured by its own click listener.
                for (final String number : majors.keySet()) {
                    TextView majorTv = new TextView(UserCharacterActivity.this);
                    majorTv.setText(majors.get(number));
                    majorTv.setTextSize(12);
                    majorTv.setBackgroundResource(R.mipmap.button_orangestroke_normal);
                    // A click fetches the full record of that major by its number and opens the
                    // detail screen. The request is tied to the activity's disposables, not to the
                    // row.
                    majorTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            disposables.add(Flowable.create(new FlowableOnSubscribe<Response<Major>>() {
                                @Override
                                public void subscribe(@io.reactivex.annotations.NonNull FlowableEmitter<Response<Major>> e) throws Exception {
                                    // JavaBeanRequest parses the response body straight into a
                                    // Major, so the map step below just unwraps it.
                                    Request<Major> request = new JavaBeanRequest<>(getString(R.string.url) + "getMajor",Major.class);
                                    request.add("number",number);
                                    Response<Major> response = NoHttp.startRequestSync(request);
                                    if (response.isSucceed()) {
                                        e.onNext(response);
                                    } else {
                                        // A failure here reaches the toast below, which shows the
                                        // exception's own message instead of the fixed network
                                        // error text.
                                        e.tryOnError(response.getException());
                                    }
                                    e.onComplete();
                                }
                            }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                                    .map(new Function<Response<Major>, Major>() {
                                        @Override
                                        public Major apply(@io.reactivex.annotations.NonNull Response<Major> majorResponse) throws Exception {
                                            return majorResponse.get();
                                        }
                                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Major>() {
                                @Override
                                public void accept(@io.reactivex.annotations.NonNull Major major) throws Exception {
                                    // The detail screen only opens when a Major was actually
                                    // parsed.
                                    if (major != null) {
                                        Intent intent = new Intent(getApplication(), MajorDetailActivity.class);
                                        // The Major travels to the detail screen as a JSON string.
                                        // "concern" reflects concernMajors at the moment of the
                                        // tap, so it can be false if that request has not finished
                                        // yet.
                                        intent.putExtra("major",new Gson().toJson(major));
                                        intent.putExtra("concern",concernMajors.containsKey(number));
                                        startActivity(intent);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                                    Toast.makeText(UserCharacterActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }));
                        }
                    });
                    holder.mLi.addView(majorTv);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The row count equals the number of outer keys, which is zero until
            // getCharacterMajors delivers.
            return mValues.size();
        }

        /**
         * notifyDataSetChanged redraws every row, since the new map can differ in both size and
         * order.
         */
        public void setValues(Map<String, Map<String, String>> characterMajors) {
            this.mValues = characterMajors;
            //刷新RecyclerView
            this.notifyDataSetChanged();
        }

        /**
         * Caches the title view and the container that onBindViewHolder fills with major views.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mType;
            public final LinearLayout mLi;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mType = view.findViewById(R.id.character_major_type);
                mLi = view.findViewById(R.id.character_major_ll);
            }
        }
    }
    /**
     * Asks the server for the majors the user follows, with type=major, using the same io-thread
     * pattern as getCharacterMajors, and stores the result for later click handling.
     */
    private void getConcernMajors() {
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getConcern");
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
                     }
                ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                               @Override
                               public void accept(JSONObject jsonObject) throws Exception {
                                   // When the response has an "error" field, its integer code goes
                                   // to DoError.set. Parsing still runs on the same object
                                   // afterward.
                                   if (jsonObject.has("error")) {
                                       DoError.set(UserCharacterActivity.this, jsonObject.getInt("error"));
                                   }
                                   // A TreeMap sorts keys by string order. Only containsKey is
                                   // used on it, so the order does not matter here.
                                   concernMajors = new Gson().fromJson(jsonObject.toString(), new TypeToken<TreeMap<String, String>>() {
                                   }.getType());
                               }
                           }, new Consumer<Throwable>() {
                               // Failures are dropped without notice, and concernMajors keeps its
                               // previous value, empty at first, so detail screens are told the
                               // major is not followed.
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                               }
                           }
                ));
    }
}
