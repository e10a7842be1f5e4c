/*
 * Runs the user profile screen. It binds every label and row of the inflated layout, fills the
 * labels from the user kept by ShareUser, and reacts to taps by opening other activities or by
 * showing pickers and dialogs that edit the user. Each edit path stores the change locally. When
 * the stored user has a tel, it also runs a blocking NoHttp POST on an io thread and handles the
 * JSON reply on the main thread. Most edit paths end by posting a "change" event on RxBus, whose
 * subscription calls updateFragment to redraw every label from the stored user. The picker choices
 * come from the types, years and batches lists, which getTypes, getYears and getBatches refill
 * from the server in the background.
 */
package com.talnedex.www.ncee.user;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.SetItemActivity;
import com.talnedex.www.ncee.diaolg.ScoreSet;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.util.pickerview.OptionsPickerView;
import com.talnedex.www.ncee.vip.VipFaceActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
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

public class UserFragment extends Fragment {

    /**
     * Picker built anew on every tap of the type, batch, plan or refer rows; the field only holds
     * the most recent one, and nothing else reads it.
     */
    private OptionsPickerView pvOptions;

    private TextView userToolbarLayoutTitle;
    private ImageView userToolbarLayoutPortrait;
    private TextView userListCorrectScore;
    private TextView userListCode;
    private TextView userListInvite;
    private TextView userListMajorPrefix;
    private TextView userListMajor;
    private TextView userListType;
    private TextView userListBatch;
    private TextView userListScore;
    private TextView userListPlan;
    private TextView userListRefer;
    /**
     * Choices for the type picker. getTypes replaces this list with a new one on success and
     * empties it on failure, and the type row seeds an empty list with two fixed entries when it
     * opens.
     */
    private ArrayList<String> types = new ArrayList<>();
    /**
     * Year choices shared by the plan and refer pickers. getYears replaces the list on success and
     * empties it on failure, and either picker adds a single fallback year to an empty list at tap
     * time.
     */
    private ArrayList<String> years = new ArrayList<>();
    /**
     * Batch choices for the batch picker. getBatches puts the "不限批次" entry first and appends the
     * server's entries; that entry stands for a null batch on the stored user.
     */
    private ArrayList<String> batches = new ArrayList<>();
    /**
     * The bus subscriptions made in onCreateView. Cleared in onDestroyView, and still usable when
     * the view is built again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Inflates the layout, looks up each label, wires each row's click handler, then starts the
     * three list fetches, fills the labels once and subscribes to bus events. Handlers read the
     * label fields only when clicked, by which time every field is assigned, so it is harmless
     * that userListType, userListBatch and others are looked up after the listener that uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        // The title and the portrait share one action: both call getUserPerson, which picks the
        // detail or the login screen from the stored tel.
        userToolbarLayoutTitle = view.findViewById(R.id.user_toolbar_layout_title);
        userToolbarLayoutTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserPerson();
            }
        });
        userToolbarLayoutPortrait = view.findViewById(R.id.user_toolbar_layout_portrait);
        userToolbarLayoutPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserPerson();
            }
        });
        // Settings icon opens UserSetActivity with no extras and no check on the stored user.
        view.findViewById(R.id.user_toolbar_layout_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserSetActivity.class);
                startActivity(intent);
            }
        });

        // The toolbar invite icon opens UserInviteActivity directly, without the tel check that
        // the invite row below applies before opening the same activity.
        view.findViewById(R.id.user_toolbar_layout_tg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserInviteActivity.class);
                startActivity(intent);
            }
        });

        // Type row: shows a picker of types and, when the choice differs from the label, stores
        // it, resets batch and correct, and syncs with the server when a tel is present.
        view.findViewById(R.id.user_list_ll_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvOptions = new OptionsPickerView(getContext());
                pvOptions.setTitle("\u9009\u62e9\u7c7b\u522b");
                // An empty list means getTypes has not yet succeeded or has failed, so two fixed
                // entries are offered instead; once added they stay until getTypes replaces or
                // clears the list.
                if (types.size() == 0) {
                    types.add("普通文史类");
                    types.add("普通理工类");
                }
                pvOptions.setPicker(types);
                pvOptions.setCyclic(false);
                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // Picking the type already shown is a no-op, so no local write, request or
                        // event happens.
                        if (!types.get(options1).equals(userListType.getText().toString())) {
                            userListType.setText(types.get(options1));
                            // The stored user gets the new type with its batch cleared and correct
                            // set to -1 before any request, so getBatches, which reads the type
                            // from the stored user, asks for the batches of the new type.
                            User user = ShareUser.getUser(getContext().getApplicationContext());
                            user.setType(types.get(options1));
                            user.setBatch(null);
                            user.setCorrect(-1);
                            ShareUser.setUser(getContext().getApplicationContext(), user);
                            // The tel decides whether the server is told; without it only the
                            // local copy changes, and the else branch reloads batches and posts
                            // "change" to redraw.
                            if (user.getTel() != null) {
                                //编辑信息上传服务器
                                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                    @Override
                                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                        // Runs on the io thread; the form field is read from the
                                        // label, which was set to the new type before the Flowable
                                        // was built, so it carries the new choice.
                                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateType", RequestMethod.POST);
                                        request.add("type", userListType.getText().toString());
                                        // startRequestSync blocks this io thread until the reply
                                        // arrives. A failed response becomes an error carrying its
                                        // exception, and the emitter ignores the onComplete that
                                        // follows tryOnError.
                                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                                        if (response.isSucceed()) {
                                            e.onNext(response);
                                        } else {
                                            e.tryOnError(response.getException());
                                        }
                                        e.onComplete();
                                    }
                                }, BackpressureStrategy.BUFFER)
                                        .subscribeOn(Schedulers.io())
                                        .map(new Function<Response<JSONObject>, JSONObject>() {
                                            @Override
                                            public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                                                // Unwraps the parsed JSON body so the main-thread
                                                // consumer works on the JSONObject itself.
                                                return jsonObjectResponse.get();
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<JSONObject>() {
                                            @Override
                                            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                                                // An "error" key is handed to DoError with its
                                                // integer code; the same reply may still carry
                                                // "correct" and is then also handled below.
                                                if (jsonObject.has("error")) {
                                                    DoError.set(getContext(), jsonObject.getInt("error"));
                                                }
                                                // A "correct" key marks success: the label shows the
                                                // value, batches are reloaded for the new type, and
                                                // the stored user takes the value.
                                                if (jsonObject.has("correct")) {
                                                    userListCorrectScore.setText(String.valueOf(jsonObject.getInt("correct")));
                                                    getBatches();
                                                    User user = ShareUser.getUser(getContext().getApplicationContext());
                                                    user.setCorrect(jsonObject.getInt("correct"));
                                                    // Writes the user again every 100 ms until ShareUser
                                                    // reads back the new correct value, and only then
                                                    // posts "change". updateFragment therefore redraws
                                                    // from the stored copy holding that value. The loop
                                                    // and its sleep run on the main thread.
                                                    while (ShareUser.getUser(getContext().getApplicationContext()).getCorrect() != jsonObject.getInt("correct")) {
                                                        ShareUser.setUser(getContext().getApplicationContext(), user);
                                                        //sleep 100ms
                                                        Thread.sleep(100);
                                                    }
                                                    // "change" reaches this fragment's own subscription,
                                                    // which calls updateFragment.
                                                    RxBus.getDefault().post(new Event("change", 1));
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(@NonNull Throwable throwable) throws Exception {
                                                // Any failure shows the network-error toast and
                                                // still posts "change", so the labels are redrawn
                                                // from the stored user, which already holds the new
                                                // type and a correct of -1.
                                                Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                                RxBus.getDefault().post(new Event("change", 1));
                                            }
                                        });
                            } else {
                                // Local-only path: batches are reloaded for the new stored type
                                // before the redraw.
                                getBatches();
                                RxBus.getDefault().post(new Event("change", 1));
                            }
                        }
                    }
                });
                pvOptions.show();
            }
        });
        userListType = view.findViewById(R.id.user_list_type);
        // Batch row: same flow as the type row against user/updateBatch, but only batch and
        // correct are reset and the batch list is not reloaded.
        view.findViewById(R.id.user_list_ll_batch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvOptions = new OptionsPickerView(getContext());
                pvOptions.setTitle("\u9009\u62e9\u6279\u6b21");
                // Normally getBatches has already put "不限批次" first. After a failed fetch the list
                // is empty, and here that entry is restored as the only choice.
                if (batches.size() == 0) {
                    batches.add("不限批次");
                }
                pvOptions.setPicker(batches);
                pvOptions.setCyclic(false);
                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // Choosing the batch already shown does nothing.
                        if (!batches.get(options1).equals(userListBatch.getText().toString())) {
                            userListBatch.setText(batches.get(options1));
                            User user = ShareUser.getUser(getContext().getApplicationContext());
                            // "不限批次" is stored as a null batch and any other entry as its text.
                            // updateFragment turns null back into the same text, so the label and
                            // the stored user agree.
                            user.setBatch("不限批次".equals(batches.get(options1)) ? null : batches.get(options1));
                            user.setCorrect(-1);
                            ShareUser.setUser(getContext().getApplicationContext(), user);
                            if (user.getTel() != null) {
                                //编辑信息上传服务器
                                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                    @Override
                                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateBatch", RequestMethod.POST);
                                        // The server receives the label text, so choosing "不限批次"
                                        // sends that text rather than an empty value.
                                        request.add("batch", userListBatch.getText().toString());
                                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                                        if (response.isSucceed()) {
                                            e.onNext(response);
                                        } else {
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
                                                // Same reply handling as the type row, without
                                                // reloading batches, since the type is unchanged.
                                                if (jsonObject.has("error")) {
                                                    DoError.set(getContext(), jsonObject.getInt("error"));
                                                }
                                                if (jsonObject.has("correct")) {
                                                    userListCorrectScore.setText(String.valueOf(jsonObject.getInt("correct")));
                                                    User user = ShareUser.getUser(getContext().getApplicationContext());
                                                    user.setCorrect(jsonObject.getInt("correct"));
                                                    // Repeats the write every 100 ms until the stored
                                                    // correct value matches the reply, then posts
                                                    // "change".
                                                    while (ShareUser.getUser(getContext().getApplicationContext()).getCorrect() != jsonObject.getInt("correct")) {
                                                        ShareUser.setUser(getContext().getApplicationContext(), user);
                                                        //sleep 100ms
                                                        Thread.sleep(100);
                                                    }
                                                    RxBus.getDefault().post(new Event("change", 1));
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(@NonNull Throwable throwable) throws Exception {
                                                // On failure the toast shows and "change" still
                                                // redraws from the locally stored batch.
                                                Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                                RxBus.getDefault().post(new Event("change", 1));
                                            }
                                        });
                            } else {
                                // Without a tel the batch change stays local, and "change" redraws
                                // the labels.
                                RxBus.getDefault().post(new Event("change", 1));
                            }
                        }
                    }
                });
                pvOptions.show();
            }
        });
        userListBatch = view.findViewById(R.id.user_list_batch);
        // Score row: opens ScoreSet seeded with the number in the label. The label must hold only
        // digits for parseInt, which updateFragment and the "score" event keep by writing
        // String.valueOf of a number.
        view.findViewById(R.id.user_list_ll_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScoreSet scoreSet = ScoreSet.newInstance(Integer.parseInt(userListScore.getText().toString()));
                scoreSet.setScoreListener(new ScoreSet.ScoreListener() {
                    @Override
                    public void getScoreListener(int score) {
                        // Only a different score is stored and sent. Unlike the type and batch
                        // rows, correct is not reset locally before the request.
                        if (score != Integer.parseInt(userListScore.getText().toString())) {
                            userListScore.setText(String.valueOf(score));
                            User user = ShareUser.getUser(getContext().getApplicationContext());
                            user.setScore(score);
                            ShareUser.setUser(getContext().getApplicationContext(), user);
                            if (user.getTel() != null) {
                                //编辑信息上传服务器
                                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                    @Override
                                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateScore", RequestMethod.POST);
                                        // String.valueOf turns the label's CharSequence into the
                                        // form field; the label was already set to the new score.
                                        request.add("score", String.valueOf(userListScore.getText()));
                                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                                        if (response.isSucceed()) {
                                            e.onNext(response);
                                        } else {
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
                                                // Error codes go to DoError; success is again
                                                // signalled by the "correct" key.
                                                if (jsonObject.has("error")) {
                                                    DoError.set(getContext(), jsonObject.getInt("error"));
                                                }
                                                if (jsonObject.has("correct")) {
                                                    userListCorrectScore.setText(String.valueOf(jsonObject.getInt("correct")));
                                                    User user = ShareUser.getUser(getContext().getApplicationContext());
                                                    user.setCorrect(jsonObject.getInt("correct"));
                                                    // This reply may also carry "vip_int", which is
                                                    // copied onto the same user object before the write
                                                    // loop saves it.
                                                    if(jsonObject.has("vip_int")) {
                                                        user.setVipInt(jsonObject.getInt("vip_int"));
                                                    }
                                                    // Polls on correct only; the vip value is saved by
                                                    // the same setUser calls.
                                                    while (ShareUser.getUser(getContext().getApplicationContext()).getCorrect() != jsonObject.getInt("correct")) {
                                                        ShareUser.setUser(getContext().getApplicationContext(), user);
                                                        //sleep 100ms
                                                        Thread.sleep(100);
                                                    }
                                                    RxBus.getDefault().post(new Event("change", 1));
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(@NonNull Throwable throwable) throws Exception {
                                                // Failure toasts and posts "change", so the locally
                                                // stored score stays on screen.
                                                Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                                RxBus.getDefault().post(new Event("change", 1));
                                            }
                                        });
                            } else {
                                // Without a tel the new score stays local.
                                RxBus.getDefault().post(new Event("change", 1));
                            }
                        }
                    }
                });
                // Shows the dialog through a new transaction of the fragment manager, tagged
                // "scoreSet"; the listener above runs when the dialog reports a score.
                scoreSet.show(getFragmentManager().beginTransaction(), "scoreSet");
            }
        });
        userListScore = view.findViewById(R.id.user_list_score);
        // Correction row opens UserContentActivity with a title and the content key "correct"; it
        // needs no tel.
        view.findViewById(R.id.user_list_ll_correct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserContentActivity.class);
                intent.putExtra("title", "分数修正");
                intent.putExtra("content", "correct");
                startActivity(intent);
            }
        });
        userListCorrectScore = view.findViewById(R.id.user_list_correct_score);
        userListMajorPrefix = view.findViewById(R.id.user_list_major_prefix);
        // The major prefix label doubles as a clear button. It acts only when the stored user has
        // a major name, and then posts empty majorCode and majorName to user/updateMajor. No tel
        // check is made here.
        userListMajorPrefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(getContext().getApplicationContext()).getMajorName() != null) {
                    Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateMajor", RequestMethod.POST);
                            request.add("majorCode", "");
                            request.add("majorName", "");
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (response.isSucceed()) {
                                e.onNext(response);
                            } else {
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
                                    // An error code in the reply is shown through DoError; a reply
                                    // without "correct" changes nothing locally.
                                    if (jsonObject.has("error")) {
                                        DoError.set(getContext(), jsonObject.getInt("error"));
                                    }
                                    if (jsonObject.has("correct")) {
                                        // On success the prefix returns to its plain text, and the
                                        // stored major code and name are cleared along with the
                                        // new correct value.
                                        userListMajorPrefix.setText("专业");
                                        User user = ShareUser.getUser(getContext().getApplicationContext());
                                        user.setMajorCode(null);
                                        user.setMajorName(null);
                                        user.setCorrect(jsonObject.getInt("correct"));
                                        // Polls on the major code rather than on correct, because
                                        // clearing the code is what this path must see persisted
                                        // before posting "change".
                                        while (ShareUser.getUser(getContext().getApplicationContext()).getMajorCode() != null) {
                                            ShareUser.setUser(getContext().getApplicationContext(), user);
                                            //sleep 100ms
                                            Thread.sleep(100);
                                        }
                                        RxBus.getDefault().post(new Event("change", 1));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    // Failure toasts and redraws; the stored major is still set,
                                    // so the prefix keeps offering to clear it.
                                    Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                    RxBus.getDefault().post(new Event("change", 1));
                                }
                            });
                }
            }
        });
        userListMajor = view.findViewById(R.id.user_list_major);
        // Major row: DoError gets code 1 when there is no tel and code 2 when the vip level is
        // below 1. Otherwise MajorListActivity opens with type "major"; the chosen major comes
        // back through the "major" bus event, not an activity result.
        userListMajor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel() == null) {
                    DoError.set(getContext(), 1);
                } else if (user.getVipLevel() < 1) {
                    DoError.set(getContext(), 2);
                } else {
                    Intent intent = new Intent(getContext(), MajorListActivity.class);
                    intent.putExtra("title", "\u9009\u62e9\u4e13\u4e1a");
                    intent.putExtra("type", "major");
                    startActivity(intent);
                }
            }
        });
        // The person row is a third way into getUserPerson.
        view.findViewById(R.id.user_list_ll_person).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserPerson();
            }
        });
        // Code row needs a tel, then opens SetItemActivity for a result with request code 1000,
        // which onActivityResult matches.
        view.findViewById(R.id.user_list_ll_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null) {
                    DoError.set(getContext(), 1);
                } else {
                    Intent intent = new Intent(getActivity(), SetItemActivity.class);
                    intent.putExtra("title", "高考考号");
                    intent.putExtra("hint", "请填写国家统一规定的长编码");
                    startActivityForResult(intent, 1000);
                }
            }
        });
        userListCode = view.findViewById(R.id.user_list_code);
        // Invite row: same target as the toolbar invite icon, but gated by the tel check with
        // DoError code 1.
        view.findViewById(R.id.user_list_ll_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null) {
                    DoError.set(getContext(), 1);
                } else {
                    Intent intent = new Intent(getActivity(), UserInviteActivity.class);
                    startActivity(intent);
                }
            }
        });
        userListInvite = view.findViewById(R.id.user_list_invite);

        // Plan row needs a tel and a vip level of at least 1. The picker offers the shared years
        // list, with one fallback entry when that list is empty.
        view.findViewById(R.id.user_list_ll_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel() == null) {
                    DoError.set(getContext(), 1);
                } else if (user.getVipLevel() < 1) {
                    DoError.set(getContext(), 2);
                } else {
                    pvOptions = new OptionsPickerView(getContext());
                    pvOptions.setTitle("\u9009\u62e9\u62db\u751f\u8ba1\u5212\u53c2\u8003\u5e74\u4efd");
                    if (years.size() == 0) {
                        years.add("2015");
                    }
                    pvOptions.setPicker(years);
                    pvOptions.setCyclic(false);
                    pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            // Nothing is stored before the request here. The label and the stored
                            // plan year change only after a reply with "correct", and the request
                            // is sent even though this row already checked for a tel.
                            if (!years.get(options1).equals(userListPlan.getText().toString())) {
                                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                    @Override
                                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updatePlan", RequestMethod.POST);
                                        // The chosen year string is posted as given; the same
                                        // entry is read again in the reply handler for the label
                                        // and the stored value.
                                        request.add("year", years.get(options1));
                                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                                        if (response.isSucceed()) {
                                            e.onNext(response);
                                        } else {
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
                                                if (jsonObject.has("error")) {
                                                    DoError.set(getContext(), jsonObject.getInt("error"));
                                                }
                                                if (jsonObject.has("correct")) {
                                                    userListPlan.setText(years.get(options1));
                                                    User user = ShareUser.getUser(getContext().getApplicationContext());
                                                    // The year string is parsed to an int for the user,
                                                    // so entries from getPlanYears must be numeric, like
                                                    // the fallback entry.
                                                    user.setPlanYear(Integer.parseInt(years.get(options1)));
                                                    user.setCorrect(jsonObject.getInt("correct"));
                                                    // Polls until the stored plan year equals the chosen
                                                    // one; for example, choosing "2015" loops until
                                                    // getPlanYear() returns 2015.
                                                    while (ShareUser.getUser(getContext().getApplicationContext()).getPlanYear() != Integer.parseInt(years.get(options1))) {
                                                        ShareUser.setUser(getContext().getApplicationContext(), user);
                                                        //sleep 100ms
                                                        Thread.sleep(100);
                                                    }
                                                    RxBus.getDefault().post(new Event("change", 1));
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(@NonNull Throwable throwable) throws Exception {
                                                // A failure only toasts. No "change" is posted, and
                                                // the label keeps the old year because it is set
                                                // only on success.
                                                Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    });
                    pvOptions.show();
                }
            }
        });
        userListPlan = view.findViewById(R.id.user_list_plan);
        // Refer row: same gates and flow as the plan row, against user/updateRefer, and it stores
        // the refer year.
        view.findViewById(R.id.user_list_ll_refer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel() == null) {
                    DoError.set(getContext(), 1);
                } else if (user.getVipLevel() < 1) {
                    DoError.set(getContext(), 2);
                } else {
                    pvOptions = new OptionsPickerView(getContext());
                    pvOptions.setTitle("\u9009\u62e9\u62db\u751f\u6570\u636e\u53c2\u8003\u5e74\u4efd");
                    if (years.size() == 0) {
                        years.add("2015");
                    }
                    pvOptions.setPicker(years);
                    pvOptions.setCyclic(false);
                    pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            if (!years.get(options1).equals(userListRefer.getText().toString())) {
                                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                    @Override
                                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateRefer", RequestMethod.POST);
                                        request.add("year", years.get(options1));
                                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                                        if (response.isSucceed()) {
                                            e.onNext(response);
                                        } else {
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
                                                if (jsonObject.has("error")) {
                                                    DoError.set(getContext(), jsonObject.getInt("error"));
                                                }
                                                if (jsonObject.has("correct")) {
                                                    userListRefer.setText(years.get(options1));
                                                    User user = ShareUser.getUser(getContext().getApplicationContext());
                                                    // Parsed the same way as the plan year; the entry
                                                    // must be numeric.
                                                    user.setReferYear(Integer.parseInt(years.get(options1)));
                                                    user.setCorrect(jsonObject.getInt("correct"));
                                                    // Same polling, keyed on the stored refer year.
                                                    while (ShareUser.getUser(getContext().getApplicationContext()).getReferYear() != Integer.parseInt(years.get(options1))) {
                                                        ShareUser.setUser(getContext().getApplicationContext(), user);
                                                        //sleep 100ms
                                                        Thread.sleep(100);
                                                    }
                                                    //更新批次列表
                                                    getBatches();

                                                    RxBus.getDefault().post(new Event("change", 1));
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(@NonNull Throwable throwable) throws Exception {
                                                // On failure only a toast appears; the refer label
                                                // and stored year are unchanged.
                                                Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    });
                    pvOptions.show();
                }
            }
        });
        userListRefer = view.findViewById(R.id.user_list_refer);
        // Concern-school row needs a tel and starts UserConcernSchoolActivity through the context,
        // with type "concern".
        view.findViewById(R.id.user_list_ll_concern_school).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null) {
                    DoError.set(getContext(), 1);
                } else {
                    Intent intent = new Intent(getContext(), UserConcernSchoolActivity.class);
                    intent.putExtra("type", "concern");
                    getContext().startActivity(intent);
                }
            }
        });

        // Concern-major row needs a tel and starts UserConcernMajorActivity with no extras.
        view.findViewById(R.id.user_list_ll_concern_major).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null) {
                    DoError.set(getContext(), 1);
                } else {
                    Intent intent = new Intent(getContext(), UserConcernMajorActivity.class);
                    getContext().startActivity(intent);
                }
            }
        });

        // Wish row needs a tel, then lets the server decide which screen opens through checkWish.
        view.findViewById(R.id.user_list_ll_concern_wish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null) {
                    DoError.set(getContext(), 1);
                } else {
                    checkWish();
                }
            }
        });

        // Face row checks three gates in order. No tel gives DoError code 1, a vip level below 1
        // gives code 2, and a level from 1 up to below 2 gives code 3. Only level 2 or more opens
        // VipFaceActivity with the name and tel.
        view.findViewById(R.id.user_list_ll_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel() == null) {
                    DoError.set(getContext(), 1);
                } else if (user.getVipLevel() < 1) {
                    DoError.set(getContext(), 2);
                } else if (user.getVipLevel() < 2) {
                    DoError.set(getContext(), 3);
                } else {
                    Intent intent = new Intent(getActivity(), VipFaceActivity.class);
                    intent.putExtra("name", user.getName());
                    intent.putExtra("tel", user.getTel());
                    startActivity(intent);
                }
            }
        });

        // Suggestion row needs a tel and passes the stored name and tel to UserSuggestionActivity.
        view.findViewById(R.id.user_list_ll_suggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = ShareUser.getUser(getContext().getApplicationContext());
                if (user.getTel() == null) {
                    DoError.set(getContext(), 1);
                } else {
                    Intent intent = new Intent(getContext(), UserSuggestionActivity.class);
                    intent.putExtra("name", user.getName());
                    intent.putExtra("tel", user.getTel());
                    getContext().startActivity(intent);
                }
            }
        });

        // The three fetches run in the background and only refill the lists. updateFragment fills
        // the labels at once from the stored user, and it must come after every label lookup
        // above, since it writes to each of them.
        getTypes();
        getBatches();
        getYears();
        updateFragment();

        // Bus subscriptions keyed by name. The first five each put the delivered value, through
        // String.valueOf, into one label, and "change" redraws everything. They are held in
        // disposables so onDestroyView ends them.
        disposables.add(RxBus.getDefault().toObservable("name", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@NonNull Object object) throws Exception {
                        userToolbarLayoutTitle.setText(String.valueOf(object));
                    }
                }));
        disposables.add(RxBus.getDefault().toObservable("code", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@NonNull Object object) throws Exception {
                        userListCode.setText(String.valueOf(object));
                    }
                }));
        disposables.add(RxBus.getDefault().toObservable("score", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@NonNull Object object) throws Exception {
                        userListScore.setText(String.valueOf(object));
                    }
                }));
        disposables.add(RxBus.getDefault().toObservable("correct", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@NonNull Object object) throws Exception {
                        userListCorrectScore.setText(String.valueOf(object));
                    }
                }));
        disposables.add(RxBus.getDefault().toObservable("major", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@NonNull Object object) throws Exception {
                        userListMajor.setText(String.valueOf(object));
                    }
                }));
        // "change" is the common refresh signal posted by the edit handlers in this class; it
        // rereads the stored user rather than using the event's value.
        disposables.add(RxBus.getDefault().toObservable("change", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@NonNull Object object) throws Exception {
                        updateFragment();
                    }
                }));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }

    /**
     * Handles only results that carry data, have resultCode 1000 and have a non-empty item after
     * every whitespace character is removed. Every result is still passed on to super at the end.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // The \s* pattern strips all whitespace; for example, " 12 34 " becomes "1234". An
            // empty result is skipped by the check below.
            final String item = data.getStringExtra("item").replaceAll("\\s*", "");
            if (1000 == resultCode && !"".equals(item)) {
                switch (requestCode) {
                    case 1000://修改考号
                        // The stripped code must be exactly 14 characters. For example, "1234 5678
                        // 901234" strips to 14 and is accepted, while the label shows the text as
                        // typed, spaces included.
                        if (item.length() == 14) {
                            userListCode.setText(data.getStringExtra("item"));
                            Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateCode", RequestMethod.POST);
                                    // The server receives the stripped form of the code.
                                    request.add("code", item);
                                    Response<JSONObject> response = NoHttp.startRequestSync(request);
                                    if (response.isSucceed()) {
                                        e.onNext(response);
                                    } else {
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
                                            if (jsonObject.has("error")) {
                                                DoError.set(getContext(), jsonObject.getInt("error"));
                                            }
                                            // Only "result" true stores the stripped code locally.
                                            // False or a missing key leaves the stored user
                                            // untouched, although the label already shows the new
                                            // text.
                                            if (jsonObject.has("result")) {
                                                if (jsonObject.getBoolean("result")) {
                                                    User user = ShareUser.getUser(getContext().getApplicationContext());
                                                    user.setCode(item);
                                                    ShareUser.setUser(getContext().getApplicationContext(), user);
                                                }
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Exception {
                                            Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } else {
                            // Any other length only toasts; nothing is shown in the label, stored
                            // or sent.
                            Toast.makeText(getContext(), "号码错误", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses the screen from the stored user: UserDetailActivity when the tel is set, and
     * UserLoginActivity when it is null.
     */
    private void getUserPerson() {
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() != null) {
            Intent intent = new Intent(getActivity(), UserDetailActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), UserLoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Redraws every label from the user read from ShareUser. It runs once when the view is created
     * and again on each "change" event, so it must cope with both a user with a tel and one
     * without.
     */
    private void updateFragment() {
        User user = ShareUser.getUser(getContext().getApplicationContext());
        userListType.setText(user.getType());
        // A null batch shows "不限批次", the same mapping the batch picker uses when storing.
        if (user.getBatch() != null) {
            userListBatch.setText(user.getBatch());
        } else {
            userListBatch.setText("不限批次");
        }
        userListScore.setText(String.valueOf(user.getScore()));
        // Fields tied to a tel show the stored values; without a tel they fall back to fixed
        // placeholder texts and the default portrait.
        if (user.getTel() != null) {
            userToolbarLayoutTitle.setText(user.getName());
            if (user.getPicUrl() != null) {
                // The portrait file path is built as filesDir + "/down/" + picUrl + ".jpg".
                // Drawable.createFromPath returns null when the file is missing or cannot be
                // decoded, which leaves the ImageView empty.
                userToolbarLayoutPortrait.setImageDrawable(Drawable.createFromPath(getContext().getApplicationContext().getFilesDir()+"/down/" + user.getPicUrl()+".jpg"));
            } else {
                userToolbarLayoutPortrait.setImageResource(R.mipmap.user_head_user);
            }
            userListCorrectScore.setText(String.valueOf(user.getCorrect()));
            // A null code shows the hint text used as the code row's placeholder.
            userListCode.setText(user.getCode() != null ? user.getCode() : "填写国家统一的长编码");
            userListInvite.setText(user.getInvite());
        } else {
            userToolbarLayoutTitle.setText("登陆");
            userToolbarLayoutPortrait.setImageResource(R.mipmap.user_head_user);
            userListCorrectScore.setText("注册后获得");
            userListCode.setText("填写国家统一的长编码");
            userListInvite.setText("注册后获得");
        }

        // A vip level above 0 shows the stored major, plan year and refer year. Any other level
        // shows fixed texts with a suffix, and the prefix is never offered as a clear button.
        if (user.getVipLevel() > 0) {
            // The major name is shown only when a major code exists. The prefix then offers
            // clearing, which the prefix click handler carries out.
            userListMajor.setText(user.getMajorCode() != null ? user.getMajorName() : "不限专业");
            userListMajorPrefix.setText(user.getMajorCode() != null ? "清除专业设置" : "专业");
            userListPlan.setText(String.valueOf(user.getPlanYear()));
            userListRefer.setText(String.valueOf(user.getReferYear()));
        } else {
            userListMajor.setText("不限(VIP用户可选)");
            userListMajorPrefix.setText("专业");
            // A stored year of -1 shows "默认"; for example, -1 gives "默认" plus the suffix, and 2015
            // gives "2015" plus the suffix.
            userListPlan.setText((-1 == user.getPlanYear() ? "默认" : String.valueOf(user.getPlanYear())) + "(VIP用户可选)");
            userListRefer.setText((-1 == user.getReferYear() ? "默认" : String.valueOf(user.getReferYear())) + "(VIP用户可选)");
        }
    }

    /**
     * Fetches the type list with a request that names no method or body. A reply with "result"
     * replaces types with a new list, and the type picker, which reads the field on each tap, uses
     * it from the next tap on.
     */
    private void getTypes() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getTypes");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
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
                        if (jsonObject.has("result")) {
                            // Gson parses the JSON array string held under "result" into a
                            // List<String>, which Gson builds as an ArrayList; a reply without
                            // "result" leaves the old list in place.
                            types = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<String>>() {
                            }.getType());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // On failure the list is emptied, so the type picker falls back to its two
                        // fixed entries.
                        types.clear();
                    }
                });
    }

    /**
     * Fetches the plan years shared by the plan and refer pickers, replacing the years list on
     * success.
     */
    private void getYears() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getPlanYears");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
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
                        if (jsonObject.has("result")) {
                            // Replaces the list object rather than filling it, so pickers built
                            // before this reply keep showing the old list.
                            years = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                            }.getType());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Emptied on failure; the plan and refer pickers then offer only the
                        // fallback year.
                        years.clear();
                    }
                });
    }

    /**
     * Resets batches to the single "不限批次" entry right away, so the picker has that choice even
     * before the reply. It then appends the server's batches for the stored type.
     */
    private void getBatches() {
        batches.clear();
        batches.add("不限批次");
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getBatches");
                // The type is read from the stored user on the io thread, so callers must store a
                // new type before calling, as the type row does.
                request.add("type", ShareUser.getUser(getContext().getApplicationContext()).getType());
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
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
                        if (jsonObject.has("result")) {
                            // For example, a result of ["A","B"] leaves batches as "不限批次", "A",
                            // "B".
                            ArrayList<String> strings = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                            }.getType());
                            batches.addAll(strings);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Failure empties the list and drops the leading entry too; the batch
                        // picker re-adds that entry when it next opens.
                        batches.clear();
                    }
                });
    }

    /**
     * Asks user/simulateCheck. Result true opens UserSimulateActivity, and false opens
     * UserSimulateContentActivity with a title and the content key "simulate". A reply without
     * "result" opens nothing beyond any DoError message.
     */
    private void checkWish() {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/simulateCheck");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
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
                        // Error codes are reported first; a reply may carry both "error" and
                        // "result".
                        if (jsonObject.has("error")) {
                            DoError.set(getContext(), jsonObject.getInt("error"));
                        }
                        if (jsonObject.has("result")) {
                            if (jsonObject.getBoolean("result")) {
                                Intent intent = new Intent(getContext(), UserSimulateActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getContext(), UserSimulateContentActivity.class);
                                intent.putExtra("title", "模拟填报");
                                intent.putExtra("content", "simulate");
                                startActivity(intent);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Network failure only toasts; no screen opens.
                        Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });


    }
}
