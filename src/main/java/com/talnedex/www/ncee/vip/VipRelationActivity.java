/*
 * Keeps a list of extra contacts, each made of a relation picked from a fixed list, a profession
 * and a phone number, in sync with a server. On start the saved list is fetched and shown through
 * the inner adapter. The add button checks the three inputs, posts them, and appends the entry
 * locally once the server replies with a true "result". Each card's delete link asks for
 * confirmation, posts the relation name, and drops the entry on success. All three calls follow
 * one pattern: a blocking NoHttp request on the io scheduler, unwrapped to its JSON body and
 * handled on the main thread, with the shared userRelations list pushed to the adapter through
 * setItems after every change.
 */
package com.talnedex.www.ncee.vip;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.UserRelation;
import com.talnedex.www.ncee.util.Checked;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.pickerview.OptionsPickerView;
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class VipRelationActivity extends AppCompatActivity {

    /**
     * Holds the activity so the anonymous listeners, picker and dialogs below can reach it, since
     * `this` inside them is the listener.
     */
    private Context context = this;
    private TextView relation;
    private EditText profession;
    private EditText relationTel;
    private OptionsPickerView pvOptions;
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * Fixed choices for the picker; the index the picker returns is looked up in this list, so its
     * order must match what is shown.
     */
    private ArrayList<String> relations = new ArrayList<>(Arrays.asList("父亲", "母亲", "兄弟", "姐妹", "爷爷", "奶奶", "外公", "外婆"));
    /**
     * Entries on screen. It starts empty so the adapter can draw before the fetch returns.
     * getRelations replaces it, saveRelation appends to it and a confirmed delete removes from it.
     */
    private List<UserRelation> userRelations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_relation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow and empty title are set only when a
        // bar exists.
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is blanked so the centred toolbar_middle text is the only heading.
            actionBar.setTitle("");
        }

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("更多的联系方式");
        middleText.setVisibility(View.VISIBLE);

        relation = findViewById(R.id.vip_relation_name);
        findViewById(R.id.vip_relation_name_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on every tap, and the field keeps only the latest one.
                pvOptions = new OptionsPickerView<>(context);
                pvOptions.setTitle("选择关系");
                pvOptions.setPicker(relations);
                pvOptions.setCyclic(false);
                //监听确定选择按钮
                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // Only one list was given to setPicker, so only options1 matters. It
                        // indexes relations, e.g. 0 gives the first entry.
                        relation.setText(relations.get(options1));
                    }
                });
                pvOptions.show();
            }
        });

        profession = findViewById(R.id.vip_relation_profession);
        relationTel = findViewById(R.id.vip_relation_tel);
        findViewById(R.id.vip_relation_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and each failure shows its own toast. First a relation must
                // be chosen and not already listed. Then the profession must be longer than one
                // character and pass Checked.checkChinese. Last, the number must pass checkTel or
                // checkPhone. Only when all pass is saveRelation called. Example: choosing a
                // relation already in the list gives the third toast, and the other fields are
                // never checked.
                if(!"".equals(relation.getText().toString()) && !checkRelation(relation.getText().toString())){
                    if(profession.getText().toString().length() > 1 && Checked.checkChinese(profession.getText().toString())){
                        if(Checked.checkTel(relationTel.getText().toString()) || Checked.checkPhone(relationTel.getText().toString())){
                            saveRelation();
                        } else {
                            Toast.makeText(context, "请填写正确的电话号码!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "请设置正确的职业!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "没有选择关系或关系已经存在!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        RecyclerView mRecyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is handed the same list object that saveRelation later appends to.
        adapter = new SimpleItemRecyclerViewAdapter(userRelations);
        mRecyclerView.setAdapter(adapter);

        // Called after the adapter exists, because the reply handler calls adapter.setItems.
        getRelations();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // The toolbar's up arrow closes the screen; other items go to the default handling.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }



    /**
     * Posts the current relation, profession and phone text. On success it adds the same values
     * locally instead of fetching the list again.
     */
    private void saveRelation(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/setRelation", RequestMethod.POST);
                request.add("relation", relation.getText().toString()).add("profession", profession.getText().toString()).add("relation_tel", relationTel.getText().toString());
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                // A failed response becomes an error through tryOnError and reaches the toast
                // consumer. The emitter ignores the onComplete that follows an error.
                if(response.isSucceed()){
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).map(new Function<Response<JSONObject>, JSONObject>() {
            @Override
            public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                // Unwraps the response to its JSON body for the main-thread consumer.
                return jsonObjectResponse.get();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
            @Override
            public void accept(@NonNull JSONObject jsonObject) throws Exception {
                // An "error" key takes priority: its integer code goes to DoError.set and nothing
                // else happens. When "result" is false nothing is added and no message is shown.
                if(jsonObject.has("error")){
                    DoError.set(context, jsonObject.getInt("error"));
                } else if(jsonObject.has("result")){
                    if(jsonObject.getBoolean("result")){
                        UserRelation userRelation = new UserRelation();
                        userRelation.setRelation(relation.getText().toString());
                        userRelation.setProfession(profession.getText().toString());
                        userRelation.setRelationTel(relationTel.getText().toString());
                        userRelations.add(userRelation);
                        // The list object is unchanged, so setItems only forces a full redraw.
                        adapter.setItems(userRelations);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                // Shows the exception's own message, unlike the delete flow, which shows a fixed
                // string.
                Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * 检测该关系是否已经存在
     */
    private boolean checkRelation(String s){
        // Linear scan with an exact equals match, so an empty list always returns false and any
        // stored entry with the same text blocks a new one.
        boolean isHave = false;
        for (UserRelation u : userRelations){
            if(u.getRelation().equals(s)){
                isHave = true;
                break;
            }
        }
        return isHave;
    }



    /**
     * 获取关系列表
     */
    private void getRelations(){
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // Built without a method argument, unlike the two POST calls, and sends no
                // parameters.
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/getRelations");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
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
                if(jsonObject.has("error")){
                    DoError.set(context, jsonObject.getInt("error"));
                } else if(jsonObject.has("result")){
                    // Gson parses the "result" string as an array of UserRelation. The field now
                    // points at a new list, so the adapter must get it through setItems. Otherwise
                    // the adapter would keep drawing the old, empty list while adds and deletes
                    // change the new one.
                    userRelations = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<UserRelation>>(){}.getType());
                    adapter.setItems(userRelations);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Draws each UserRelation as a card and runs the delete flow for it. mValues is whatever list
     * was last passed in, normally the activity's userRelations.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private List<UserRelation> mValues;

        public SimpleItemRecyclerViewAdapter(List<UserRelation> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_vip_relation, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The three texts are bound and the delete listener is attached again on every bind,
            // so a recycled card never keeps the old row's listener.
            holder.mRelationDetailName.setText(mValues.get(position).getRelation());
            holder.mRelationDetailProfession.setText(mValues.get(position).getProfession());
            holder.mRelationDetailRelationTel.setText(mValues.get(position).getRelationTel());
            holder.mRelationDetailDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time through getAdapterPosition, not captured
                    // at bind time, because the bind-time index can be stale after the list
                    // changes.
                    final UserRelation relation = mValues.get(holder.getAdapterPosition());
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
                    builder.setTitle("删除提示");
                    // The dialog names the relation shown on the card.
                    builder.setMessage("是否确定删除<" + holder.mRelationDetailName.getText().toString() + ">？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                                @Override
                                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "expert/delRelation", RequestMethod.POST);
                                    // The server is sent only the relation name. checkRelation
                                    // stops duplicate names on add, so the name picks out a single
                                    // entry.
                                    request.add("relation", holder.mRelationDetailName.getText().toString());
                                    Response<JSONObject> response = NoHttp.startRequestSync(request);
                                    if(response.isSucceed()){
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
                                    // Unlike the other two handlers, "error" and "result" are
                                    // checked separately, so a reply carrying both reports the
                                    // code and can still remove the entry.
                                    if(jsonObject.has("error")){
                                        DoError.set(context, jsonObject.getInt("error"));
                                    }
                                    if(jsonObject.has("result")){
                                        if(jsonObject.getBoolean("result")){
                                            // The row's item was taken when delete was tapped, so
                                            // a redraw or recycled card before the reply cannot
                                            // change it. It is removed by object, and the same list
                                            // is handed back to the adapter to trigger a redraw.
                                            userRelations.remove(relation);
                                            adapter.setItems(userRelations);
                                        }
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    // A fixed network-error string is shown instead of the
                                    // exception message.
                                    Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                            // The dialog closes right after the request is started, without
                            // waiting for the reply.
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
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the list currently held, so it follows whatever setItems last passed in.
            return mValues.size();
        }

        /**
         * Looks up the card's four views once per inflated card, so binding does no view lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mRelationDetailName;
            public final TextView mRelationDetailProfession;
            public final TextView mRelationDetailRelationTel;
            public final TextView mRelationDetailDel;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mRelationDetailName = view.findViewById(R.id.relation_detail_name);
                mRelationDetailProfession = view.findViewById(R.id.relation_detail_profession);
                mRelationDetailRelationTel = view.findViewById(R.id.relation_detail_tel);
                mRelationDetailDel = view.findViewById(R.id.relation_detail_del);
            }
        }

        /**
         * Swaps the list and redraws every card, with no per-item change notices, so item
         * animations are not run.
         */
        public void setItems(List<UserRelation> items) {
            mValues = items;
            notifyDataSetChanged();
        }
    }

}
