/*
 * Shows the details of one school, passed as Gson JSON in the "school" extra, together with a
 * "concern" flag saying whether the user already follows it. onCreate fills the header views,
 * starts an asynchronous image load and makes the collapsed toolbar show the school name. The
 * remaining fields appear as a single card in a RecyclerView. The star menu item toggles
 * following: with no stored phone number it opens login; otherwise it posts to an add or delete
 * endpoint off the main thread. When the reply has a true result, it flips the flag and icon and
 * announces the change on RxBus.
 */
package com.talnedex.www.ncee.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.School;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SchoolContentActivity extends AppCompatActivity {

    /**
     * Parsed once in onCreate; the offset listener, the menu handler and the image request all
     * read it later.
     */
    private School school;
    /**
     * Current follow state. It chooses the star icon when the menu is built and the endpoint on a
     * tap, and changes only after a successful reply.
     */
    private boolean concern;
    private Intent intent;
    /**
     * Kept as a field so the image subscriber can set the bitmap whenever the download finishes.
     */
    private ImageView schoolContentIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        AppBarLayout appBarLayout = findViewById(R.id.school_content_app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // Initialised when the anonymous listener is created inside onCreate, so the view is
            // looked up only once.
            private CollapsingToolbarLayout collapsingToolbarLayout=findViewById(R.id.school_content_toolbar_layout);

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // verticalOffset is 0 when the bar is fully expanded and falls to minus the scroll
                // range when it is collapsed. With a range of 300, an offset of -300 shows the
                // name, while -299 clears it.
                if (Math.abs(verticalOffset)>=appBarLayout.getTotalScrollRange()) {
                    collapsingToolbarLayout.setTitle(school.getName());
                }else{
                    collapsingToolbarLayout.setTitle("");
                }
            }
        });

        intent = getIntent();
        // A missing "concern" extra counts as not followed.
        concern = intent.getExtras().getBoolean("concern", false);
        school = new Gson().fromJson(intent.getExtras().getString("school"), School.class);

        schoolContentIcon=findViewById(R.id.school_content_icon);
        // Called after school is assigned because the image URL is built from the school number.
        setSchoolPic();

        TextView schoolName = findViewById(R.id.school_content_name);
        schoolName.setText(school.getName());

        TextView schoolCode = findViewById(R.id.school_content_code);
        schoolCode.setText(String.valueOf(school.getNumber()));

        TextView schoolFeature = findViewById(R.id.school_content_feature);
        // Drops the first and last character of the feature's string form; a list printing as "[a,
        // b]" becomes "a, b". A string form shorter than two characters makes substring throw.
        schoolFeature.setText(school.getFeature().toString().substring(1, school.getFeature().toString().length() - 1));

        TextView schoolTel = findViewById(R.id.school_content_tel);
        schoolTel.setText(school.getTel());

        findViewById(R.id.school_content_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a URL the tap does nothing. With one, an ACTION_VIEW intent lets the
                // system choose an app to open it.
                if (school.getUrl() != null) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(school.getUrl()));
                    startActivity(intent);
                }
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list holds only this school, so the view always shows exactly one card.
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(new ArrayList<School>(){{
            add(school);
        }}));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.school_detail_menu, menu);
        // Sets the icon only when the menu is built; later flips are applied to the item directly
        // in the reply handler.
        if (concern) {
            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_on);
        } else {
            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_off);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                b = true;
                break;
            case R.id.school_detail_menu_concern:
                // A stored user with no phone number counts as logged out, so login opens and no
                // request is sent.
                if (ShareUser.getUser(getApplicationContext()).getTel() == null) {
                    Intent intent = new Intent(getApplication(), UserLoginActivity.class);
                    startActivity(intent);
                    b = true;
                }else {
                    //请求Json数据
                    final boolean concerned = concern;
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request;
                            // The state at the tap picks the endpoint: a followed school is
                            // removed, any other is added.
                            if (concerned) {
                                request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/deleteConcern", RequestMethod.POST);
                            }else{
                                request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/addConcern", RequestMethod.POST);
                            }
                            // The school number is the only parameter sent to either endpoint.
                            request.add("school",school.getNumber());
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
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject jsonObject) throws Exception {
                                    // The error code goes to DoError, but the result check below
                                    // still runs on the same object.
                                    if (jsonObject.has("error")) {
                                        DoError.set(SchoolContentActivity.this, jsonObject.getInt("error"));
                                    }
                                    // The state takes the other value than at the tap only when
                                    // result is true, so a second tap before the reply cannot flip
                                    // it back. A missing key or false leaves both flag and icon
                                    // unchanged.
                                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                                        if (concerned) {
                                            item.setIcon(android.R.drawable.btn_star_big_off);
                                            concern = false;
                                        } else {
                                            item.setIcon(android.R.drawable.btn_star_big_on);
                                            concern = true;
                                        }
                                        // The payload is [new state as 1 or 0, school number,
                                        // school name]; after a successful follow it is [1,
                                        // number, name].
                                        RxBus.getDefault().post(new Event("concern", new ArrayList<Object>() {{
                                            add((concern)?1:0);
                                            add(school.getNumber());
                                            add(school.getName());
                                        }}));
                                        // Posted after every successful toggle, whichever
                                        // direction it went.
                                        RxBus.getDefault().post(new Event("addSchool", 1));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(getApplicationContext(),getString(R.string.net_error),Toast.LENGTH_LONG).show();
                                }
                            });
                    // Returns true once the request has started; the icon changes only later, when
                    // the reply arrives.
                    b=true;
                }
                break;
            default:
                b=super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    /**
     * Downloads the image at url + "image/school/<number>.jpg" on an IO thread and sets it on the
     * header icon on the main thread.
     */
    private void setSchoolPic(){
        Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<Bitmap>> e) throws Exception {
                Request<Bitmap> request=NoHttp.createImageRequest(getString(R.string.url)+"image/school/"+school.getNumber()+".jpg");
                // This cache mode has NoHttp skip its cache and fetch from the network each time.
                request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                Response<Bitmap> response=NoHttp.startRequestSync(request);
                if (response.isSucceed()){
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
                        Bitmap bitmap=bitmapResponse.get();
                        if (bitmap!=null) {
                            // Scales to a fixed 120 by 120 pixels with filtering, ignoring the
                            // aspect ratio; a 300 by 200 image is squeezed into a square.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        }
                        return bitmap;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        if (bitmap!=null) {
                            schoolContentIcon.setImageBitmap(bitmap);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the icon is left as it is
                    }
                });
    }

    /**
     * Binds a School's text fields into the card_school_content layout, one card per list entry.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<School> mValues;

        public SimpleItemRecyclerViewAdapter(List<School> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_school_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            holder.mSchoolContentType.setText(mValues.get(position).getType());
            holder.mSchoolContentProperty.setText(mValues.get(position).getProperty());
            holder.mSchoolContentKind.setText(mValues.get(position).getKind());
            // Province and city name are joined with no separator; province "P" and city "C"
            // display as "PC".
            holder.mSchoolContentArea.setText(mValues.get(position).getCity().getProvince() + mValues.get(position).getCity().getName());
            holder.mSchoolContentDepartment.setText(mValues.get(position).getDepartment());
            holder.mSchoolContentIntroduce.setText(mValues.get(position).getIntroduce());

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the card's TextViews once, when it is inflated, so binding only sets their
         * text.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final TextView mSchoolContentType;
            public final TextView mSchoolContentProperty;
            public final TextView mSchoolContentKind;
            public final TextView mSchoolContentArea;
            public final TextView mSchoolContentDepartment;
            public final TextView mSchoolContentIntroduce;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mSchoolContentType = view.findViewById(R.id.school_content_type);
                mSchoolContentProperty = view.findViewById(R.id.school_content_property);
                mSchoolContentKind = view.findViewById(R.id.school_content_kind);
                mSchoolContentArea = view.findViewById(R.id.school_content_area);
                mSchoolContentDepartment = view.findViewById(R.id.school_content_department);
                mSchoolContentIntroduce = view.findViewById(R.id.school_content_introduce);
            }

        }
    }
}
