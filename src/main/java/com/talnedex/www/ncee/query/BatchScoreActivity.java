/*
 * Shows a list of score lines by year, fetched from the server. onCreate sets up the toolbar,
 * starts the request through getBatchScores and then attaches a RecyclerView whose adapter starts
 * out holding the empty batchScores list. The request runs on an io thread, and its result is
 * parsed with Gson on the main thread and handed to the adapter; a failure shows a toast instead.
 * The subscription is kept in d1 so onDestroy can dispose it.
 */
package com.talnedex.www.ncee.query;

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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.BatchScore;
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

import org.json.JSONObject;

public class BatchScoreActivity extends AppCompatActivity {
    /**
     * Starts out empty so the adapter built in onCreate shows zero rows until the server's list
     * arrives; the success handler then replaces this reference rather than filling the list.
     */
    private List<BatchScore> batchScores = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * The control line request, disposed in onDestroy.
     */
    private Disposable d1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_score);
        Toolbar toolbar = findViewById(R.id.toolbar);
        //显示toolbar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("历年省控分数线");
        middleText.setVisibility(View.VISIBLE);
        // The request starts before the adapter exists, but results are delivered on the main
        // thread through observeOn, so they cannot arrive before onCreate returns and adapter is
        // assigned.
        getBatchScores();
        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new SimpleItemRecyclerViewAdapter(batchScores);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending request so its result is not delivered to a finished activity.
        d1.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's up arrow, enabled in onCreate, closes this screen; every other item goes
        // to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void getBatchScores() {
        // BUFFER keeps the single emitted response if the downstream is not ready yet; at most one
        // item is ever emitted.
        d1 = Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // The endpoint name is appended to the base address held in the url string
                // resource.
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getBatchScores");
                // Blocks the io thread until the response is complete, which is why the work runs
                // under subscribeOn(Schedulers.io()).
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    // On failure the request's exception ends the stream; the onComplete that
                    // follows is ignored because the stream has already terminated.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Unwraps the parsed JSON body so the main-thread consumer works with the
                        // object alone.
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // A body without a result key is ignored, leaving the list as it was.
                        if (jsonObject.has("result")) {
                            // The result value is a JSON array string, which Gson turns into
                            // BatchScore objects through the TypeToken's generic list type.
                            batchScores = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<BatchScore>>() {
                            }.getType());
                            adapter.setValues(batchScores);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure, whether network, parsing or Gson, ends up here and shows
                        // only the generic net_error text.
                        Toast.makeText(BatchScoreActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Holds the current list by reference; setValues swaps in a new list instead of copying
         * items.
         */
        private List<BatchScore> mValues;

        public SimpleItemRecyclerViewAdapter(List<BatchScore> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_batch_score, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Year and score are numbers, turned into text and given a unit suffix, so year 2018
            // with score 520 show as 2018年 and 520分.
            holder.mBatchScoreYear.setText(String.valueOf(mValues.get(position).getYear())+"年");
            holder.mBatchScoreType.setText(mValues.get(position).getType());
            holder.mBatchScoreBatch.setText(mValues.get(position).getBatch());
            holder.mBatchScoreScore.setText(String.valueOf(mValues.get(position).getScore())+"分");
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mBatchScoreYear;
            public final TextView mBatchScoreType;
            public final TextView mBatchScoreBatch;
            public final TextView mBatchScoreScore;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mBatchScoreYear = view.findViewById(R.id.batch_score_year);
                mBatchScoreType = view.findViewById(R.id.batch_score_type);
                mBatchScoreBatch = view.findViewById(R.id.batch_score_batch);
                mBatchScoreScore = view.findViewById(R.id.batch_score_score);
            }
        }

        public void setValues(List<BatchScore> batchScores){
            mValues = batchScores;
            // Refreshes every row, because the new list can differ from the old one in size and
            // content.
            adapter.notifyDataSetChanged();
        }
    }
}
