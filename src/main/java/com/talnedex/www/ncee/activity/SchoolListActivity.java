/*
 * Shows a scrollable list of schools keyed by integer code, starting from a code-to-name map
 * passed in the launching intent. The user can page in more schools, search by name, code,
 * province or feature, follow or unfollow a school, and open its plans. Every server call follows
 * one pattern: a Flowable runs a blocking NoHttp request on the io scheduler, unwraps the body in
 * map, and handles the reply or shows a network-error toast on the main thread. The fields schools
 * and isSearch work with the adapter's map: schools keeps the browse list while the adapter may
 * show search results, and the two menu items swap between them. concernSchools is filled from the
 * server, kept current by star taps and bus events, and decides which rows show a filled star.
 */
package com.talnedex.www.ncee.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.util.pickerview.OptionsPickerView;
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
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * An activity showing a list of schools, with search, paged loading
 * and marking of concerned schools. Touching an item leads to a
 * {@link SchoolDetailActivity} with the school's plans.
 */
public class SchoolListActivity extends AppCompatActivity {

    /**
     * The browse list of code to name. A TreeMap sorts it ascending, so its last key is the
     * highest code. onCreate replaces it with the map from the intent and hands this same object
     * to the adapter, so paging through addValues grows this map too.
     */
    Map<Integer,String> schools = new TreeMap<>();
    /**
     * True while the search bar is open. Paging on scroll is skipped then, so search results are
     * never extended with browse pages.
     */
    private boolean isSearch = false;
    /**
     * Keeps page requests from stacking. The scroll listener sets it before calling getSchools,
     * and both the success and the error handler of getSchools clear it.
     */
    private boolean isLoadingMore = false;
    private EditText text;
    private LinearLayout menuLlSearch;
    private RadioButton schoolSearchCode;
    private RadioButton schoolSearchName;
    private RadioButton schoolSearchProvince;
    private RadioButton schoolSearchFeature;
    /**
     * Picker options cached after the first reply that carries "result". The province and feature
     * lists are requested again only while their list is still empty.
     */
    private ArrayList<String> provinces = new ArrayList<>();
    private ArrayList<String> features = new ArrayList<>();
    private Button schoolSearchButton;
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * Codes of the schools the user follows, mapped to names. getConcernSchools replaces it, star
     * taps and "concern" bus events edit it, and every bind reads it to pick the star icon.
     */
    private Map<Integer,String> concernSchools = new TreeMap<>();
    private LinearLayoutManager linearLayoutManager;
    /**
     * Subscription to the bus's "concern" stream, kept so onDestroy can dispose it.
     */
    private Disposable d1;

    /**
     * Sets up the toolbar, reads the initial school map, wires the four search-type radio buttons
     * and the search button, then creates the list with its paging scroll listener and subscribes
     * to bus updates. The followed-school fetch starts before the adapter exists, but its reply is
     * posted to the main thread, so it runs only after this method has set adapter.
     */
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

        // The launching intent must carry the "schools" extra, a JSON object whose keys are school
        // codes and whose values are names.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Gson turns each JSON key into an Integer code. The TreeMap keeps the codes sorted, which
        // paging relies on to find the highest loaded code.
        schools = new Gson().fromJson(bundle.getString("schools"),new TypeToken<TreeMap<Integer,String>>() {}.getType());

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("高校列表");
        middleText.setVisibility(View.VISIBLE);
        menuLlSearch = findViewById(R.id.school_ll_search);
        text = findViewById(R.id.school_search_text);
        // Hides the soft keyboard whenever the search field loses focus. The radio listeners below
        // call clearFocus, so choosing a search type also closes the keyboard.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(text.getApplicationWindowToken(), 0);
                    }
                }
            }
        });

        // Name and code searches take typed text. Choosing either one clears the field and enables
        // it again, since a province or feature choice leaves it disabled.
        schoolSearchName = findViewById(R.id.school_search_name);
        schoolSearchName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    text.clearFocus();
                    text.setText("");
                    text.setEnabled(true);
                }
            }
        });
        schoolSearchCode = findViewById(R.id.school_search_code);
        schoolSearchCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    text.clearFocus();
                    text.setText("");
                    text.setEnabled(true);
                }
            }
        });
        schoolSearchProvince = findViewById(R.id.school_search_province);
        // This is a click listener rather than a checked-change one, so tapping the already
        // checked province button opens the picker again. The text field is disabled here and gets
        // its value only from the picker.
        schoolSearchProvince.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(schoolSearchProvince.isChecked()){
                    text.clearFocus();
                    text.setText("");
                    text.setEnabled(false);

                    // The list is fetched only while the cache is empty. After a reply with
                    // "result" has filled it, the else branch shows the picker from the cached
                    // list without any request.
                    if(provinces.size()==0){
                        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"getProvinces");
                                Response<JSONObject> response = NoHttp.startRequestSync(request);
                                if(response.isSucceed()){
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
                                        // A reply without "result" leaves the cache empty and
                                        // opens no picker, so the next tap sends the request
                                        // again.
                                        if(jsonObject.has("result")){
                                        provinces = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<String>>(){}.getType());
                                        OptionsPickerView pvOptions = new OptionsPickerView(SchoolListActivity.this);
                                        pvOptions.setTitle("选择省份");
                                        pvOptions.setPicker(provinces);
                                        pvOptions.setCyclic(false);
                                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                            @Override
                                            public void onOptionsSelect(int options1, int option2, int options3) {
                                                // options1 is the index of the chosen row in
                                                // provinces, the same list that was given to
                                                // setPicker.
                                                text.setText(provinces.get(options1));
                                            }
                                        });
                                        pvOptions.show();}

                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // A failed request, or an exception while unwrapping or
                                        // handling the reply, ends here with a network-error
                                        // toast. The cache stays as it was.
                                        Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }else{
                        OptionsPickerView pvOptions = new OptionsPickerView(SchoolListActivity.this);
                        pvOptions.setTitle("选择省份");
                        pvOptions.setPicker(provinces);
                        pvOptions.setCyclic(false);
                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                text.setText(provinces.get(options1));
                            }
                        });
                        pvOptions.show();
                    }

                }
            }
        });
        schoolSearchFeature = findViewById(R.id.school_search_feature);
        // Follows the same flow as the province button, but with the features list, its own picker
        // title and the "getFeatures" endpoint.
        schoolSearchFeature.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(schoolSearchFeature.isChecked()){
                    text.clearFocus();
                    text.setText("");
                    text.setEnabled(false);

                    if(features.size()==0){
                        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"getFeatures");
                                Response<JSONObject> response = NoHttp.startRequestSync(request);
                                if(response.isSucceed()){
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
                                        if(jsonObject.has("result")){
                                        features = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<String>>(){}.getType());
                                        OptionsPickerView pvOptions = new OptionsPickerView(SchoolListActivity.this);
                                        pvOptions.setTitle("选择学校特色");
                                        pvOptions.setPicker(features);
                                        pvOptions.setCyclic(false);
                                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                            @Override
                                            public void onOptionsSelect(int options1, int option2, int options3) {
                                                text.setText(features.get(options1));
                                            }
                                        });
                                        pvOptions.show();}
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }else{
                        OptionsPickerView pvOptions = new OptionsPickerView(SchoolListActivity.this);
                        pvOptions.setTitle("选择学校特色");
                        pvOptions.setPicker(features);
                        pvOptions.setCyclic(false);
                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                text.setText(features.get(options1));
                            }
                        });
                        pvOptions.show();
                    }
                }
            }
        });
        schoolSearchButton = findViewById(R.id.school_search_button);
        // Hides the keyboard, then searches on the server only when the field holds at least two
        // characters. With fewer characters a toast is shown and nothing is sent.
        schoolSearchButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive()){imm.hideSoftInputFromWindow(text.getApplicationWindowToken() , 0);}

                // length()>1 means two or more characters: "ab" passes, while "a" or an empty
                // field does not.
                if(text.getText().toString().length()>1){
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"getSearchSchools");
                            request.add("fix",text.getText().toString());
                            // The type parameter follows whichever search radio button is checked.
                            // With none checked, no type is sent.
                            if(schoolSearchName.isChecked()){request.add("type","name");}
                            if(schoolSearchCode.isChecked()){request.add("type","code");}
                            if(schoolSearchProvince.isChecked()){request.add("type","province");}
                            if(schoolSearchFeature.isChecked()){request.add("type","feature");}
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if(response.isSucceed()){
                                e.onNext(response);
                            }else{
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER)
                            .subscribeOn(Schedulers.io())
                            .map(new Function<Response<JSONObject>, Map<Integer, String>>() {
                                @Override
                                public Map<Integer, String> apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                    // The whole reply object is read as the result map, with Gson
                                    // parsing each key as an Integer code.
                                    return new Gson().fromJson(jsonObjectResponse.get().toString(), new TypeToken<TreeMap<Integer,String>>() {}.getType());
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Map<Integer, String>>() {
                                @Override
                                public void accept(Map<Integer, String> integerStringMap) throws Exception {
                                    // Search results replace only the adapter's map. schools still
                                    // holds the browse list, which the restore menu item puts
                                    // back.
                                    adapter.setValues(integerStringMap);
                                    // An empty result still replaces the list and leaves it blank.
                                    // The toast tells the user that nothing matched.
                                    if(integerStringMap.size()==0){Toast.makeText(getApplicationContext(),"没有找到符合条件的学校!",Toast.LENGTH_SHORT).show();}
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }else{
                    Toast.makeText(getApplicationContext(),"筛选条件不能小于2个字符!",Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Followed schools are loaded only for a user with a stored phone number. Otherwise
        // concernSchools stays empty and every star shows off.
        if(ShareUser.getUser(getApplicationContext()).getTel()!=null){
            getConcernSchools();
        }

        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        linearLayoutManager =  new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter receives the schools map itself, not a copy. While browsing, addValues
        // therefore writes new pages into schools.
        adapter = new SimpleItemRecyclerViewAdapter(schools);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging happens only in browse mode.
                if(!isSearch){
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = linearLayoutManager.getItemCount();

                    // Loads the next page when the last visible row is within five of the end
                    // while scrolling down. With 40 rows, reaching row 35 triggers a load, because
                    // 35 >= 40-5. isLoadingMore then blocks repeats until the reply or error
                    // arrives.
                    if(lastVisibleItem>=(totalItemCount-5) && dy>0 && !isLoadingMore){
                        isLoadingMore = true;
                        // The highest code is the last key of the sorted map. With loaded codes
                        // 10001 to 10020, the request sends number 10020.
                        List<Integer> keys = Arrays.asList(schools.keySet().toArray(new Integer[schools.size()]));
                        getSchools(keys.get(keys.size()-1));
                    }
                }
            }
        });
        // Bus events keep the stars in step with follow changes made outside this list. The
        // payload is read as a list: a first item of 0 means unfollow and anything else means
        // follow, the second item is the code and the third is the name. Every row is rebound
        // afterwards.
        d1 = RxBus.getDefault().
                toObservable("concern", Event.class).
                subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        List<Object> concern = (ArrayList<Object>)o;
                        if(Integer.parseInt(String.valueOf(concern.get(0)))==0){
                            concernSchools.remove(Integer.parseInt(String.valueOf(concern.get(1))));
                        }else{
                            concernSchools.put(Integer.parseInt(String.valueOf(concern.get(1))), String.valueOf(concern.get(2)));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops bus delivery to this activity once it is destroyed.
        d1.dispose();
    }
    /**
     * Inflates the menu that holds the search and restore items handled below. Returning true
     * shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.school_list_menu, menu);
        return true;
    }
    /**
     * The search and restore items switch between browse and search mode, home closes the
     * activity, and any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case R.id.school_list_search:
                if(!isSearch){
                    menuLlSearch.setVisibility(View.VISIBLE);
                    isSearch = true;
                    // On entering search, the map the adapter shows is saved as the browse list,
                    // so a later restore returns to the list as far as it had been paged. The
                    // check compares object references, not contents.
                    if(schools!=adapter.getValues()){
                        schools = adapter.getValues();
                    }
                }
                break;
            case R.id.school_list_restore:
                if(isSearch){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()){imm.hideSoftInputFromWindow(text.getApplicationWindowToken() , 0);}

                    // Restore hides the search bar and re-enables paging.
                    menuLlSearch.setVisibility(View.GONE);
                    isSearch = false;
                    // The saved browse list is put back only when the adapter holds a different
                    // map object, such as search results.
                    if(schools!=adapter.getValues()){
                        adapter.setValues(schools);
                    }
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Binds the code-to-name map to cards. Each row's position indexes the map's sorted key order.
     * A row loads its picture, opens the school's plans when tapped, and toggles following from
     * its star.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Either the activity's browse map or a search-result map. setValues replaces it and
         * addValues extends it in place.
         */
        private Map<Integer,String> mValues;

        public SimpleItemRecyclerViewAdapter(Map<Integer,String> schools) {
            mValues = schools;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_school_list_content, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Fills one card with the code and name of the key at this position, a placeholder picture
         * that the school image replaces when it arrives, and a star drawn from concernSchools.
         * The click listeners are set again on every bind, so they read the row's current code.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Position maps to the key at that index in sorted order: with keys 101, 205 and 310,
            // position 1 shows 205. The key list is rebuilt on each call.
            holder.mSchoolCode.setText(String.valueOf(new ArrayList<Integer>(mValues.keySet()).get(position)));
            holder.mSchoolName.setText(mValues.get(new ArrayList<Integer>(mValues.keySet()).get(position)));
            holder.mSchoolPic.setImageResource(R.mipmap.ic_launcher);
            // The picture is tagged with the code it is loaded for, so a late reply for a row that
            // was rebound since does not land on it.
            final String picCode = holder.mSchoolCode.getText().toString();
            holder.mSchoolPic.setTag(picCode);
            // The star reads the code back from the text set just above and looks it up in
            // concernSchools.
            if(concernSchools.containsKey(Integer.parseInt(holder.mSchoolCode.getText().toString()))){
                holder.mSchoolConcern.setImageResource(android.R.drawable.btn_star_big_on);
            }else{
                holder.mSchoolConcern.setImageResource(android.R.drawable.btn_star_big_off);
            }

            // The picture is requested on every bind and scaled on the io thread. A failure is
            // ignored and leaves the placeholder showing.
            Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
                @Override
                public void subscribe(FlowableEmitter<Response<Bitmap>> e) throws Exception {
                    Request<Bitmap> request = NoHttp.createImageRequest(getString(R.string.url)+"image/school/"+picCode+".jpg");
                    request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                    Response<Bitmap> response = NoHttp.startRequestSync(request);
                    if(response.isSucceed()){
                        e.onNext(response);
                    }else{
                        e.tryOnError(response.getException());
                    }
                    e.onComplete();
                }
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Response<Bitmap>, Bitmap>() {
                        @Override
                        public Bitmap apply(Response<Bitmap> bitmapResponse) throws Exception {
                            Bitmap bitmap = bitmapResponse.get();
                            if(bitmap!=null){
                                // Scales to exactly 50 by 50 pixels with filtering, whatever the
                                // source's aspect ratio. A null body skips scaling and is returned
                                // unchanged.
                                bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
                            }
                            return bitmap;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            // A null bitmap is skipped, and so is a reply whose code no longer
                            // matches the picture's tag.
                            if(bitmap!=null && picCode.equals(holder.mSchoolPic.getTag())){
                                holder.mSchoolPic.setImageBitmap(bitmap);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    });

            // Tapping the row fetches the school's plans. SchoolDetailActivity opens only when the
            // reply has "result"; a reply without it does nothing.
            holder.mSchoolLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"getSchoolPlans");
                            request.add("school",holder.mSchoolCode.getText().toString());
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if(response.isSucceed()){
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
                                    if(jsonObject.has("result")) {
                                        Intent intent = new Intent(SchoolListActivity.this, SchoolDetailActivity.class);
                                        // The detail screen receives the plans JSON text, the
                                        // name, the code and whether concernSchools holds the code
                                        // at the moment the reply arrives.
                                        intent.putExtra("schoolPlanes", jsonObject.getString("result"));
                                        intent.putExtra("schoolName", holder.mSchoolName.getText());
                                        intent.putExtra("schoolCode", holder.mSchoolCode.getText());
                                        intent.putExtra("concern", concernSchools.containsKey(Integer.parseInt(holder.mSchoolCode.getText().toString())));
                                        startActivity(intent);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            });

            holder.mSchoolConcern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The school and whether it is followed are taken at the tap, so a second tap
                    // or a rebound row before the reply cannot flip another or the same school.
                    final int code = Integer.parseInt(holder.mSchoolCode.getText().toString());
                    final String name = holder.mSchoolName.getText().toString();
                    final boolean concerned = concernSchools.containsKey(code);
                    // Without a stored phone number, the tap opens the login screen and sends
                    // nothing.
                    if(ShareUser.getUser(getApplicationContext()).getTel()==null){
                        Intent intent = new Intent(getApplication(), UserLoginActivity.class);
                        startActivity(intent);
                    }else{
                        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                Request<JSONObject> request;
                                // Whether to add or delete was decided from the local concern state
                                // at the tap.
                                if(concerned){
                                    request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"user/deleteConcern", RequestMethod.POST);
                                }else{
                                    request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"user/addConcern", RequestMethod.POST);
                                }
                                // The code captured at the tap is sent as the school parameter.
                                request.add("school",code);
                                Response<JSONObject> response = NoHttp.startRequestSync(request);
                                if(response.isSucceed()){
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
                                            // Any error code in the reply goes to DoError, and the
                                            // result is still checked afterwards.
                                            DoError.set(SchoolListActivity.this,jsonObject.getInt("error"));
                                        }
                                        if(jsonObject.has("result")){
                                            // `concernSchools` takes the state decided at the tap
                                            // only when the server returns result true, and the star
                                            // shows the map for the school the row shows now. A false
                                            // or missing result leaves both unchanged.
                                            if(jsonObject.getBoolean("result")){
                                                if(concerned){
                                                    concernSchools.remove(code);
                                                }else{
                                                    concernSchools.put(code, name);
                                                }
                                                holder.mSchoolConcern.setImageResource(concernSchools.containsKey(Integer.parseInt(holder.mSchoolCode.getText().toString()))
                                                        ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
                                                // An "addSchool" event is posted on the bus after
                                                // every successful change, whether the school was
                                                // followed or unfollowed.
                                                RxBus.getDefault().post(new Event("addSchool",1));
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // A network failure leaves concernSchools and the star
                                        // unchanged.
                                        Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_LONG).show();
                                    }
                                });

                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count follows the current map, so setValues and addValues both change the number
            // of rows.
            return mValues.size();
        }

        /**
         * Holds a card's views, which are looked up once per inflated card and reused on each
         * bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final LinearLayout mSchoolLl;
            public final TextView mSchoolCode;
            public final TextView mSchoolName;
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

        /**
         * Returns the map object itself. The activity compares it by reference with schools to
         * tell search results from the browse list.
         */
        public Map<Integer,String> getValues(){
            return mValues;
        }
        /**
         * Replaces the map and rebinds every row. The previous map object is left untouched.
         */
        public void setValues(Map<Integer,String> schools) {
            mValues = schools;
            notifyDataSetChanged();
        }

        /**
         * Merges into the current map in place. A code already present gets its name replaced
         * instead of adding a second row, and in the TreeMaps this activity passes, new codes sort
         * into order.
         */
        public void addValues(Map<Integer,String> schools){
            mValues.putAll(schools);
            notifyDataSetChanged();
        }
    }

    /**
     * Fetches a page of schools for the given code and merges it into the adapter. isLoadingMore
     * is cleared on success and on failure so that scrolling can request again.
     */
    private void getSchools(int number){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"getSchools");
                // number is the highest loaded code, taken from the scroll listener.
                request.add("number",number);
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
                    e.onNext(response);
                }else{
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, Map<Integer, String>>() {
                    @Override
                    public Map<Integer, String> apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Gson reads the reply object as a sorted map, parsing each key as an
                        // Integer code.
                        return new Gson().fromJson(jsonObjectResponse.get().toString(), new TypeToken<TreeMap<Integer,String>>(){}.getType());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<Integer, String>>() {
                    @Override
                    public void accept(Map<Integer, String> newSchools) throws Exception {
                        // An empty page leaves the list as it is, so the next scroll near the end
                        // sends the same number again.
                        if(newSchools.size()>0){
                            adapter.addValues(newSchools);
                        }
                        isLoadingMore = false;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(getApplicationContext(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        isLoadingMore = false;
                    }
                });
    }

    /**
     * Loads the user's followed schools and replaces concernSchools with the reply read as a
     * code-to-name map, then rebinds every row so the stars match.
     */
    private void getConcernSchools(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url)+"user/getConcernSchool");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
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
                            DoError.set(SchoolListActivity.this, jsonObject.getInt("error"));
                        }
                        // This replaces the map instead of merging into it, so follows made
                        // locally but missing from the reply are dropped.
                        concernSchools = new Gson().fromJson(jsonObject.toString(),new TypeToken<TreeMap<Integer,String>>() {}.getType());
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(SchoolListActivity.this,getString(R.string.net_error),Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
