/*
 * Edits one school slot of a simulated application form: it shows the chosen school and its major
 * slots, and lets the user change the school, fill or clear each major slot and tick the last
 * "other" slot, unless the form is locked. Data starts as a WishSchool parsed from the launching
 * intent; each change is first sent to the server, and only a true "result" in the reply updates
 * wishSchool, which setSchool then copies into the labels, the checkbox and the adapter's list.
 * Each server call follows one pattern: a blocking NoHttp request inside Flowable.create on the io
 * scheduler, with the reply body mapped out and handled on the main thread, and the subscription
 * kept in a shared CompositeDisposable. Two RxBus subscriptions take in a chosen school and a
 * chosen major, and each accepted change is posted back on the bus as a "simulateSchoolSetPlan"
 * event carrying paper, batch, sort and the whole wishSchool.
 */
package com.talnedex.www.ncee.user;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.PlanMajor;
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
import java.util.List;

import org.json.JSONObject;

public class UserSimulateSetActivity extends AppCompatActivity {

  /**
   * Read from the "lock" extra; when true, each edit path shows a toast or reverts the control
   * instead of sending a request.
   */
  private boolean isLock = false;
  /**
   * Kept as the strings from the intent and sent unchanged as request parameters; paper is also
   * parsed as a zero-based number for the title.
   */
  private String paper, batch, sort;
  /**
   * Code of the school shown, 0 until setSchool finds a filled slot or a school is chosen;
   * resetSchool compares against it to skip picking the same school again, and the row set button
   * sends it as school_code.
   */
  private int schoolCode;
  private TextView schoolName, schoolNumber, schoolAdditional, schoolMany;
  private CheckBox majorOther;
  /** True while setSchool sets the box to the stored state of the "other" slot, not a tap. */
  private boolean showingStored = false;
  /**
   * Keys of the plan map in iteration order, parallel to planMajors by position; it keeps the last
   * key too, but rows only read positions below planMajors.size().
   */
  private List<Integer> majorOrder = new ArrayList<>();
  private SimpleItemRecyclerViewAdapter adapter;
  /**
   * The very list the adapter holds: the plan values without the last ("other") one, where a null
   * entry is an empty slot.
   */
  private List<PlanMajor> planMajors = new ArrayList<>();
  private WishSchool wishSchool;
  /**
   * Raw JSON text of the getConcernMajor reply, handed on to the plan screen; it stays null until
   * that reply arrives, and after an error reply or a failed request.
   */
  private String concernMajors = null;
  /**
   * Bus subscriptions made at the end of onCreate; kept apart from disposables and disposed one by
   * one in onDestroy.
   */
  private Disposable d1, d2;
  /**
   * The requests this screen starts, disposed in onDestroy so no reply reaches a closed screen.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_simulate_set);

    Intent intent = getIntent();
    // getExtras() returns null when the intent has no extras, and these calls then throw, so the
    // launcher must supply lock, paper, batch, sort and school.
    isLock = intent.getExtras().getBoolean("lock");
    paper = intent.getExtras().getString("paper");
    batch = intent.getExtras().getString("batch");
    sort = intent.getExtras().getString("sort");
    // The "school" extra is a WishSchool as JSON; its plan map is read below without null checks,
    // so it must be present and hold at least one entry.
    wishSchool = new Gson().fromJson(intent.getExtras().getString("school"), WishSchool.class);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle("");
    }
    TextView middleText = findViewById(R.id.toolbar_middle);
    // paper "0" shows as 1, "2" as 3; parseInt throws if paper is not a whole number.
    middleText.setText("学校与专业设置 模拟【" + (Integer.parseInt(paper) + 1) + "】");
    middleText.setVisibility(View.VISIBLE);

    ((TextView) findViewById(R.id.user_simulate_set_batch)).setText(batch);
    ((TextView) findViewById(R.id.user_simulate_set_order)).setText(sort);

    schoolName = findViewById(R.id.user_simulate_set_school_name);
    schoolNumber = findViewById(R.id.user_simulate_set_school_number);
    schoolMany = findViewById(R.id.user_simulate_set_school_many);
    schoolAdditional = findViewById(R.id.user_simulate_set_school_additional);

    schoolAdditional.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only texts longer than 6 characters open in a dialog: 7 characters open it, 6 do not.
        if (((TextView) v).getText().length() > 6) {
          MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("附加信息", ((TextView) v).getText().toString());
          messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
        }
      }
    });

    findViewById(R.id.user_simulate_set_school_set).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This screen takes a new school only through the "simulateSchool" bus event handled by
        // resetSchool; here it just opens the picker with type "simulate" and the batch.
        if (!isLock) {
          Intent intent = new Intent(v.getContext(), UserConcernSchoolActivity.class);
          intent.putExtra("type", "simulate");
          intent.putExtra("batch", batch);
          startActivity(intent);
        } else {
          Toast.makeText(v.getContext(), "此模拟填报页已经锁定，无法更改!", Toast.LENGTH_SHORT).show();
        }
      }
    });

    majorOther = findViewById(R.id.user_simulate_set_major_other);
    majorOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Changes made by setSchool only show the stored state, so no request is sent for them.
        if (showingStored) {
          return;
        }
        if (!isLock) {
          disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
              Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                  getString(R.string.url) + "user/simulateSetPlan", RequestMethod.POST);
              // major_sort is the plan size minus one, so a plan of 6 entries sends 5; plan_id -1
              // ticks the "other" slot and 0 clears it.
              request.add("paper", paper)
                  .add("batch", batch)
                  .add("school_sort", sort)
                  .add("major_sort", wishSchool.getPlan().size() - 1)
                  .add("plan_id", isChecked ? -1 : 0);
              // startRequestSync blocks the calling thread, which is why
              // subscribeOn(Schedulers.io()) is needed; after tryOnError, the onComplete call that
              // follows is ignored by RxJava.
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
                  // Hands on the parsed JSON body; later steps no longer see the status or headers
                  // of the response.
                  return jsonObjectResponse.get();
                }
              })
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<JSONObject>() {
                @Override
                public void accept(@NonNull JSONObject jsonObject) throws Exception {
                  // The error code goes to DoError, and only a true "result" changes local state;
                  // any other reply shows a failure toast.
                  if (jsonObject.has("error")) {
                    DoError.set(UserSimulateSetActivity.this, jsonObject.getInt("error"));
                  } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                    // Writes to the map's last key in iteration order, which for keys 0 to 5 is 5:
                    // PlanMajor(-1) marks the slot ticked, and null clears it, as setSchool reads
                    // it.
                    wishSchool.getPlan().put(wishSchool.getPlan().keySet().toArray(new Integer[0])[wishSchool.getPlan().size() - 1], isChecked ? new PlanMajor(-1) : null);
                    // The payload order paper, batch, sort, wishSchool is the same in each
                    // "simulateSchoolSetPlan" post in this class.
                    RxBus.getDefault().post(new Event("simulateSchoolSetPlan", new ArrayList<Object>() {
                      {
                        add(paper);
                        add(batch);
                        add(sort);
                        add(wishSchool);
                      }
                    }));
                  } else {
                    Toast.makeText(UserSimulateSetActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                  }
                }
              }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                  Toast.makeText(UserSimulateSetActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                }
              }));
        } else {
          // On a locked form the box is put back to the state it had before the tap, so it never
          // shows a change the server did not get.
          buttonView.setChecked(!isChecked);
        }
      }
    });

    RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(linearLayoutManager);
    // The adapter shares the planMajors list object, so setSchool's in-place clear and addAll
    // followed by notifyDataSetChanged refresh the rows.
    adapter = new SimpleItemRecyclerViewAdapter(planMajors);
    recyclerView.setAdapter(adapter);

    // getMajors and getSchoolPlanMany only start requests, while setSchool runs at once, so
    // schoolCode, the labels and the rows are filled before the first layout; getSchoolPlanMany
    // reads wishSchool's code, not schoolCode.
    getMajors();
    setSchool();
    getSchoolPlanMany();

    d1 = RxBus.getDefault().toObservable("simulateSchool", Event.class).subscribe(new Consumer() {
      @Override
      public void accept(@NonNull Object o) throws Exception {
        // A "simulateSchool" payload must be a list with the school name at index 0 and its code
        // as a numeric string at index 1.
        resetSchool((ArrayList) o);
      }
    });
    d2 = RxBus.getDefault().toObservable("simulateSetPlan", Event.class).subscribe(new Consumer() {
      @Override
      public void accept(@NonNull Object o) throws Exception {
        // A "simulateSetPlan" payload must be a list of slot key, plan count and PlanMajor, in
        // that order.
        setSchoolPlan((ArrayList<Object>) o);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's up arrow closes this screen and reports the item as handled; other items
        // go to the default handling.
        finish();
        retValue = true;
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
        break;
    }
    return retValue;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Disposing here stops bus events and pending replies from touching views after the screen is
    // gone.
    d1.dispose();
    d2.dispose();
    disposables.dispose();
  }

  /**
   * Loads the user's followed majors once per screen; the whole reply is kept as text because it
   * is only passed on as an intent extra.
   */
  private void getMajors() {
    disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
      @Override
      public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
            getString(R.string.url) + "user/getConcernMajor");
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
              DoError.set(UserSimulateSetActivity.this, jsonObject.getInt("error"));
            } else {
              concernMajors = jsonObject.toString();
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            Toast.makeText(UserSimulateSetActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
          }
        }));
  }

  /**
   * Asks for the plan count of the shown school in this batch; the "result" must be a JSON array
   * of integers, and only an array of exactly two values is used, so [120, 80] shows 120.
   */
  private void getSchoolPlanMany() {
    disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
      @Override
      public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
            getString(R.string.url) + "getSchoolPLanMany");
        request.add("batch", batch)
            .add("school", wishSchool.getCode());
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
              List<Integer> many = new Gson().fromJson(jsonObject.getString("result"),
                  new TypeToken<ArrayList<Integer>>() {
                  }.getType());
              if (many.size() == 2) {
                schoolMany.setText(String.valueOf(many.get(0)));
              }
            }
          }
        }, new Consumer<Throwable>() {
          // On a failed request the count label keeps whatever text it had.
          @Override
          public void accept(@NonNull Throwable throwable) throws Exception {
            // failures are ignored here
          }
        }));
  }

  /**
   * Takes a newly picked school as [name, code]; picking the school that is already shown does
   * nothing, while a different one first clears the whole slot on the server.
   */
  private void resetSchool(final List<String> chosenSchool) {
    if (schoolCode != Integer.parseInt(chosenSchool.get(1))) {
      disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
        @Override
        public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
          Request<JSONObject> request = NoHttp.createJsonObjectRequest(
              getString(R.string.url) + "user/simulateClear", RequestMethod.POST);
          // No major_sort is sent here, unlike the row clear, so the request covers the school
          // slot as a whole.
          request.add("paper", paper)
              .add("batch", batch)
              .add("school_sort", sort);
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
                DoError.set(UserSimulateSetActivity.this, jsonObject.getInt("error"));
              } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                // The new name is shown while wishSchool's name stays null until a major is set,
                // so the row clear buttons do nothing until then.
                schoolName.setText(chosenSchool.get(0));
                schoolNumber.setText("");
                schoolAdditional.setText("");
                schoolCode = Integer.parseInt(chosenSchool.get(1));
                wishSchool.setCode(0);
                wishSchool.setName(null);
                wishSchool.setNumber(null);
                wishSchool.setAdditional(null);
                // Nulls every slot, the "other" one included, so the setSchool call that follows
                // unticks the box and empties each row.
                for (Integer i : wishSchool.getPlan().keySet()) {
                  wishSchool.getPlan().put(i, null);
                }
                // With no slot left whose id is above 0, setSchool leaves the school labels just
                // set untouched.
                setSchool();
                RxBus.getDefault().post(new Event("simulateSchoolSetPlan", new ArrayList<Object>() {
                  {
                    add(paper);
                    add(batch);
                    add(sort);
                    add(wishSchool);
                  }
                }));
              } else {
                Toast.makeText(UserSimulateSetActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
              }
            }
          }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
              Toast.makeText(UserSimulateSetActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
          }));
    }
  }

  /**
   * Copies wishSchool into the screen: the first slot in map order with an id above 0 supplies the
   * school labels and schoolCode, and if there is none those stay as they were.
   */
  private void setSchool() {
    for (Integer i : wishSchool.getPlan().keySet()) {
      if (wishSchool.getPlan().get(i) != null && wishSchool.getPlan().get(i).getId() > 0) {
        schoolName.setText(wishSchool.getPlan().get(i).getSchoolName());
        schoolNumber.setText(wishSchool.getPlan().get(i).getSchoolNumber());
        // A missing additional note is shown as an empty string, which also keeps the dialog click
        // from opening.
        schoolAdditional.setText(wishSchool.getPlan().get(i).getSchoolAdditional() == null ? "" : wishSchool.getPlan().get(i).getSchoolAdditional());
        schoolCode = wishSchool.getPlan().get(i).getSchoolCode();
        break;
      }
    }
    // majorOrder and planMajors are rebuilt from the same map in the same order, so each row's
    // position gives both its key and its value.
    majorOrder.clear();
    majorOrder.addAll(wishSchool.getPlan().keySet());
    planMajors.clear();
    planMajors.addAll(wishSchool.getPlan().values());
    // The plan map must hold at least one entry; an empty plan fails here. The last value is the
    // "other" slot, and id -1 means it is ticked.
    // The listener set in onCreate skips these changes: the box only shows the stored state.
    showingStored = true;
    if (planMajors.get(planMajors.size() - 1) != null && -1 == planMajors.get(planMajors.size() - 1).getId()) {
      majorOther.setChecked(true);
    } else {
      majorOther.setChecked(false);
    }
    showingStored = false;
    // The "other" value is dropped from the list only after it has set the box, leaving one row
    // per major slot.
    planMajors.remove(planMajors.size() - 1);
    adapter.notifyDataSetChanged();
  }

  /**
   * Takes a major chosen for slot key o.get(0); that element only needs a string form that parses
   * as an int, so "2" and 2 both work, and o.get(1) is shown as the plan count.
   */
  private void setSchoolPlan(final ArrayList<Object> o) {
    int majorSort = Integer.parseInt(String.valueOf(o.get(0)));
    schoolMany.setText(String.valueOf(o.get(1)));
    PlanMajor planMajor = (PlanMajor) o.get(2);
    schoolName.setText(planMajor.getSchoolName());
    schoolNumber.setText(planMajor.getSchoolNumber());
    schoolAdditional.setText(planMajor.getSchoolAdditional());
    schoolCode = planMajor.getSchoolCode();
    // The school fields are copied into wishSchool as well, so its name is no longer null and the
    // row clear buttons work again.
    wishSchool.setCode(planMajor.getSchoolCode());
    wishSchool.setName(planMajor.getSchoolName());
    wishSchool.setNumber(planMajor.getSchoolNumber());
    wishSchool.setAdditional(planMajor.getSchoolAdditional());
    // Replaces whatever the slot held, including null; the key comes from the payload, so it may
    // be any slot shown in the list.
    wishSchool.getPlan().put(majorSort, planMajor);
    setSchool();
    RxBus.getDefault().post(new Event("simulateSchoolSetPlan", new ArrayList<Object>() {
      {
        add(paper);
        add(batch);
        add(sort);
        add(wishSchool);
      }
    }));
  }

  /**
   * Binds one row per major slot; mValues is the activity's planMajors list itself, so it changes
   * whenever setSchool runs.
   */
  public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

    private List<PlanMajor> mValues;

    public SimpleItemRecyclerViewAdapter(List<PlanMajor> items) {
      mValues = items;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.card_user_simulate_school_set, parent, false);
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
      // Shows the map key plus one, so key 0 shows "1"; the clear and set handlers read this text
      // back and subtract one to get the key.
      holder.mSimulateMajorOrder.setText(String.valueOf(majorOrder.get(position) + 1));
      holder.mSimulateMajorName.setText(mValues.get(position) == null ? "" : mValues.get(position).getMajorName());
      holder.mSimulateMajorPlan.setText(mValues.get(position) == null ? "" : String.valueOf(mValues.get(position).getPlan()));

      holder.mSimulateMajorNumber.setText(mValues.get(position) == null ? "" : mValues.get(position).getMajorNumber());

      holder.mSimulateMajorAdditional.setText(mValues.get(position) == null ? "" : mValues.get(position).getMajorAdditional());
      // Notes longer than 3 characters open in a dialog; otherwise the listener is removed because
      // a reused holder would keep the listener of the row it showed before.
      if ( holder.mSimulateMajorAdditional.getText().length() > 3){
        holder.mSimulateMajorAdditional.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("附加信息", ((TextView) v).getText().toString());
            messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
          }
        });
      } else {
        holder.mSimulateMajorAdditional.setOnClickListener(null);
      }

      holder.mSimulateMajorLanguage.setText(mValues.get(position) == null ? "" : mValues.get(position).getLanguage());
      holder.mSimulateMajorLength.setText(mValues.get(position) == null ? "" : String.valueOf(mValues.get(position).getLength()));

      // A null slot shows no fee; above 0 shows the amount, 0 shows the free label and a negative
      // value shows the pending label.
      if (mValues.get(position) == null) {
        holder.mSimulateMajorTuition.setText("");
      } else if (mValues.get(position).getTuition() > 0) {
        holder.mSimulateMajorTuition.setText(String.valueOf(mValues.get(position).getTuition()));
      } else if (mValues.get(position).getTuition() == 0) {
        holder.mSimulateMajorTuition.setText("免费");
      } else if (mValues.get(position).getTuition() < 0) {
        holder.mSimulateMajorTuition.setText("待定");
      }

      holder.mSimulateMajorClear.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Only acts on a row that has a major and while wishSchool has a school name; any other
          // tap does nothing, without a toast.
          if (wishSchool.getName() != null && !"".equals(holder.mSimulateMajorName.getText().toString())) {
            if (!isLock) {
              final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AlertDialogCustom);
              builder.setTitle("清空当前填报");
              builder.setMessage("是否要清空当前模拟填报数据？");
              builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                      Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                          getString(R.string.url) + "user/simulateClear", RequestMethod.POST);
                      request.add("paper", paper)
                          .add("batch", batch)
                          .add("school_sort", sort)
                          .add("major_sort", Integer.parseInt(holder.mSimulateMajorOrder.getText().toString()) - 1);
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
                          // This check does not exclude the one below, so an error reply without a
                          // true "result" also reaches the failure toast.
                          if (jsonObject.has("error")) {
                            DoError.set(v.getContext(), jsonObject.getInt("error"));
                          }
                          if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            // The key is read from the row's text again when the reply arrives,
                            // not kept from the tap.
                            wishSchool.getPlan().put(Integer.parseInt(holder.mSimulateMajorOrder.getText().toString()) - 1, null);
                            // If no slot with an id above 0 is left, the school fields of
                            // wishSchool are cleared too; the labels stay because setSchool then
                            // finds no slot to copy.
                            boolean isHavePlan = false;
                            for (Integer i : wishSchool.getPlan().keySet()) {
                              if (wishSchool.getPlan().get(i) != null && wishSchool.getPlan().get(i).getId() > 0) {
                                isHavePlan = true;
                                break;
                              }
                            }
                            if (!isHavePlan) {
                              wishSchool.setCode(0);
                              wishSchool.setName(null);
                              wishSchool.setNumber(null);
                              wishSchool.setAdditional(null);
                            }
                            setSchool();
                            RxBus.getDefault().post(new Event("simulateSchoolSetPlan", new ArrayList<Object>() {
                              {
                                add(paper);
                                add(batch);
                                add(sort);
                                add(wishSchool);
                              }
                            }));
                          } else {
                            Toast.makeText(UserSimulateSetActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                          }
                        }
                      }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                          Toast.makeText(v.getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                      }));
                  // Closes the dialog right after starting the request, without waiting for the
                  // reply.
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
              Toast.makeText(v.getContext(), "此表已经锁定", Toast.LENGTH_SHORT).show();
            }
          }
        }
      });

      holder.mSimulateMajorSet.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Needs a shown school name, which a picked school gives even before any major is set,
          // and an unlocked form.
          if (!"".equals(schoolName.getText().toString())) {
            if (!isLock) {

              disposables.add(Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
                @Override
                public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                  Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                      getString(R.string.url) + "user/simulateGetPlans");
                  // Lists the plans of the shown school in this batch; the reply decides whether
                  // the plan screen opens.
                  request.add("batch", batch)
                      .add("school_code", schoolCode);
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
                        DoError.set(UserSimulateSetActivity.this, jsonObject.getInt("error"));
                      }
                      if (jsonObject.has("result")) {
                        // This local list hides the field of the same name and is used only to
                        // check the size; the raw JSON text is what goes to the next screen.
                        List<PlanMajor> planMajors = new Gson().fromJson(jsonObject.getString("result"),
                            new TypeToken<ArrayList<PlanMajor>>() {
                            }.getType());
                        if (planMajors.size() > 0) {
                          Intent intent = new Intent(UserSimulateSetActivity.this, UserSimulatePlanSetActivity.class);
                          intent.putExtra("paper", paper);
                          intent.putExtra("batch", batch);
                          intent.putExtra("sort", sort);
                          // major_order is the zero-based slot key, and concern_major may still be
                          // null if getMajors has not finished.
                          intent.putExtra("major_order", Integer.parseInt(holder.mSimulateMajorOrder.getText().toString()) - 1);
                          intent.putExtra("plans", jsonObject.getString("result"));
                          intent.putExtra("concern_major", concernMajors);
                          startActivity(intent);
                        } else {
                          // An empty plan list shows a notice in place of the plan screen.
                          MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("用户提示", "该学校当前批次没有计划！");
                          messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                        }
                      }
                    }
                  }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                      // Uses the application context for the toast, unlike the other handlers,
                      // which use the activity or the view's context.
                      Toast.makeText(getApplicationContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                  }));
            } else {
              Toast.makeText(v.getContext(), "此表已经锁定", Toast.LENGTH_SHORT).show();
            }
          } else {
            Toast.makeText(v.getContext(), "没选择学校", Toast.LENGTH_SHORT).show();
          }
        }
      });
    }

    @Override
    public int getItemCount() {
      // One row per entry of the shared list, which is one fewer than the plan map holds after
      // setSchool.
      return mValues.size();
    }

    /**
     * Caches a row's child views once, so binding does not look them up again each time the holder
     * is reused.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
      public final View mView;
      public final TextView mSimulateMajorOrder;
      public final TextView mSimulateMajorClear;
      public final TextView mSimulateMajorSet;
      public final LinearLayout mSimulateMajorDetail;
      public final TextView mSimulateMajorName;
      public final TextView mSimulateMajorPlan;
      public final TextView mSimulateMajorNumber;
      public final TextView mSimulateMajorAdditional;
      public final TextView mSimulateMajorLanguage;
      public final TextView mSimulateMajorLength;
      public final TextView mSimulateMajorTuition;

      public ViewHolder(View view) {
        super(view);

        mView = view;
        mSimulateMajorOrder = view.findViewById(R.id.user_simulate_set_major_order);
        mSimulateMajorClear = view.findViewById(R.id.user_simulate_set_major_clear);
        mSimulateMajorSet = view.findViewById(R.id.user_simulate_set_major_set);
        mSimulateMajorDetail = view.findViewById(R.id.user_simulate_set_major_detail);
        mSimulateMajorName = view.findViewById(R.id.user_simulate_set_major_name);
        mSimulateMajorPlan = view.findViewById(R.id.user_simulate_set_major_plan_many);
        mSimulateMajorNumber = view.findViewById(R.id.user_simulate_set_major_number);
        mSimulateMajorAdditional = view.findViewById(R.id.user_simulate_set_major_additional);
        mSimulateMajorLanguage = view.findViewById(R.id.user_simulate_set_major_language);
        mSimulateMajorLength = view.findViewById(R.id.user_simulate_set_major_length);
        mSimulateMajorTuition = view.findViewById(R.id.user_simulate_set_major_tuition);
      }
    }
  }
}
