/*
 * Shows one school's detail screen from the extras it is launched with: a title and picture, a
 * list of admission-plan rows, and a star menu item for following the school. The school code
 * extra drives every network call, each built as a Flowable that runs a blocking NoHttp request on
 * the io scheduler and handles the result on the main thread. Tapping the picture loads the full
 * School record and opens SchoolContentActivity, and tapping a plan row opens SchoolMajorActivity.
 * The follow state lives in concern, is changed by the add or delete call or by a "concern" event
 * on RxBus, and is shown through the menu saved in onCreateOptionsMenu.
 */
package com.talnedex.www.ncee.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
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
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.School;
import com.talnedex.www.ncee.entity.SchoolPlan;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.JavaBeanRequest;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SchoolDetailActivity extends AppCompatActivity {
    /**
     * Plan rows for the list; replaced in onCreate by the list parsed from the "schoolPlanes" JSON
     * extra, which the adapter then holds.
     */
    private List<SchoolPlan> schoolPlans=new ArrayList<>();
    /**
     * Whether the user follows this school. It starts from the "concern" extra, sets the star icon
     * when the menu is built, and flips only after a successful server reply or a RxBus "concern"
     * event.
     */
    private boolean concern;
    /**
     * Taken from the "major" extra and only passed on to SchoolMajorActivity when a plan row is
     * tapped.
     */
    private String major;
    private ImageView schoolDetailPic;
    /**
     * The launching intent, kept so that background callbacks can read the schoolCode and
     * schoolName extras.
     */
    private Intent intent;
    private Menu menu;
    /**
     * Signed-in user read once in onCreate; the adapter compares its type and batch with each plan
     * row.
     */
    private User user;
    /**
     * RxBus subscription made in onCreate and disposed in onDestroy.
     */
    private Disposable d1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_detail);
        // Every extra read below comes from this intent, so the caller must supply schoolName,
        // schoolCode and schoolPlanes, while major and concern have defaults.
        intent=getIntent();
        major=intent.getExtras().getString("major",null);
        concern=intent.getExtras().getBoolean("concern",false);
        user= ShareUser.getUser(getApplicationContext());
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title stays empty here so the collapsing layout below can show the school name
            // only when collapsed.
            actionBar.setTitle("");
        }
        TextView schoolDetailTitle=findViewById(R.id.school_detail_title);
        schoolDetailTitle.setText(intent.getExtras().getString("schoolName")+" 【"
                +intent.getExtras().getString("schoolCode")+"】");
        AppBarLayout appBarLayout=findViewById(R.id.school_detail_app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            CollapsingToolbarLayout collapsingToolbarLayout=findViewById(R.id.school_detail_toolbar_layout);
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The toolbar shows the name only once the bar is fully collapsed. With a scroll
                // range of 300, an offset of -300 sets the name and an offset of -150 clears it.
                if(Math.abs(verticalOffset)>=appBarLayout.getTotalScrollRange()) {
                    collapsingToolbarLayout.setTitle(intent.getExtras().getString("schoolName"));
                }else {
                    collapsingToolbarLayout.setTitle("");
                }
            }
        });
        schoolDetailPic=findViewById(R.id.school_detail_pic);
        schoolDetailPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the full School record by its code when the picture is tapped.
                Flowable.create(new FlowableOnSubscribe<Response<School>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<School>> e) throws Exception {
                        Request<School> schoolInformationRequest=new JavaBeanRequest<>(getString(R.string.url)
                                +"getSchool",School.class);
                        schoolInformationRequest.add("number",intent.getExtras().getString("schoolCode"));
                        // A blocking call, allowed here because subscribeOn below runs this on the
                        // io scheduler.
                        Response<School> schoolInformationResponse= NoHttp.startRequestSync(schoolInformationRequest);
                        if(schoolInformationResponse.isSucceed()) {
                            e.onNext(schoolInformationResponse);
                        }else {
                            e.tryOnError(schoolInformationResponse.getException());
                        }
                        // If tryOnError has already ended the stream, this onComplete does
                        // nothing, so the subscriber sees either one value or one error.
                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                        .map(new Function<Response<School>, School>() {
                            @Override
                            public School apply(Response<School> schoolResponse) throws Exception {
                                // Still on the io thread; observeOn after this step moves the
                                // result to the main thread.
                                return schoolResponse.get();
                            }
                        }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<School>() {
                            @Override
                            public void accept(School school) throws Exception {
                                if(school!=null) {
                                    Intent intent=new Intent(SchoolDetailActivity.this, SchoolContentActivity.class);
                                    // The record goes across as a JSON string, and concern is
                                    // passed along so the next screen starts with the same follow
                                    // state.
                                    intent.putExtra("school",new Gson().toJson(school));
                                    intent.putExtra("concern",concern);
                                    startActivity(intent);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
            }
        });
        // Starts the picture download now; the view is filled when the bitmap arrives.
        setSchoolPic();
        // The TypeToken keeps the List<SchoolPlan> element type that Gson needs to build
        // SchoolPlan objects instead of maps.
        schoolPlans=new Gson().fromJson(intent.getExtras().getString("schoolPlanes"), new TypeToken<List<SchoolPlan>>(){}.getType());
        RecyclerView recyclerView=findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        // The adapter is set once with a list that is never changed afterwards.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(schoolPlans));
        // Keeps the star and concern in step with follow changes posted on RxBus under "concern",
        // including the one this screen posts after a successful change.
        d1=RxBus.getDefault().toObservable("concern",Event.class)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Object o) throws Exception {
                        // This subscriber expects the value to be the list built at the "concern"
                        // post in onOptionsItemSelected, not the Event wrapper. String.valueOf
                        // before parseInt accepts the flag whether it arrives as an Integer or as
                        // text. It uses menu, which is only assigned once onCreateOptionsMenu has
                        // run.
                        ArrayList<Object> c=(ArrayList<Object>)o;
                        // Index 0 holds the follow flag: 0 means not followed, and any other
                        // number means followed.
                        if(Integer.parseInt(String.valueOf(c.get(0)))==0) {
                            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_off);
                            concern=false;
                        }else {
                            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_on);
                            concern=true;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the RxBus subscription so that later "concern" posts no longer reach this finished
        // screen or its menu.
        d1.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.school_detail_menu,menu);
        // Saved so the RxBus subscriber can change the star icon later.
        this.menu=menu;
        // The icon matches concern at the time the menu is built: a filled star when followed, an
        // empty one otherwise.
        if(concern) {
            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_on);
        }else {
            menu.findItem(R.id.school_detail_menu_concern).setIcon(android.R.drawable.btn_star_big_off);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.school_detail_menu_concern:
                // With no phone number on the stored user, the tap opens login and leaves the
                // follow state as it was.
                if(ShareUser.getUser(getApplicationContext()).getTel()==null) {
                    Intent intent=new Intent(getApplication(),UserLoginActivity.class);
                    startActivity(intent);
                }else {
                    // Copied into a final local so the anonymous callbacks below use the state
                    // from the moment of the tap.
                    final boolean concerned=concern;
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request;
                            // The endpoint follows the state at the tap: if concerned, delete;
                            // otherwise add. concern takes the other state only after the server
                            // answers with result true, so a failed call leaves the icon and state
                            // unchanged, and a second tap before the reply cannot flip it back.
                            if(concerned) {
                                request=NoHttp.createJsonObjectRequest(getString(R.string.url)+"user/deleteConcern", RequestMethod.POST);
                            }else {
                                request=NoHttp.createJsonObjectRequest(getString(R.string.url)+"user/addConcern", RequestMethod.POST);
                            }
                            // Both endpoints take the school code under the "school" parameter.
                            request.add("school",intent.getExtras().getString("schoolCode"));
                            Response<JSONObject> response=NoHttp.startRequestSync(request);
                            if(response.isSucceed()) {
                                e.onNext(response);
                            }else {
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
                                    // A reply may carry an error code, handed to DoError.set, and
                                    // still go on to the result check below.
                                    if(jsonObject.has("error")) {
                                        DoError.set(SchoolDetailActivity.this,jsonObject.getInt("error"));
                                    }
                                    // Only a true "result" changes the icon and concern. A missing
                                    // or false result changes nothing.
                                    if(jsonObject.has("result")&&jsonObject.getBoolean("result")) {
                                        if(concerned) {
                                            item.setIcon(android.R.drawable.btn_star_big_off);
                                            concern=false;
                                        }else {
                                            item.setIcon(android.R.drawable.btn_star_big_on);
                                            concern=true;
                                        }
                                        // Tells other screens about the new state as a list [flag,
                                        // schoolCode, schoolName], where the flag is 1 when now
                                        // followed and 0 when not.
                                        RxBus.getDefault().post(new Event("concern",new ArrayList<Object>() {
                                            {
                                                add((concern==true?1:0));
                                                add((intent.getExtras().getString("schoolCode")));
                                                add((intent.getExtras().getString("schoolName")));
                                            }
                                        }));
                                        // Posted after every successful add or delete, along with
                                        // the "concern" event.
                                        RxBus.getDefault().post(new Event("addSchool",1));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // A network failure leaves the icon and concern unchanged and
                                    // shows a long toast.
                                    Toast.makeText(getApplicationContext(),getString(R.string.net_error),Toast.LENGTH_LONG).show();
                                }
                            });
                }
                // Breaks to the shared return true below; the request goes on in the background.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Downloads the picture "image/school/<code>.jpg" and shows it in schoolDetailPic.
     */
    private void setSchoolPic() {
        Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<Bitmap>> e) throws Exception {
                final Request<Bitmap> schoolPicRequest=NoHttp.createImageRequest(getString(R.string.url)
                        +"image/school/"+intent.getStringExtra("schoolCode")+".jpg");
                // Reads the image from the network and does not use a cached copy.
                schoolPicRequest.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                Response<Bitmap> schoolPicResponse= NoHttp.startRequestSync(schoolPicRequest);
                if(schoolPicResponse.isSucceed()) {
                    e.onNext(schoolPicResponse);
                }else {
                    e.tryOnError(schoolPicResponse.getException());
                }
                e.onComplete();
            }
        },BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .map(new Function<Response<Bitmap>, Bitmap>() {
                    @Override
                    public Bitmap apply(Response<Bitmap> bitmapResponse) throws Exception {
                        Bitmap bitmap=bitmapResponse.get();
                        if(bitmap!=null) {
                            // Scales to a fixed 120×120 square without keeping the aspect ratio,
                            // so a 400×300 image comes out stretched to 120×120.
                            bitmap= Bitmap.createScaledBitmap(bitmap,120,120,true);
                        }
                        return bitmap;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // A null bitmap leaves the layout's default image in place.
                        if(bitmap!=null) {
                            schoolDetailPic.setImageBitmap(bitmap);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }
    /**
     * Binds each SchoolPlan to a card, highlights rows that match the user's type and batch, and
     * opens the plan's major list on a tap.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        /**
         * The list given to the constructor, used directly without a copy.
         */
        private final List<SchoolPlan> mValues;
        public SimpleItemRecyclerViewAdapter(List<SchoolPlan> items) {
            mValues=items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_school_detail_content,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // A row is highlighted only when there is a user with a batch and both the type and
            // the batch equal the row's. A user with type T and batch B sees only rows with T and
            // B in burlywood, and every other row gets a transparent card.
            if((user!=null)
                    &&(user.getBatch() != null)
                    &&(user.getType().equals(mValues.get(position).getType()))
                    &&(user.getBatch().equals(mValues.get(position).getBatch()))){
                // Each branch sets a color, so a recycled card never keeps a highlight from an
                // earlier row.
                holder.mView.setCardBackgroundColor(getResources().getColor(R.color.burlywood));
            }else {
                holder.mView.setCardBackgroundColor(Color.TRANSPARENT);
            }
            holder.mWishYear.setText(String.valueOf(mValues.get(position).getYear()));
            holder.mWishType.setText(mValues.get(position).getType());
            holder.mWishBatch.setText(mValues.get(position).getBatch());
            holder.mWishSchoolNumber.setText(mValues.get(position).getSchoolNumber());
            holder.mWishSchoolPlan.setText(String.valueOf(mValues.get(position).getPlan()));
            holder.mWishSchoolPlanAdditional.setText(mValues.get(position).getSchoolAdditional());
            // A recycled card first drops its earlier row's listener.
            holder.mWishSchoolPlanAdditionalDetail.setOnClickListener(null);
            if(mValues.get(position).getSchoolAdditional()!=null) {
                // Only text longer than two characters gets a detail dialog: "ab" gets no
                // listener, and "abc" does.
                if(mValues.get(position).getSchoolAdditional().length()>2) {
                    holder.mWishSchoolPlanAdditionalDetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialogFragment messageDialogFragment=MessageDialogFragment.newInstance("附加信息",
                                    holder.mWishSchoolPlanAdditional.getText().toString());
                            messageDialogFragment.show(getSupportFragmentManager().beginTransaction(),"message");
                        }
                    });
                }
            }
            holder.mWishSchoolActual.setText(String.valueOf(mValues.get(position).getActual()));
            holder.mWishSchoolScoreH.setText(String.valueOf(mValues.get(position).getScoreH()));
            holder.mWishSchoolScoreL.setText(String.valueOf(mValues.get(position).getScoreL()));
            holder.mWishSchoolPlace.setText(mValues.get(position).getSchoolPlace());
            // Replaced on every bind, so a recycled card opens the plan of the row it now shows.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context=view.getContext();
                    Intent intent=new Intent(context, SchoolMajorActivity.class);
                    // The chosen plan goes across as JSON under "school", with the major extra
                    // passed through unchanged.
                    intent.putExtra("school",new Gson().toJson(mValues.get(position)));
                    intent.putExtra("major",major);
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count follows the list given to the constructor.
            return mValues.size();
        }

        /**
         * Finds each field view once when the holder is created, so binding does no lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final CardView mView;
            public final TextView mWishYear;
            public final TextView mWishType;
            public final TextView mWishBatch;
            public final TextView mWishSchoolNumber;
            public final TextView mWishSchoolPlan;
            public final TextView mWishSchoolPlanAdditional;
            public final ImageView mWishSchoolPlanAdditionalDetail;
            public final TextView mWishSchoolActual;
            public final TextView mWishSchoolScoreH;
            public final TextView mWishSchoolScoreL;
            public final TextView mWishSchoolPlace;
            public ViewHolder(View view) {
                super(view);
                // The card layout's root view must be a CardView, or this cast fails.
                mView=(CardView) view;
                mWishYear=view.findViewById(R.id.school_plan_year);
                mWishType=view.findViewById(R.id.school_plan_type);
                mWishBatch=view.findViewById(R.id.school_plan_batch);
                mWishSchoolNumber=view.findViewById(R.id.school_plan_number);
                mWishSchoolPlan=view.findViewById(R.id.school_plan_many);
                mWishSchoolPlanAdditional=view.findViewById(R.id.school_plan_additional);
                mWishSchoolPlanAdditionalDetail=view.findViewById(R.id.school_plan_additional_detail);
                mWishSchoolActual=view.findViewById(R.id.school_actual_many);
                mWishSchoolScoreH=view.findViewById(R.id.school_score_h);
                mWishSchoolScoreL=view.findViewById(R.id.school_score_l);
                mWishSchoolPlace=view.findViewById(R.id.school_place);
            }
        }
    }
}
