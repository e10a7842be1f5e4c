/*
 * Shows a list of majors, parsed from a JSON argument, as an expandable tree in a RecyclerView,
 * and gives each row's trailing icon a different action depending on a display-mode argument.
 * onCreate turns the root majors into nodes and, for a user with a stored phone number, loads the
 * user's concerned majors into a code-to-name map. The adapter shows a flattened list of the
 * visible rows, rebuilt from the root nodes after each expand or collapse, and children not yet
 * loaded are fetched from the server. All requests run synchronously on an io thread inside a
 * Flowable and deliver on the main thread. They are held in one CompositeDisposable that onDestroy
 * disposes.
 */
package com.talnedex.www.ncee.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Major;
import com.talnedex.www.ncee.entity.MajorNode;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class MajorPageFragment extends Fragment {
    /**
     * Bundle keys for the majors JSON and the display mode that newInstance stores and onCreate
     * and the adapter read back.
     */
    private static final String ARGS_MAJORS = "argsmajors";
    private static final String ARGS_SHOW = "argstype";
    /**
     * Root-level tree nodes; expanded flags and loaded children live inside the nodes, so this
     * list is the single source from which the visible rows are rebuilt.
     */
    private ArrayList<MajorNode> majorNodes = new ArrayList<>();
    /**
     * Concerned majors keyed by major code with the name as value; replaced wholesale by
     * getConcernMajors and edited in place by concern toggles.
     */
    private Map<String, String> concernMajors = new TreeMap<>();
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * Set from storage on each trailing-icon tap and read later by that tap's response callbacks.
     */
    private User user;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MajorPageFragment() {
    }

    /**
     * majorsJson must be a JSON array of Major. The adapter reacts to the types "major", "concern"
     * and "newPlanMajor"; any other value leaves the trailing icon's default image, and tapping it
     * does nothing.
     */
    public static MajorPageFragment newInstance(String majorsJson, String type) {
        Bundle args = new Bundle();
        args.putString(ARGS_MAJORS, majorsJson);
        args.putString(ARGS_SHOW, type);
        MajorPageFragment fragment = new MajorPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TypeToken keeps the generic element type so Gson builds Major objects rather than
        // maps.
        List<Major> majors = new Gson().fromJson(getArguments().getString(ARGS_MAJORS), new TypeToken<List<Major>>() {
        }.getType());

        // Each root node wraps one parsed Major; the root list stays in the order of the JSON
        // array.
        for (int i = 0; i < majors.size(); i++) {
            majorNodes.add(new MajorNode(majors.get(i)));
        }
        // A non-null phone number is the test this class uses everywhere for a signed-in user;
        // without one the map stays empty and every star shows off.
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() != null)
            getConcernMajors();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter starts with the root list itself, so at first the visible rows are just the
        // roots; after the first expand or collapse, mValues becomes a separate flattened copy.
        adapter = new SimpleItemRecyclerViewAdapter(majorNodes);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending request so its callbacks do not touch views or the context after the
        // fragment is gone.
        disposables.dispose();
    }

    /**
     * Flattens the tree depth-first in pre-order, descending only into expanded nodes. Example:
     * roots A (expanded, children A1 expanded with child A1a, and A2) and B (collapsed) give A,
     * A1, A1a, A2, B.
     */
    private List<MajorNode> getMajorNodes(List<MajorNode> majorNodes) {
        List<MajorNode> newMajorNodes = new ArrayList<>();
        for (int i = 0; i < majorNodes.size(); i++) {
            newMajorNodes.add(majorNodes.get(i));
            if (majorNodes.get(i).isExpanded()) {
                newMajorNodes.addAll(
                        getMajorNodes(majorNodes.get(i).getChildNodes()));
            }
        }
        return newMajorNodes;
    }

    /**
     * Finds majorNode by reference anywhere under majorNodes and returns whether it was found at
     * this level or below. With addNodes null it flips the node's expanded flag and the nested
     * call collapses its whole subtree. Otherwise it attaches addNodes as the node's children
     * without touching its own flag here. Ancestors on the path are set expanded and other nodes
     * visited are collapsed, so one branch is open at a time. Example: roots A and B, with B
     * holding B1; tapping collapsed B1 collapses A, opens B1 and leaves B expanded.
     */
    private Boolean updateMajorNode(MajorNode majorNode, List<MajorNode> majorNodes, List<MajorNode> addNodes) {
        boolean has = false;
        for (int i = 0; i < majorNodes.size(); i++) {
            // The has guard stops a second match, and once the node is found, later siblings are
            // only collapsed and are not searched.
            if (!has && majorNodes.get(i) == majorNode) {
                has = true;
                if (addNodes == null) {
                    majorNodes.get(i).setExpanded(!majorNodes.get(i).isExpanded());
                    // Called with a target that cannot appear among the node's own children, so
                    // every descendant falls into the collapse branch.
                    updateMajorNode(majorNode, majorNodes.get(i).getChildNodes(), null);
                } else {
                    majorNodes.get(i).setChildNodes(addNodes);
                }
            } else {
                majorNodes.get(i).setExpanded(false);
            }
            // Searches a subtree only while the node is still missing; the ancestor's flag then
            // records whether the node was found beneath it.
            if (!has && majorNodes.get(i).isHasChild()) {
                has = updateMajorNode(majorNode, majorNodes.get(i).getChildNodes(), addNodes);
                majorNodes.get(i).setExpanded(has);
            }
        }
        return has;
    }

    /**
     * Loads the user's concerned majors. The whole response object is read into the code-to-name
     * map, and the rows are rebound so the stars follow it. A failed request leaves the map
     * unchanged with no message.
     */
    private void getConcernMajors() {
        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // The server base URL comes from a string resource, and the endpoint path is added
                // to it.
                Request<JSONObject> request =
                        NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/getConcernMajor");
                // The request blocks, which is why the Flowable is subscribed on Schedulers.io().
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    // tryOnError does not throw if the stream is already disposed; the onComplete
                    // after it is then ignored because the stream has already ended.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Unwraps the parsed JSONObject that NoHttp holds in the response.
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            // A server error code is passed to DoError, which handles how it is
                            // shown.
                            DoError.set(getContext(), jsonObject.getInt("error"));
                        }
                        concernMajors = new Gson().fromJson(jsonObject.toString(), new TypeToken<TreeMap<String, String>>() {
                        }.getType());
                        // Full rebind, because any row's star may depend on the new map.
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                }));
    }

    /**
     * Binds the visible flattened nodes; every click handler indexes mValues by the bound
     * position.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Visible rows only, in the pre-order built by getMajorNodes.
         */
        private List<MajorNode> mValues;

        public SimpleItemRecyclerViewAdapter(List<MajorNode> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_major_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Indents 50 px per tree level, so a level-2 node starts 100 px in.
            holder.mMajorLl.setPadding(mValues.get(position).getLevel() * 50, 0, 0, 0);
            holder.mMajorName.setText(mValues.get(position).getMajor().getName());
            // Tapping the name works like tapping the expand icon, and tapping the code works like
            // tapping the detail icon.
            holder.mMajorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.mMajorImage.performClick();
                }
            });
            holder.mMajorCode.setText(mValues.get(position).getMajor().getNumber());
            holder.mMajorCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.mMajorDetail.performClick();
                }
            });
            // Shows the busy icon for expanded nodes and for codes longer than five characters,
            // and the add icon otherwise; for example, a collapsed node with a three-character
            // code shows add.
            holder.mMajorImage.setImageResource(mValues.get(position).isExpanded() ||
                    mValues.get(position).getMajor().getNumber().length() > 5 ?
                    android.R.drawable.presence_busy : android.R.drawable.ic_input_add);
            holder.mMajorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Children already loaded are toggled locally with no request; the whole tree
                    // is updated, then reflattened.
                    if (mValues.get(position).isHasChild()) {
                        updateMajorNode(mValues.get(position), majorNodes, null);
                        mValues = getMajorNodes(majorNodes);
                        notifyDataSetChanged();
                    } else if (mValues.get(position).getMajor().getNumber().length() < 5) {
                        // The tapped node is taken now, so a list changed before the reply cannot
                        // give its children to another node.
                        final MajorNode node = mValues.get(position);
                        // Fetches children by the node's type and uses its code as the prefix.
                        disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                            @Override
                            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                Request<JSONObject> request =
                                        NoHttp.createJsonObjectRequest(getString(R.string.url) + "getMajors");
                                request.add("type",
                                        node.getMajor().getType())
                                        .add("prefix",
                                                node.getMajor().getNumber());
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
                                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                        return jsonObjectResponse.get();
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<JSONObject>() {
                                    @Override
                                    public void accept(JSONObject jsonObject) throws Exception {
                                        // An empty reply changes nothing, and the node stays
                                        // collapsed.
                                        if (jsonObject.length() > 0) {
                                            // The child list is read from the key that equals the
                                            // node's type.
                                            List<Major> majors = new Gson().fromJson(jsonObject.getString(
                                                    node.getMajor().getType()),
                                                    new TypeToken<List<Major>>() {
                                                    }.getType());
                                            List<MajorNode> childNodes = new ArrayList<>();
                                            for (int i = 0; i < majors.size(); i++) {
                                                MajorNode majorNode = new MajorNode(majors.get(i));
                                                // Children sit one level deeper than the tapped
                                                // node, which drives the indentation in
                                                // onBindViewHolder.
                                                majorNode.setLevel(node.getLevel() + 1);
                                                majorNode.setHasParent(true);
                                                childNodes.add(majorNode);
                                            }
                                            // Attaches the children in the full tree, then
                                            // rebuilds the visible rows from it.
                                            updateMajorNode(node, majorNodes, childNodes);
                                            mValues = getMajorNodes(majorNodes);
                                            notifyDataSetChanged();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_LONG).show();
                                    }
                                }));
                    }
                }
            });
            // Opens the detail screen with the major as JSON and whether the code shown in the row
            // is in the concern map.
            holder.mMajorDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MajorDetailActivity.class);
                    intent.putExtra("major", new Gson().toJson(mValues.get(position).getMajor()));
                    intent.putExtra("concern", concernMajors.containsKey(holder.mMajorCode.getText().toString()));
                    startActivity(intent);
                }
            });
            // In "concern" mode both branches set the star, so a recycled holder never keeps the
            // previous row's image.
            if ("concern".equals(getArguments().getString(ARGS_SHOW))) {
                if (concernMajors.containsKey(holder.mMajorCode.getText().toString())) {
                    holder.mMajorConcern.setImageResource(android.R.drawable.btn_star_big_on);
                } else {
                    holder.mMajorConcern.setImageResource(android.R.drawable.btn_star_big_off);
                }
            }
            // These two modes show a fixed icon that does not depend on the concern map.
            if ("major".equals(getArguments().getString(ARGS_SHOW)) ||
                    "newPlanMajor".equals(getArguments().getString(ARGS_SHOW))) {
                holder.mMajorConcern.setImageResource(R.mipmap.major_concern);
            }
            holder.mMajorConcern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read fresh from storage on each tap so that sign-in and vip changes made
                    // elsewhere are seen.
                    user = ShareUser.getUser(getContext().getApplicationContext());
                    if ("major".equals(getArguments().getString(ARGS_SHOW))) {
                        // Choosing a major needs a signed-in user with vip level of at least 1;
                        // otherwise DoError gets code 1 or 2 and no request is sent.
                        if (user.getTel() == null) {
                            DoError.set(getContext(), 1);
                        } else {
                            if (user.getVipLevel() < 1) {
                                DoError.set(getContext(), 2);
                            } else {
                                // correct is stored as -1 before the request. It stays -1 until a
                                // response carrying "correct" is applied, or the request fails.
                                final int correct = user.getCorrect();
                                user.setCorrect(-1);
                                ShareUser.setUser(getContext().getApplicationContext(), user);
                                // Posts the chosen major's code and name as the user's major.
                                disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                    @Override
                                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateMajor",
                                                RequestMethod.POST);
                                        request.add("majorCode", mValues.get(position).getMajor().getNumber());
                                        request.add("majorName", mValues.get(position).getMajor().getName());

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
                                            public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                                return jsonObjectResponse.get();
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<JSONObject>() {
                                            @Override
                                            public void accept(JSONObject jsonObject) throws Exception {
                                                if (jsonObject.has("error")) {
                                                    DoError.set(getContext(), jsonObject.getInt("error"));
                                                }
                                                // Only a reply carrying "correct" updates the stored
                                                // user; a reply without it leaves correct at -1.
                                                if (jsonObject.has("correct")) {
                                                    user.setMajorCode(mValues.get(position).getMajor().getNumber());
                                                    user.setMajorName(mValues.get(position).getMajor().getName());
                                                    user.setCorrect(jsonObject.getInt("correct"));
                                                    // Saves the user again, then reads it back, and
                                                    // repeats every 100 ms until the stored correct
                                                    // equals the reply's value, so the events below are
                                                    // posted only after storage shows the new value.
                                                    while (ShareUser.getUser(getContext().getApplicationContext()).getCorrect() != jsonObject.getInt("correct")) {
                                                        ShareUser.setUser(getContext().getApplicationContext(), user);
                                                        Thread.sleep(100);
                                                    }
                                                    // Other screens listening on the bus learn that the
                                                    // major changed and that the choice is done.
                                                    RxBus.getDefault().post(new Event("change", 1));
                                                    RxBus.getDefault().post(new Event("majorDone", 1));
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                // Puts back the correct value saved before the
                                                // request, undoing the -1 marker.
                                                user.setCorrect(correct);
                                                ShareUser.setUser(getContext().getApplicationContext(), user);
                                                Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_LONG).show();
                                            }
                                        }));
                            }
                        }
                    }
                    if ("concern".equals(getArguments().getString(ARGS_SHOW))) {
                        if (user.getTel() == null) {
                            // Concern toggling needs a signed-in user, so the login screen opens
                            // instead.
                            Intent intent = new Intent(getActivity(), UserLoginActivity.class);
                            startActivity(intent);
                        } else {
                            // The major and its membership are taken at the tap, so a second tap
                            // or a rebound row before the reply cannot flip it back or flip another.
                            final String code = holder.mMajorCode.getText().toString();
                            final String name = holder.mMajorName.getText().toString();
                            final boolean concerned = concernMajors.containsKey(code);
                            disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request;
                                    // Chooses delete or add from the local membership at the tap,
                                    // so a tap toggles the concern.
                                    if (concerned) {
                                        request = NoHttp.createJsonObjectRequest
                                                (getString(R.string.url) + "user/deleteConcern", RequestMethod.POST);
                                    } else {
                                        request = NoHttp.createJsonObjectRequest
                                                (getString(R.string.url) + "user/addConcern", RequestMethod.POST);
                                    }
                                    // Only the code is sent for both add and delete.
                                    request.add("major", code);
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
                                        public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                                            return jsonObjectResponse.get();
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Consumer<JSONObject>() {
                                        @Override
                                        public void accept(JSONObject jsonObject) throws Exception {
                                            if (jsonObject.has("error")) {
                                                DoError.set(getContext(), jsonObject.getInt("error"));
                                            }
                                            // The local map takes the state decided at the tap
                                            // only when the server returns result = true, and the
                                            // icon shows the map for the major the row shows now.
                                            // On failure the star stays as it was.
                                            if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                                                if (concerned) {
                                                    concernMajors.remove(code);
                                                } else {
                                                    concernMajors.put(code, name);
                                                }
                                                holder.mMajorConcern.setImageResource(concernMajors.containsKey(holder.mMajorCode.getText().toString())
                                                        ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
                                                // Posted for a delete as well as an add, so
                                                // listeners know the concern list changed either
                                                // way.
                                                RxBus.getDefault().post(new Event("addMajor", 1));
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_LONG).show();
                                        }
                                    }));
                        }
                    }
                    // Hands the code and name to bus listeners with no request and no sign-in
                    // check, then reports the choice as done.
                    if ("newPlanMajor".equals(getArguments().getString(ARGS_SHOW))) {
                        RxBus.getDefault().post(new Event("newPlanMajor", new ArrayList<String>() {
                            {
                                add(mValues.get(position).getMajor().getNumber());
                                add(mValues.get(position).getMajor().getName());
                            }
                        }));
                        RxBus.getDefault().post(new Event("majorDone", 1));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts only the visible rows, not the whole tree.
            return mValues.size();
        }

        /**
         * Holds one row's views, looked up once per inflated layout and reused on rebind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final LinearLayout mMajorLl;
            public final TextView mMajorName;
            public final TextView mMajorCode;
            public final ImageView mMajorImage;
            public final ImageView mMajorDetail;
            public final ImageView mMajorConcern;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mMajorLl = view.findViewById(R.id.major_ll);
                mMajorName = view.findViewById(R.id.major_name);
                mMajorCode = view.findViewById(R.id.major_code);
                mMajorImage = view.findViewById(R.id.major_image);
                mMajorDetail = view.findViewById(R.id.major_detail);
                mMajorConcern = view.findViewById(R.id.major_concern);
            }
        }
    }
}
