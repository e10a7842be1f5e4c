/*
 * Shows one simulated application paper as a list of batches, each card listing the school slots
 * of that batch, and lets the user clear the paper, mark it as the default or open a school's
 * details or its slot editor. The arguments give the paper id, a JSON list of wishes and a JSON
 * concern map; onCreate parses them, and onCreateView groups the wishes into batches, builds the
 * list and subscribes to two RxBus streams. Every view reads from the shared batches map, so the
 * server replies and bus events change the WishSchool objects in place and then reset the adapter
 * to redraw all cards. Network calls run on the io scheduler and deliver their JSON on the main
 * thread.
 */
package com.talnedex.www.ncee.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.SchoolDetailActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.PlanMajor;
import com.talnedex.www.ncee.entity.Wish;
import com.talnedex.www.ncee.entity.WishSchool;
import com.talnedex.www.ncee.util.DoError;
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
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class UserSimulatePageFragment extends Fragment {

    /**
     * Bus subscriptions made in onCreateView; they touch view fields, so they are disposed in
     * onDestroyView and made again when the view is rebuilt.
     */
    private Disposable d1, d2;
    /**
     * The requests started from the page's clicks. They change fields that outlive the view, so
     * they are disposed with the fragment, in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Paper id from the arguments; sent with each request and compared with the paper in bus
     * events.
     */
    private String paper;
    private TextView paperDefaultSet;
    private ImageView paperDefault;
    private RecyclerView recyclerView;

    private SimpleItemRecyclerViewAdapter adapter;

    /**
     * Flat rows as parsed from the arguments; each row ties a batch, a school sort and a major
     * sort to a PlanMajor.
     */
    private List<Wish> wishes = new ArrayList<>();
    /**
     * Batch name to school sort (as a string) to the school in that slot; both levels keep
     * first-appearance order. The adapter, the bus listener and the clear reply all read and
     * change these same WishSchool objects.
     */
    private Map<String, Map<String, WishSchool>> batches = new LinkedHashMap<>();
    /**
     * Batch names in the same order as the keys of batches; this is the adapter's list, so row
     * position equals batch index.
     */
    private List<String> batchList = new ArrayList<>();
    /**
     * Both flags are derived from the wishes in getBatchSchools; isLock blocks the clear and
     * default dialogs and is passed on to the slot editor.
     */
    private boolean isDefault = false;
    private boolean isLock = false;

    /**
     * Keyed by school code: the name click checks the clicked school's parsed code against these
     * keys.
     */
    private Map<Integer, String> concernSchools = new TreeMap<>();

    /**
     * Builds a page from its paper id, its wishes as JSON and the concern map as JSON.
     */
    public static UserSimulatePageFragment newInstance(String paper, String wishes, String concern) {
        Bundle args = new Bundle();
        args.putString("paper", paper);
        args.putString("wishes", wishes);
        args.putString("concern", concern);
        UserSimulatePageFragment fragment = new UserSimulatePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gson needs the TypeToken subclasses to keep the generic element and key types, so wishes
        // come back as Wish objects and concern keys as Integers.
        this.paper = getArguments().getString("paper");
        wishes = new Gson().fromJson(getArguments().getString("wishes"), new TypeToken<ArrayList<Wish>>() {}.getType());
        concernSchools = new Gson().fromJson(getArguments().getString("concern"), new TypeToken<TreeMap<Integer, String>>() {}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_simulate_page, container, false);

        // Runs before the views read isDefault and isLock, because those flags are set while
        // grouping. On a rebuilt view batches is kept, so the containsKey guard adds no batch
        // twice.
        getBatchSchools();

        paperDefault = view.findViewById(R.id.user_simulate_page_default);
        paperDefault.setImageResource(isDefault ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        paperDefaultSet = view.findViewById(R.id.user_simulate_page_default_set);
        paperDefaultSet.setText(isDefault ? "清除默认志愿" : "设置为默认志愿");
        paperDefaultSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog title and message reuse the button's current label, and !isDefault is
                // the state being requested.
                showDefaultDialog(v.getContext(), paperDefaultSet.getText().toString(), "是否确定" + paperDefaultSet.getText() + "吗?", !isDefault);
            }
        });
        if (isLock) {
            ((TextView) view.findViewById(R.id.user_simulate_page_lock)).setText("此页已经锁定");
        } else {
            ((TextView) view.findViewById(R.id.user_simulate_page_lock)).setText("");
        }
        view.findViewById(R.id.user_simulate_page_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog(v.getContext());
            }
        });
        recyclerView = view.findViewById(R.id.recycle_list_container);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds batchList itself, so batches added later show up on the next redraw.
        adapter = new SimpleItemRecyclerViewAdapter(batchList);
        recyclerView.setAdapter(adapter);

        // Sticky, so the last defaultPaper event posted by any page arrives at once on subscribe;
        // if it names another paper, this page only unchecks its own box and never checks it.
        d1 = RxBus.getDefault().toObservableSticky(Event.class).subscribe(new Consumer<Event>() {
            @Override
            public void accept(@NonNull Event event) throws Exception {
                if ("defaultPaper".equals(event.getType()) && !paper.equals(String.valueOf(event.getObject()))) {
                    isDefault = false;
                    paperDefault.setImageResource(android.R.drawable.checkbox_off_background);
                    paperDefaultSet.setText("设置为默认志愿");
                }
            }
        });

        // Listens for school choices posted under the simulateSchoolSetPlan tag, such as from the
        // slot editor.
        d2 = RxBus.getDefault().toObservable("simulateSchoolSetPlan", Event.class).subscribe(new Consumer() {
            @Override
            public void accept(@NonNull Object o) throws Exception {
                // payload: [paper, batch, school sort, WishSchool]
                List sets = (ArrayList) o;
                // Events for other papers are ignored, since every page of the pager receives the
                // same event.
                if (paper.equals(String.valueOf(sets.get(0)))) {
                    // Copies code, name, number and plan into the existing WishSchool rather than
                    // replacing it, so batches and the adapter keep the same object; additional is
                    // left as it was.
                    batches.get(String.valueOf(sets.get(1))).get(String.valueOf(sets.get(2))).setCode(((WishSchool) sets.get(3)).getCode());
                    batches.get(String.valueOf(sets.get(1))).get(String.valueOf(sets.get(2))).setName(((WishSchool) sets.get(3)).getName());
                    batches.get(String.valueOf(sets.get(1))).get(String.valueOf(sets.get(2))).setNumber(((WishSchool) sets.get(3)).getNumber());
                    batches.get(String.valueOf(sets.get(1))).get(String.valueOf(sets.get(2))).setPlan(((WishSchool) sets.get(3)).getPlan());

                    // Setting the same adapter again makes the RecyclerView rebind every card from
                    // batches.
                    recyclerView.setAdapter(adapter);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the bus subscriptions end with the view; requests in flight are kept until
        // onDestroy.
        d1.dispose();
        d2.dispose();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * Groups the flat wishes by batch, then by school sort, then by major sort. For rows (A,1,m1),
     * (A,1,m2), (A,2,m1), (B,1,m1) it builds A:{"1": plan {m1,m2}, "2": plan {m1}}, B:{"1": plan
     * {m1}} and batchList [A, B]. Each batch and each slot is built by a fresh pass over the whole
     * list.
     */
    private void getBatchSchools() {
        for (Wish wish : wishes) {
            if (!batches.containsKey(wish.getBatch())) {
                String batch = wish.getBatch();
                Map<String, WishSchool> schools = new LinkedHashMap<>();
                for (Wish wish1 : wishes) {
                    // The schools.containsKey check below means wish1 is always the first row of
                    // its batch and sort, and only that row builds the slot.
                    if (batch.equals(wish1.getBatch())) {
                        String schoolSort = String.valueOf(wish1.getSchoolSort());
                        if (!schools.containsKey(schoolSort)) {
                            WishSchool school = new WishSchool();
                            Map<Integer, PlanMajor> plans = new LinkedHashMap<>();
                            for (Wish wish2 : wishes) {
                                if (batch.equals(wish2.getBatch()) && schoolSort.equals(String.valueOf(wish2.getSchoolSort()))) {
                                    // The flags change only in groups whose first row has them
                                    // set, and then end with the value of the group's last row;
                                    // groups without it leave the flag as it was.
                                    if (wish1.isDefaultPaper()) {
                                        isDefault = wish2.isDefaultPaper();
                                    }

                                    if (wish1.isLock()) {
                                        isLock = wish2.isLock();
                                    }
                                    // Each school field is filled from the first row of the slot
                                    // that has a PlanMajor; a code of 0 and null strings count as
                                    // unset.
                                    if (school.getNumber() == null && wish2.getPlanMajor() != null) {
                                        school.setNumber(wish2.getPlanMajor().getSchoolNumber());
                                    }
                                    if (school.getName() == null && wish2.getPlanMajor() != null) {
                                        school.setName(wish2.getPlanMajor().getSchoolName());
                                    }
                                    if (school.getCode() == 0 && wish2.getPlanMajor() != null) {
                                        school.setCode(wish2.getPlanMajor().getSchoolCode());
                                    }
                                    if (school.getAdditional() == null && wish2.getPlanMajor() != null) {
                                        school.setAdditional(wish2.getPlanMajor().getSchoolAdditional());
                                    }
                                    // A slot row without a major still puts its major sort with a
                                    // null value, so empty major slots keep their place; a
                                    // repeated major sort keeps the later row.
                                    plans.put(wish2.getMajorSort(), wish2.getPlanMajor());
                                }
                            }
                            school.setPlan(plans);
                            schools.put(schoolSort, school);
                        }
                    }
                }
                // A batch is listed once, when its first row is met, which keeps batchList in step
                // with the keys of batches.
                batchList.add(batch);
                batches.put(batch, schools);
            }
        }
    }

    private void showClearDialog(Context context) {
        // A locked page gets a toast instead of the dialog.
        if (!isLock) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
            builder.setTitle("清空当前填报");
            builder.setMessage("是否要全部清空当前模拟填报？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Kept in disposables so the reply is dropped if the fragment is destroyed
                    // before it arrives.
                    disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/simulateClear", RequestMethod.POST);
                            request.add("paper", paper);
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (response.isSucceed()) {
                                e.onNext(response);
                            } else {
                                // An HTTP failure becomes the stream's error and reaches the toast
                                // handler; tryOnError does nothing if the stream is already
                                // disposed. The onComplete after it has no effect once an error
                                // was sent.
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
                        @Override
                        public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                            // Unwraps the parsed JSON body for the main-thread handler.
                            return jsonObjectResponse.get();
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(@NonNull JSONObject jsonObject) throws Exception {
                            // An error code and a result can both be present, and each is handled
                            // on its own.
                            if (jsonObject.has("error")) {
                                DoError.set(getContext(), jsonObject.getInt("error"));
                            }

                            // Only a true result clears the local copy; any other reply leaves the
                            // cards as they were.
                            if (jsonObject.has("result")) {
                                if (jsonObject.getBoolean("result")) {
                                    // Empties each slot in place but keeps every batch, slot and
                                    // major key, so the cards still show all their rows, each with
                                    // code 0 and no name.
                                    for (String batch : batches.keySet()) {
                                        for (String sort : batches.get(batch).keySet()) {
                                            batches.get(batch).get(sort).setNumber(null);
                                            batches.get(batch).get(sort).setName(null);
                                            batches.get(batch).get(sort).setCode(0);
                                            batches.get(batch).get(sort).setAdditional(null);
                                            // Putting null for an existing key keeps the major
                                            // sort as a place holder while its PlanMajor is
                                            // removed.
                                            for (Integer major : batches.get(batch).get(sort).getPlan().keySet()) {
                                                batches.get(batch).get(sort).getPlan().put(major, null);
                                            }
                                        }
                                    }
                                    recyclerView.setAdapter(adapter);
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                    }));
                    // The dialog closes at once; the result arrives later on the main thread.
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            Toast.makeText(context, "此表已经锁定", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * makeDefault holds the requested new state, which is the inverse of isDefault at the moment of the
     * click. The local flag and the checkbox change only when the server returns result true.
     */
    private void showDefaultDialog(Context context, String title, String content, boolean makeDefault) {
        if (!isLock) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same request pattern as the clear call, posted to the simulateDefault
                    // endpoint.
                    disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/simulateDefault", RequestMethod.POST);
                            request.add("paper", paper);
                            // makeDefault is the state the user confirmed; false asks the server
                            // to clear the default mark for this paper.
                            request.add("default", makeDefault);
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (response.isSucceed()) {
                                e.onNext(response);
                            } else {
                                e.tryOnError(response.getException());
                            }
                            e.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
                        @Override
                        public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                            return jsonObjectResponse.get();
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(@NonNull JSONObject jsonObject) throws Exception {
                            if (jsonObject.has("error")) {
                                DoError.set(getContext(), jsonObject.getInt("error"));
                            }

                            if (jsonObject.has("result")) {
                                if (jsonObject.getBoolean("result")) {
                                    // The flag follows the server only after it has accepted, so a
                                    // refused or failed call leaves the box as it was.
                                    isDefault = makeDefault;
                                    paperDefault.setImageResource(isDefault ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                                    paperDefaultSet.setText(isDefault ? "清除默认志愿" : "设置为默认志愿");
                                    // Only setting a default is broadcast; the sticky event makes
                                    // every other page uncheck itself, also pages created later.
                                    if (makeDefault) {
                                        RxBus.getDefault().postSticky(new Event("defaultPaper", paper));
                                    }
                                } else {
                                    // A false result shows a toast telling the user to check for
                                    // locked pages.
                                    Toast.makeText(getContext(), "设置失败，查看是否有锁定页！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                    }));
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            Toast.makeText(context, "此表已经锁定", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inner, not static, because each card reads the fragment's batches, paper, isLock and
     * concernSchools and starts activities from the fragment.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * The same list object as batchList, not a copy.
         */
        private List<String> mValues;

        public SimpleItemRecyclerViewAdapter(List<String> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_user_simulate, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.mSimulateType.setText(mValues.get(position));

            // The card's batch name picks its slot map; the map keeps sort order, so school rows
            // follow the order in which they first appeared.
            Map<String, WishSchool> schools = batches.get(mValues.get(position));

            // Reserves 72 units of height per slot, so a batch with 3 slots gets a minimum of 216.
            holder.mSimulateLayout.setMinimumHeight(schools.size() * 72);
            // Holders are recycled, so the rows from the card's last bind must be removed before
            // its schools are added.
            holder.mSimulateSchool.removeAllViews();

            for (final String schoolSort : schools.keySet()) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // A fresh row per slot; the weight of 1 in its params shares the card's height
                // evenly among the rows.
                View view = LayoutInflater.from(holder.mView.getContext()).inflate(R.layout.layout_user_simulate_school, null);
                view.setLayoutParams(lp);
                ((TextView) view.findViewById(R.id.layout_user_simulate_sort)).setText(schoolSort);
                ((TextView) view.findViewById(R.id.layout_user_simulate_number)).setText(schools.get(schoolSort).getNumber());
                ((TextView) view.findViewById(R.id.layout_user_simulate_code)).setText(String.valueOf(schools.get(schoolSort).getCode()));
                TextView name = view.findViewById(R.id.layout_user_simulate_name);
                name.setText(schools.get(schoolSort).getName());

                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Name and code are read back from the row's own text views, so the click
                        // uses what the row showed when it was bound.
                        final String schoolName = ((TextView) v).getText().toString();
                        final String schoolCode = ((TextView) ((View) v.getParent()).findViewById(R.id.layout_user_simulate_code)).getText().toString();
                        // A code of 0 marks an empty slot, so no request is made and nothing
                        // opens.
                        if (Integer.parseInt(schoolCode) != 0) {
                            disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    // Asks for the plans of the clicked school by its code; the
                                    // reply's result string is passed on to the detail screen as
                                    // is.
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSchoolPlans");
                                    request.add("school", schoolCode);
                                    Response<JSONObject> response = NoHttp.startRequestSync(request);
                                    if (response.isSucceed()) {
                                        e.onNext(response);
                                    } else {
                                        e.tryOnError(response.getException());
                                    }
                                    e.onComplete();
                                }
                            }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
                                @Override
                                public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                    return jsonObjectResponse.get();
                                }
                            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject jsonObject) throws Exception {
                                    if (jsonObject.has("result")) {
                                        Intent intent = new Intent(getContext(), SchoolDetailActivity.class);
                                        intent.putExtra("schoolPlanes", jsonObject.getString("result"));
                                        intent.putExtra("schoolName", schoolName);
                                        intent.putExtra("schoolCode", schoolCode);
                                        // Whether the school is followed is found by its parsed
                                        // code among the concern keys.
                                        intent.putExtra("concern", concernSchools.containsKey(Integer.parseInt(schoolCode)));
                                        startActivity(intent);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            }));
                        }
                    }
                });

                // Opens the slot editor with the page's lock state, the paper, the card's batch
                // and the row's sort.
                view.findViewById(R.id.layout_user_simulate_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), UserSimulateSetActivity.class);
                        intent.putExtra("lock", isLock);
                        intent.putExtra("paper", paper);
                        intent.putExtra("batch", batchList.get(position));
                        // The sort is read from the sibling sort text view of the clicked button's
                        // row.
                        intent.putExtra("sort", ((TextView) ((View) v.getParent()).findViewById(R.id.layout_user_simulate_sort)).getText().toString());
                        // The school is looked up again through the batch and sort just put into
                        // the intent, and serialized with serializeNulls so unset fields are still
                        // sent as explicit nulls.
                        intent.putExtra("school", new GsonBuilder().serializeNulls().create().toJson(batches.get(intent.getExtras().getString("batch")).get(intent.getExtras().getString("sort"))));
                        startActivity(intent);
                    }
                });

                holder.mSimulateSchool.addView(view);
            }

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the card's views once, so each rebind skips the findViewById calls;
         * mSimulateSchool is the container that gets one row per school slot.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mSimulateType;
            public final LinearLayout mSimulateLayout;
            public final LinearLayout mSimulateSchool;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mSimulateType = view.findViewById(R.id.user_simulate_type);
                mSimulateLayout = view.findViewById(R.id.user_simulate_layout);
                mSimulateSchool = view.findViewById(R.id.user_simulate_school);
            }
        }
    }
}
