/*
 * Shows a dashboard built from the locally stored User held by ShareUser: score, type, batch and
 * major, a ring chart of how many schools fall in the high, middle and low buckets, the remaining
 * query count and an unread-message marker. onCreateView binds the views and click handlers, then
 * calls updateFragment, getRestTime and setMessage, which fill those views. getScoreSchool fetches
 * the buckets on the io thread and, on the main thread, updates the counts, the ring and the
 * schools map that the bucket clicks read. The ScoreSet dialog reports a new score through
 * scoreListener, which saves it, may post it to the server, and then reloads the buckets. The
 * RxBus events "restTime", "change" and "message" re-run the matching loader, and every chain is
 * added to disposables.
 */
package com.talnedex.www.ncee.wish;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.ScoreSchoolListActivity;
import com.talnedex.www.ncee.diaolg.FlashDialogFragment;
import com.talnedex.www.ncee.diaolg.ScoreSet;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.FileUtil;
import com.talnedex.www.ncee.util.MessageSQLiteHelper;
import com.talnedex.www.ncee.util.Msg;
import com.talnedex.www.ncee.util.RingView;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.vip.VipFaceActivity;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 综合信息界面 包括:查询次数  用户设定界面跳转组件 院校组件(环形统计图) vip组件 专家组件 消息组件
 */
public class WishFragment extends Fragment{
    /**
     * Filled by getRestTime with the server's "result" string, and left unchanged when that
     * request fails.
     */
    private TextView wishTvRestTime;
    /**
     * Its background shows the read state set by setMessage; a click opens MsgActivity.
     */
    private ImageView wishIvInfo;
    /**
     * Receives the bucket map built in getScoreSchool: label mapped to count and colours.
     */
    private RingView ringView;
    /**
     * The high, middle and low count texts are written by getScoreSchool, and the tile clicks
     * compare them with "0" to decide whether a list can be opened.
     */
    private TextView wishHighNumber;
    private TextView wishMiddleNumber;
    private TextView wishLowNumber;
    /**
     * Holds the current score as plain digits, because scoreListener and the set-score click parse
     * it with Integer.parseInt and the requests send it as the score parameter.
     */
    private TextView wishTvScore;
    /**
     * Type and batch texts also serve as request parameters in getScoreSchool when no user is
     * logged in.
     */
    private TextView wishTvType;
    private TextView wishTvBatch;
    private TextView wishTvMajor;
    /**
     * Only the vip-time click assigns and uses this intent.
     */
    private Intent mainIntent;
    /**
     * Keyed by each top-level name of the last school response, with the raw JSON string as the
     * value. The bucket clicks pass the value for "high", "middle" or "low" to
     * ScoreSchoolListActivity, and each response overwrites the keys it contains.
     */
    private Map<String,String> schools=new HashMap<>();

    // The bus subscriptions and requests of the current view, released in onDestroyView.
    private final CompositeDisposable disposables=new CompositeDisposable();

    /**
     * Callback from the ScoreSet dialog. It acts only when the chosen score differs from the one
     * shown: it writes the text, posts a "score" event and saves the score in the stored user,
     * then refreshes the buckets, going through the server first when a tel is present. Example:
     * with 550 shown, picking 560 sets the text to "560" and persists 560 before any request.
     */
    ScoreSet.ScoreListener scoreListener=new ScoreSet.ScoreListener() {
        @Override
        public void getScoreListener(int score) {
            // Parsing the displayed text means a score set to the same value does nothing, with no
            // event and no request.
            if (score!=Integer.parseInt(wishTvScore.getText().toString())){
                wishTvScore.setText(String.valueOf(score));
                RxBus.getDefault().post(new Event("score",score));
                // The user is read, changed and written back, so the new score is stored even if
                // the later request fails.
                final User user=ShareUser.getUser(getContext().getApplicationContext());
                user.setScore(score);
                ShareUser.setUser(getContext().getApplicationContext(),user);

                // A null tel is the logged-out case, which the code handles without a server
                // update.
                if (user.getTel()!=null){
                    disposables.add(Observable.create(new ObservableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(ObservableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request= NoHttp.createJsonObjectRequest(getString(R.string.url)+"user/updateScore", RequestMethod.POST);
                            // The score parameter is read from the text view set above, so it
                            // matches the value just chosen.
                            request.add("score",String.valueOf(wishTvScore.getText()));
                            Response<JSONObject> response=NoHttp.startRequestSync(request);
                            // On failure, tryOnError ends the stream and the following onComplete
                            // is ignored. On success, onNext is followed by onComplete, so one
                            // JSON object is emitted.
                            if (response.isSucceed()) {
                                e.onNext(response);
                            }else {
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();
                        }
                    }).subscribeOn(Schedulers.io())
                            .map(new Function<Response<JSONObject>, JSONObject>() {
                                @Override
                                public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                    // Unwraps the parsed JSON body for the main-thread consumer.
                                    return jsonObjectResponse.get();
                                }
                            }).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject jsonObject) throws Exception {
                                    // The "error" and "correct" keys are checked separately, so a
                                    // response carrying both reports the error and still applies
                                    // the update.
                                    if (jsonObject.has("error")){
                                        DoError.set(getContext(),jsonObject.getInt("error"));
                                    }
                                    if (jsonObject.has("correct")){
                                        User user=ShareUser.getUser(getContext().getApplicationContext());
                                        // Stores the server's "correct" value and, when present,
                                        // "vip_int" in the user before the event is posted.
                                        user.setCorrect(jsonObject.getInt("correct"));
                                        if (jsonObject.has("vip_int")){
                                            user.setVipInt(jsonObject.getInt("vip_int"));
                                        }
                                        ShareUser.setUser(getContext().getApplicationContext(),user);
                                        RxBus.getDefault().post(new Event("correct",jsonObject.getInt("correct")));
                                        // Re-reads the user just saved, so the bucket reload sees
                                        // the updated stored values.
                                        getScoreSchool(ShareUser.getUser(getContext().getApplicationContext()));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // Only a toast is shown; the score saved locally above stays
                                    // in place.
                                    Toast.makeText(getContext(),getString(R.string.net_error),Toast.LENGTH_LONG).show();
                                }
                            }));
                }else {
                    // Logged out: the buckets are reloaded at once, and getScoreSchool reads the
                    // new score from wishTvScore.
                    getScoreSchool(user);
                }
            }
        }
    };

    public WishFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_wish, container, false);

        // Every view field is assigned here before updateFragment runs, because that method writes
        // into them.
        wishTvRestTime=view.findViewById(R.id.wish_tv_rest_time);
        wishIvInfo=view.findViewById(R.id.wish_iv_info);
        wishIvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(view.getContext(), MsgActivity.class);
                startActivity(intent);
            }
        });

        // Help icon: if the introduce folder under the app's files directory exists and has
        // entries, their file names become the ids passed to FlashDialogFragment; an empty folder
        // shows nothing.
        view.findViewById(R.id.wish_iv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileUtil.fileExists(""+new File(getContext().getApplicationContext().getFilesDir()+"/down/introduce/"))){
                    List<String> ids=new ArrayList<>(Arrays.asList(new File(getContext().getApplicationContext().getFilesDir()+"/down/introduce/").list()));
                    if (ids.size()>0){
                        FlashDialogFragment flashDialogFragment=FlashDialogFragment.newInstance("introduce", ids);
                        flashDialogFragment.show(getFragmentManager().beginTransaction(),"introduce");
                    }
                }
            }
        });

        // Runs a shimmer sweep over the score-setting tip with a 2500 ms duration.
        Shimmer shimmer=new Shimmer();
        shimmer.setDuration(2500);
        shimmer.start((ShimmerTextView) view.findViewById(R.id.wish_stv_score_set_tip));

        ringView=view.findViewById(R.id.ring_view);
        wishHighNumber=view.findViewById(R.id.wish_tv_high_number);
        wishMiddleNumber=view.findViewById(R.id.wish_tv_middle_number);
        wishLowNumber=view.findViewById(R.id.wish_tv_low_number);

        wishTvScore=view.findViewById(R.id.wish_tv_score);
        wishTvType=view.findViewById(R.id.wish_tv_type);
        wishTvBatch=view.findViewById(R.id.wish_tv_batch);
        wishTvMajor=view.findViewById(R.id.wish_tv_major);

        // Opens ScoreSet preset to the displayed score, with scoreListener attached before show so
        // the result comes back to this fragment.
        view.findViewById(R.id.wish_rl_set_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScoreSet scoreSet=ScoreSet.newInstance(Integer.parseInt(wishTvScore.getText().toString()));
                scoreSet.setScoreListener(scoreListener);
                scoreSet.show(getFragmentManager().beginTransaction(),"scoreSet");
            }
        });

        // Type, batch and major all post "selectTab" with 4, the same event the vip tile sends,
        // leaving the tab switch to whoever receives it.
        wishTvType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //更改设置Tab
                RxBus.getDefault().post(new Event("selectTab",4));
            }
        });

        wishTvBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //更改设置Tab
                RxBus.getDefault().post(new Event("selectTab",4));
            }
        });

        wishTvMajor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //更改设置Tab
                RxBus.getDefault().post(new Event("selectTab",4));
            }
        });

        // Opens the high-bucket school list unless the count reads "0"; the middle and low tiles
        // below follow the same pattern with their own key and title.
        view.findViewById(R.id.wish_ll_high).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"0".equals(wishHighNumber.getText())){
                    Intent intent=new Intent(getContext(), ScoreSchoolListActivity.class);
                    // The value is the raw JSON string for "high", and it is null until a school
                    // response has been stored.
                    intent.putExtra("schools",schools.get("high"));
                    intent.putExtra("type",wishTvType.getText());
                    intent.putExtra("kind","high");
                    intent.putExtra("title","可冲刺推荐");
                    getContext().startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.wish_ll_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"0".equals(wishMiddleNumber.getText())){
                    Intent intent=new Intent(getContext(), ScoreSchoolListActivity.class);
                    intent.putExtra("schools",schools.get("middle"));
                    intent.putExtra("type",wishTvType.getText());
                    intent.putExtra("kind","middle");
                    intent.putExtra("title","稳妥推荐");
                    getContext().startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.wish_ll_low).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"0".equals(wishLowNumber.getText())){
                    Intent intent=new Intent(getContext(), ScoreSchoolListActivity.class);
                    intent.putExtra("schools",schools.get("low"));
                    intent.putExtra("type",wishTvType.getText());
                    intent.putExtra("kind","low");
                    intent.putExtra("title","保底推荐");
                    getContext().startActivity(intent);
                }
            }
        });

        // VIP tile checks in order: no tel gives DoError code 1, a vip level below 1 gives code 2,
        // otherwise "selectTab" 4 is posted.
        view.findViewById(R.id.wish_ll_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user=ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel()==null){
                    DoError.set(getContext(),1);
                }else {
                    if (user.getVipLevel()<1){
                        DoError.set(getContext(),2);
                    }else {
                        //设定参数 通知主界面更改当前显示的fragment
                        RxBus.getDefault().post(new Event("selectTab",4));
                    }
                }
            }
        });

        // Needs only a login. Any logged-in user reaches VipIntroduceActivity with content "time",
        // whatever the vip level.
        view.findViewById(R.id.wish_ll_vip_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user=ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel()==null){
                    DoError.set(getContext(),1);
                }else {
                    mainIntent=new Intent(getContext(), VipIntroduceActivity.class);
                    mainIntent.putExtra("title","实时查询");
                    mainIntent.putExtra("content","time");
                    startActivity(mainIntent);
                }
            }
        });

        // Expert tile gate: no tel gives code 1, level 0 or less gives code 2, level 1 gives code
        // 3, and only level 2 or higher opens VipFaceActivity with the user's name and tel.
        view.findViewById(R.id.wish_ll_vip_expert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user=ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel()==null){
                    DoError.set(getContext(),1);
                }else{
                    if (user.getVipLevel()<1){
                        DoError.set(getContext(),2);
                    }else{
                        if (user.getVipLevel()<2){
                            DoError.set(getContext(),3);
                        }else {
                            Intent intent=new Intent(getActivity(), VipFaceActivity.class);
                            intent.putExtra("name",user.getName());
                            intent.putExtra("tel",user.getTel());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // Runs after every view lookup and listener, since each of these writes into the bound
        // views.
        updateFragment();
        getRestTime();
        setMessage();
        Msg.get(getContext());

        // The event payload is ignored; its arrival alone re-runs the loader. Each subscription
        // joins disposables, so the view's teardown removes it.
        disposables.add(RxBus.getDefault().toObservable("restTime",Event.class).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                //刷新查询次数
                getRestTime();
            }
        }));
        disposables.add(RxBus.getDefault().toObservable("change", Event.class).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                updateFragment();
            }
        }));

        disposables.add(RxBus.getDefault().toObservable("message", Event.class).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                setMessage();
            }
        }));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing also disposes requests still in flight, so their main-thread consumers stop
        // writing to views of a destroyed layout.
        super.onDestroyView();
        // Cleared, not disposed, so that a new view subscribes again.
        disposables.clear();
    }

    /**
     * Copies the stored user into the header texts, then reloads the buckets. A null batch falls
     * back to the wish_batch string. The major name shows only for vip level above 0 with a name
     * set; otherwise wish_major is shown. Example: vip 0 with a major name still shows the
     * wish_major text.
     */
    private void updateFragment(){
        User user=ShareUser.getUser(getContext().getApplicationContext());
        wishTvScore.setText(String.valueOf(user.getScore()));
        wishTvType.setText(user.getType());

        if (user.getBatch()!=null){
            wishTvBatch.setText(user.getBatch());
        }else {
            wishTvBatch.setText(getString(R.string.wish_batch));
        }

        if (user.getVipLevel()>0){
            if (user.getMajorName()!=null){
                wishTvMajor.setText(user.getMajorName());
            }else {
                wishTvMajor.setText(getString(R.string.wish_major));
            }
        }else {
            wishTvMajor.setText(getString(R.string.wish_major));
        }

        // Called after the texts are set, because the logged-out request reads score, type and
        // batch back from these views.
        getScoreSchool(user);
    }

    //根据设定信息和用户信息获取用户可报考学校信息 根据返回信息更新环形图
    private void getScoreSchool(User user){
        // Final so the subscribe callback below can capture it; exactly one branch assigns it.
        final Request<JSONObject> finalRequest;
        // Logged out: the school endpoint gets its parameters from the text views as
        // updateFragment or scoreListener left them.
        if (user.getTel()==null){
            //未登录
            finalRequest=NoHttp.createJsonObjectRequest(getString(R.string.url)+"/getSchoolUseScore");
            finalRequest.add("score",wishTvScore.getText().toString());
            finalRequest.add("type",wishTvType.getText().toString());
            finalRequest.add("batch",wishTvBatch.getText().toString());
        }else {
            // Logged in: the endpoint depends only on whether a major code is stored, and no
            // parameters are added here.
            if (user.getMajorCode()!=null){
                //已经设定专业
                finalRequest=NoHttp.createJsonObjectRequest(getString(R.string.url)+"/getMajorUseScore");
            }else {
                //未设定专业
                finalRequest=NoHttp.createJsonObjectRequest(getString(R.string.url)+"/getSchoolUseScore");
            }
        }

        disposables.add(Observable.create(new ObservableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(ObservableEmitter<Response<JSONObject>> e) throws Exception {
                // Synchronous call, allowed because subscribeOn puts this callback on the io
                // scheduler.
                Response<JSONObject> response=NoHttp.startRequestSync(finalRequest);
                if (response.isSucceed()){
                    e.onNext(response);
                }else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // A response with "error" goes to DoError; otherwise the body must have
                        // exactly three top-level keys, and any other count shows a re-login toast
                        // and leaves the counts and ring unchanged.
                        if (jsonObject.has("error")){
                            DoError.set(getContext(),jsonObject.getInt("error"));
                        }else {
                            if (3!=jsonObject.length()){
                                Toast.makeText(getContext(),"参数错误,请重新登陆或退出程序重新进入!",Toast.LENGTH_LONG).show();
                            }else {
                                Map<String, List<Integer>> ring=new HashMap<>();

                                // Saves every top-level value as a string so the bucket clicks can
                                // forward it to the list screen.
                                JSONArray jsonArray=jsonObject.names();
                                for (int i=0;i<jsonArray.length();i++){
                                    schools.put(jsonArray.getString(i),jsonObject.getString(jsonArray.getString(i)));
                                }
                                // Each bucket string is parsed as a JSON object, and only its
                                // entry count is used. A non-empty bucket adds [count, colour,
                                // colour] under its label. Example: high 4, middle 0, low 7 shows
                                // "4", "0", "7", and the ring gets two entries.
                                Map<String,Integer> highSchoolList= new Gson().fromJson(jsonObject.getString("high"), new TypeToken<LinkedHashMap<Integer, String>>(){}.getType());
                                wishHighNumber.setText(String.valueOf(highSchoolList.size()));
                                if (highSchoolList.size()>0){
                                    List<Integer> highList=new ArrayList<>();
                                    highList.add(highSchoolList.size());
                                    highList.add(ContextCompat.getColor(getContext(),R.color.orangered));
                                    highList.add(ContextCompat.getColor(getContext(),R.color.orangered));
                                    ring.put(getString(R.string.wish_high),highList);
                                }

                                Map<String,Integer> middleSchoolList= new Gson().fromJson(jsonObject.getString("middle"), new TypeToken<LinkedHashMap<Integer, String>>(){}.getType());
                                wishMiddleNumber.setText(String.valueOf(middleSchoolList.size()));
                                if (middleSchoolList.size()>0){
                                    List<Integer> middleList=new ArrayList<>();
                                    middleList.add(middleSchoolList.size());
                                    middleList.add(ContextCompat.getColor(getContext(),R.color.orange));
                                    middleList.add(ContextCompat.getColor(getContext(),R.color.orange));
                                    ring.put(getString(R.string.wish_middle),middleList);
                                }

                                Map<String,Integer> lowSchoolList= new Gson().fromJson(jsonObject.getString("low"), new TypeToken<LinkedHashMap<Integer, String>>(){}.getType());
                                wishLowNumber.setText(String.valueOf(lowSchoolList.size()));
                                if (lowSchoolList.size()>0){
                                    List<Integer> lowList=new ArrayList<>();
                                    lowList.add(lowSchoolList.size());
                                    lowList.add(ContextCompat.getColor(getContext(),R.color.green));
                                    lowList.add(ContextCompat.getColor(getContext(),R.color.green));
                                    ring.put(getString(R.string.wish_low),lowList);
                                }

                                // With all three buckets empty the toast appears, and the empty
                                // map is still passed to the ring.
                                if (ring.size()==0){
                                    Toast.makeText(getContext(),"没有查到学校,请更改设置!",Toast.LENGTH_LONG).show();
                                }
                                ringView.setValue(ring);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed request or unwrap leaves the previous counts and ring in place.
                        Toast.makeText(getContext(),getString(R.string.net_error),Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    //通过网络请求获取查询次数
    private void getRestTime(){
        // Fetches the remaining query count once. BUFFER is enough because at most one item is
        // emitted.
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request=NoHttp.createJsonObjectRequest(getString(R.string.url)+"getRestTime");
                Response<JSONObject> response=NoHttp.startRequestSync(request);
                if (response.isSucceed()){
                    e.onNext(response);
                }else{
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, String>() {
                    @Override
                    public String apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // A missing "result" key makes getString throw, which ends in the empty
                        // error consumer, so the old text stays.
                        return jsonObjectResponse.get().getString("result");
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        wishTvRestTime.setText(s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        //请求失败时保留当前显示
                    }
                }));
    }

    //从数据库中获取消息信息
    private void setMessage(){
        // Sets the info icon from the message table: the presence_invisible drawable when every
        // message is read, wish_info_bk otherwise. The helper is closed right after the check.
        MessageSQLiteHelper db=MessageSQLiteHelper.getInstance(getContext().getApplicationContext());
        if (db.isAllRead()){
            wishIvInfo.setBackgroundResource(android.R.drawable.presence_invisible);
        }else{
            wishIvInfo.setBackgroundResource(R.mipmap.wish_info_bk);
        }
        db.close();
    }
}
