/*
 * Lists question types fetched from the server, each with a description, and opens a type's
 * questions when tapped. onCreate binds an adapter to the empty types list and calls
 * getQuestionTypes, which reads a JSON object whose keys become types and whose values become
 * descriptions, then gives types to the adapter. A tap requests that type's first page and, if the
 * result text is longer than two characters, starts QuestionListActivity with the type and the raw
 * result JSON as extras. Requests run on an IO thread and their results are handled on the main
 * thread.
 */
package com.talnedex.www.ncee.search;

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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.yanzhenjie.nohttp.NoHttp;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QuestionTypeActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * types and descriptions are parallel: descriptions[i] is the text for types[i]. Binding reads
     * both by the same position, so they must keep equal size.
     */
    private List<String> types=new ArrayList<>();
    private List<String> descriptions=new ArrayList<>();
    /**
     * Created in onCreate with the empty types list; getQuestionTypes later gives it the filled
     * one through setItem.
     */
    private SimpleItemRecyclerViewAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_type);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        final TextView middleText=findViewById(R.id.toolbar_middle);
        middleText.setText("志愿填报问题库");
        middleText.setVisibility(View.VISIBLE);

        recyclerView=findViewById(R.id.recycle_list_container);
        final LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Starts with zero rows until the type request answers.
        adapter=new SimpleItemRecyclerViewAdapter(types);
        recyclerView.setAdapter(adapter);
        // Starts the type request last, after the adapter exists, because the reply calls
        // adapter.setItem.
        getQuestionTypes();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean isDone=true;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isDone=super.onOptionsItemSelected(item);
                break;
        }
        return isDone;
    }
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private List<String> mValues;

        public SimpleItemRecyclerViewAdapter(List<String> items) {
            mValues = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mType;
            public final TextView mContext;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mType = view.findViewById(R.id.question_list_type);
                mContext = view.findViewById(R.id.question_list_context);
            }
        }

        @Override
        public QuestionTypeActivity.SimpleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_question_list_content, parent, false);
            return new QuestionTypeActivity.SimpleItemRecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final QuestionTypeActivity.SimpleItemRecyclerViewAdapter.ViewHolder holder, final int position) {

            // Type names are shown in red.
            holder.mType.setTextColor(getResources().getColor(R.color.red));
            holder.mType.setText(mValues.get(position));
            // Relies on descriptions lining up index for index with mValues.
            holder.mContext.setText(descriptions.get(position));
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the first page of the tapped type before opening the list screen. No
                    // "id" is sent, unlike the paging request there. The type is taken at the tap,
                    // so a holder rebound before the reply cannot change it.
                    final String type=types.get(holder.getAdapterPosition());
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            final Request<JSONObject> request=NoHttp.createJsonObjectRequest(getString(R.string.url)+"getQuestions");
                            request.add("type",type);
                            final Response<JSONObject> response=NoHttp.startRequestSync(request);
                            if (response.isSucceed()){
                                e.onNext(response);
                            }else {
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
                                    // The result must be longer than two characters, so an empty
                                    // array "[]" (length 2) opens nothing and shows no toast,
                                    // while "[{...}]" opens the list.
                                    if (jsonObject.has("result")&&jsonObject.getString("result").length()>2){
                                        Intent intent=new Intent(QuestionTypeActivity.this,QuestionListActivity.class);
                                        intent.putExtra("type",type);
                                        // The result is passed on as raw JSON text, and
                                        // QuestionListActivity parses it as its first page.
                                        intent.putExtra("question",jsonObject.getString("result"));
                                        startActivity(intent);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    // A failed request shows its exception message and nothing
                                    // opens.
                                    Toast.makeText(QuestionTypeActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });

                }
            });
        }
        @Override
        public int getItemCount() {
            return mValues.size();
        }
        /**
         * Replaces the list reference and redraws every row.
         */
        public void setItem(List<String> items){
            mValues=items;
            notifyDataSetChanged();
        }
    }
    /**
     * Fetches the type map with no request parameters and fills types and descriptions from it.
     */
    private void getQuestionTypes(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                final Request<JSONObject> request=NoHttp.createJsonObjectRequest(getString(R.string.url)+"getQuestionType");
                final Response<JSONObject> response=NoHttp.startRequestSync(request);
                // Same pattern as the other requests: success emits the response, failure passes
                // its exception to the error consumer.
                if (response.isSucceed()){
                    e.onNext(response);
                }else {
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
                        // An empty object changes nothing and leaves the list as it was.
                        if (jsonObject.length()>0) {
                            System.out.println(jsonObject.toString());
                            // Keys are the type names, values their descriptions, in server order
                            final Map<String, String> questionType
                                    = new Gson().fromJson(jsonObject.toString(), new TypeToken<LinkedHashMap<String, String>>() {
                            }.getType());
                            // Both lists come from the same LinkedHashMap, so their order matches
                            // index for index; both are set before setItem triggers binding, which
                            // reads descriptions by position.
                            types = new ArrayList<>(questionType.keySet());
                            descriptions = new ArrayList<>(questionType.values());
                            // With no types the adapter keeps its previous list.
                            if (types.size()>0)
                                adapter.setItem(types);
                            System.out.println(types.toString());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Shows the exception's message as a short toast.
                        Toast.makeText(getApplicationContext(),throwable.getMessage(),Toast.LENGTH_SHORT).show();

                    }
                });
    }

}
