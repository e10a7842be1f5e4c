/*
 * Shows the questions of one type, starting from a JSON array passed in the launching intent, and
 * lets the user page further or search. Scrolling near the end calls getQuestions, which asks the
 * server for the next page after the last loaded question's id and appends it to the browse list.
 * The search menu item reveals a search bar, and the search button swaps the adapter's list for
 * the server's matches; the restore item hands the browse list back. The questions field holds the
 * browse list, isSearch decides which list scroll and search replies may touch, and both request
 * kinds are added to a CompositeDisposable that onDestroy disposes.
 */
package com.talnedex.www.ncee.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Question;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuestionListActivity extends AppCompatActivity {

    private TextView searchText;
    private LinearLayout menuLlSearch;
    /**
     * True while the search bar is shown; it stops scroll paging and is the condition a search
     * reply needs before it is applied.
     */
    private boolean isSearch=false;
    /**
     * Set before a page request starts and cleared on both its success and its error, so scroll
     * events during a request do not start a second one.
     */
    private boolean isLoadingMore=false;
    /**
     * Browse list. It is replaced by the intent data in onCreate and handed to the adapter by
     * reference, so appending here changes what the adapter shows until a search swaps the
     * adapter's list.
     */
    private List<Question> questions=new ArrayList<>();
    private String type;
    private SimpleItemRecyclerViewAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Collects the search and paging subscriptions so onDestroy can cancel any still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        final Intent intent=getIntent();
        // The type is shown as the toolbar title and sent with every search and paging request.
        type=intent.getExtras().getString("type");
        // Parses the "question" extra as a JSON array of Question; the same list object becomes
        // the adapter's list at creation.
        questions=new Gson()
                .fromJson(intent.getExtras().getString("question"),
                        new TypeToken<ArrayList<Question>>(){}.getType());
        final TextView middleText=findViewById(R.id.toolbar_middle);
        middleText.setText(type);
        middleText.setVisibility(View.VISIBLE);
        menuLlSearch=findViewById(R.id.question_ll_search);
        searchText=findViewById(R.id.question_search_text);
        // Hides the soft keyboard when the search field loses focus.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()){
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
                    }
                }
            }
        });
        final Button searchButton=findViewById(R.id.question_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fewer than two characters gives a toast and no request; for example "a" has
                // length 1 and is rejected, while "ab" goes through.
                if (searchText.getText()==null || searchText.getText().length()<2){
                    Toast.makeText(QuestionListActivity.this,"最少需要输入两个字",Toast.LENGTH_SHORT).show();
                    return;
                }
                disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                        // Runs on an IO thread because of subscribeOn, so the synchronous NoHttp
                        // call does not block the UI; the search text is read at that moment.
                        final Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"getSearchQuestions");
                        request.add("type",type);
                        request.add("search",searchText.getText().toString());
                        final Response<JSONObject> response=NoHttp.startRequestSync(request);
                        // A successful response is emitted, and a failed one passes its exception
                        // to the error consumer; onComplete after an error has no effect.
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
                            public JSONObject apply(Response<JSONObject> jsonObjectResponse)
                                    throws Exception {
                                // Unwraps the parsed JSON body so the main-thread consumer works
                                // with plain JSON.
                                return jsonObjectResponse.get();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject jsonObject) throws Exception {
                                // A body without "result" is ignored silently, with no toast, and
                                // so is a reply that comes after the search was left.
                                if (jsonObject.has("result")&&isSearch){
                                    final List<Question> searches=new Gson()
                                            .fromJson(jsonObject.getString("result"),
                                                    new TypeToken<ArrayList<Question>>(){}.getType());
                                    // An empty result leaves the current list on screen and only
                                    // shows a toast.
                                    if (searches.size()>0)
                                        adapter.setValues(searches);
                                    else{
                                        Toast.makeText(getApplicationContext(),"没有找到符合条件的问题!",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Any failure, whether network or parsing, shows the same generic
                                // error string.
                                Toast.makeText(getApplicationContext(),getString(R.string.net_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }));
            }
        });
        RecyclerView recyclerView=findViewById(R.id.recycle_list_container);
        linearLayoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter=new SimpleItemRecyclerViewAdapter(questions);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging runs only in browse mode, so search results are never extended.
                if (!isSearch) {
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 items loaded and index 15 the last visible, 15 >= 20 - 5 holds and a
                    // downward scroll (dy > 0) starts a load; at index 14 it does not.
                    int totalItemCount = linearLayoutManager.getItemCount();
                    // Load the next page when within five items of the end
                    if (lastVisibleItem >= totalItemCount - 5 && dy > 0) {
                        // A request is already running, so nothing more is started.
                        if (isLoadingMore) {
                        } else {
                            isLoadingMore = true;
                            getQuestions();
                        }
                    }
                }
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so their callbacks do not run after the activity is gone.
        disposables.dispose();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.school_list_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean isDone=true;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.school_list_search:
                // Entering search keeps the adapter's current list as the browse list; it is
                // normally the same object already, so the assignment rarely runs.
                if (!isSearch) {
                    menuLlSearch.setVisibility(View.VISIBLE);
                    isSearch = true;
                    if (questions!=adapter.getValues())
                        questions=adapter.getValues();
                }
                break;
            case R.id.school_list_restore:
                // Leaving search hides the keyboard and the bar, then gives the adapter the browse
                // list back if search results were showing.
                if (isSearch) {
                    final InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()){
                        imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(),0);
                    }
                    menuLlSearch.setVisibility(View.GONE);
                    isSearch = false;
                    if (questions!=adapter.getValues())
                        adapter.setValues(questions);
                }
                break;
            default:
                isDone=super.onOptionsItemSelected(item);
                break;
        }
        return isDone;
    }

    /**
     * Holds a reference to the list it is given, not a copy; the activity compares lists by
     * identity through getValues to tell browse mode from search results.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private List<Question> mValues;
        public SimpleItemRecyclerViewAdapter(List<Question> items) {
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
        public QuestionListActivity.SimpleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_question_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final QuestionListActivity.SimpleItemRecyclerViewAdapter.ViewHolder holder, final int position) {

            // Numbering is 1-based: position 0 shows as "1." followed by the title.
            holder.mType.setText(String.valueOf(position+1)+"."+mValues.get(position).getTitle());
            // The body is rendered as HTML, and a null body shows as empty text.
            holder.mContext.setText(Html.fromHtml(mValues.get(position).getContext()==null?""
                    :mValues.get(position).getContext()));
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(v.getContext(),QuestionDetailActivity.class);
                    // The position is read at click time, because the bound position may have
                    // moved since binding.
                    intent.putExtra("title",mValues.get(holder.getAdapterPosition()).getTitle());
                    intent.putExtra("context",mValues.get(holder.getAdapterPosition()).getContext());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public List<Question> getValues() {
            return mValues;
        }

        /**
         * Swaps the list reference and redraws every row.
         */
        public void setValues(List<Question> items){
            mValues=items;
            notifyDataSetChanged();
        }
    }
    /**
     * Loads the next page for the current type. The last loaded question's id serves as the cursor
     * for the server.
     */
    private void getQuestions(){
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                final Request<JSONObject> request=NoHttp.createJsonObjectRequest(getString(R.string.url)+"getQuestions");
                request.add("type",type);
                // Reads the last element, so the browse list needs at least one question when a
                // page is requested.
                request.add("id",questions.get(questions.size()-1).getId());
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
                        // Cleared first, so a reply with no new items still lets the next scroll
                        // try again.
                        isLoadingMore=false;
                        // A missing or empty "result" leaves the list unchanged.
                        if (jsonObject.has("result")&&!jsonObject.getString("result").isEmpty()){
                            final List<Question> items=new Gson().fromJson(jsonObject.getString("result"),
                                    new TypeToken<ArrayList<Question>>(){}.getType());
                            // Appends to the browse list in place; setValues then refreshes the
                            // view with the same list, unless search results are shown.
                            questions.addAll(items);
                            // The refresh runs only when the adapter still shows the browse list;
                            // during search the new items are kept for the restore step.
                            if (adapter.getValues()==questions)
                                adapter.setValues(questions);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        isLoadingMore=false;
                        // Shows the exception's own message, unlike the search error toast.
                        Toast.makeText(QuestionListActivity.this,throwable.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }));
    }
}
