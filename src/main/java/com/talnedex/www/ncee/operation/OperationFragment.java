/*
 * Builds a screen of operation sections whose buttons open activities, image dialogs or gated
 * features, and whose toggle buttons show or hide an explanation panel. Gated buttons read the
 * stored User through ShareUser: a null tel goes to DoError code 1, and a VIP level below a
 * button's threshold goes to code 2 or 3. The three network handlers share one pattern: a
 * synchronous NoHttp call inside Flowable.create on the io scheduler, a map step on that same
 * thread, then main-thread handling, with any failure shown as the net-error toast. A changed
 * score is saved locally first, sent to the server only when a tel exists, and then announced with
 * an RxBus "change" event.
 */
package com.talnedex.www.ncee.operation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.SchoolListActivity;
import com.talnedex.www.ncee.diaolg.PicDialogFragment;
import com.talnedex.www.ncee.diaolg.ScoreSet;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.query.BatchScoreActivity;
import com.talnedex.www.ncee.query.CharacterActivity;
import com.talnedex.www.ncee.query.NewPlanActivity;
import com.talnedex.www.ncee.query.NewsesActivity;
import com.talnedex.www.ncee.query.ProcessActivity;
import com.talnedex.www.ncee.query.SegmentActivity;
import com.talnedex.www.ncee.search.QuestionTypeActivity;
import com.talnedex.www.ncee.search.TeacherListActivity;
import com.talnedex.www.ncee.user.UserSimulateActivity;
import com.talnedex.www.ncee.user.UserSimulateContentActivity;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * Holds six panel references and six matching show flags; each pair is driven only by its own
 * toggle button, so sections never affect each other's visibility.
 */
public class OperationFragment extends Fragment
{
  /**
   * Assigned in onCreateView, so each field refers to the panel of the most recently inflated view
   * that the listeners act on.
   */
  private LinearLayout scoreLl;
  private LinearLayout majorLl;
  private LinearLayout planLl;
  private LinearLayout simulateLl;
  private LinearLayout teamLl;
  private LinearLayout moreLl;
  /**
   * Each flag records the state its toggle last applied; false means the next tap of that toggle
   * will show the panel.
   */
  private boolean scoreShow = false;
  private boolean majorShow = false;
  private boolean planShow = false;
  private boolean simulateShow = false;
  private boolean teamShow = false;
  private boolean moreShow = false;

  public OperationFragment()
  {
    // Required empty public constructor
  }

  /**
   * Does all the wiring once per view creation: every listener is attached here and nothing is
   * registered elsewhere, so a new layout element needs its own lookup and listener added in this
   * method.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_operation, container, false);

    // The shared toolbar title view is filled with the screen title and made visible.
    TextView middleText = view.findViewById(R.id.toolbar_middle);
    middleText.setText(getString(R.string.operation_title));
    middleText.setVisibility(View.VISIBLE);

    //高考成绩
    scoreLl = view.findViewById(R.id.operation_score_ll);
    View scoreIntroduce = view.findViewById(R.id.operation_score_introduce);

    // All toggles follow the same pattern: flip the flag, then derive both the label and the
    // visibility from the new value. For example, false becomes true, so the button gets the first
    // label and the panel becomes VISIBLE; a second tap reverses both.
    scoreIntroduce.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The flag is flipped before it is read, so the label and visibility reflect the state
        // after the tap, not before it.
        scoreShow = !scoreShow;
        ((Button) v).setText(scoreShow ? "关闭" : "看说明");
        // GONE rather than INVISIBLE, so a hidden panel also gives up its layout space.
        scoreLl.setVisibility(scoreShow ? View.VISIBLE : View.GONE);
      }
    });

    // Opens the score dialog and handles the value it returns.
    View scoreSet = view.findViewById(R.id.operation_score_set);
    scoreSet.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The dialog starts from the currently stored score.
        ScoreSet scoreSet = ScoreSet.newInstance(ShareUser.getUser(getContext().getApplicationContext()).getScore());
        scoreSet.setScoreListener(new ScoreSet.ScoreListener()
        {
          @Override
          public void getScoreListener(int score)
          {
            // Nothing happens when the chosen score equals the stored one: no save, no request and
            // no event.
            if (score != ShareUser.getUser(getContext().getApplicationContext()).getScore())
            {
              //修改分数
              User user = ShareUser.getUser(getContext().getApplicationContext());
              // The new score is stored locally before any request, so it stays saved even if the
              // server update fails.
              user.setScore(score);
              ShareUser.setUser(getContext().getApplicationContext(), user);
              // The server is only updated for a user with a tel; without one, the change is
              // announced straight away at the else branch.
              if (user.getTel() != null)
              {
                // The emitter sends at most one Response and then completes; BUFFER is the
                // backpressure strategy for that single item.
                Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>()
                {
                  @Override
                  public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception
                  {
                    // POSTs the score to the user/updateScore path under the base URL string
                    // resource.
                    Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateScore", RequestMethod.POST);
                    request.add("score", score);

                    // startRequestSync blocks until the reply arrives, which is why the chain
                    // subscribes on Schedulers.io().
                    Response<JSONObject> response = NoHttp.startRequestSync(request);

                    if (response.isSucceed())
                    {
                      e.onNext(response);
                    } else
                    {
                      // tryOnError does not throw if the subscriber has already cancelled; the
                      // onComplete that follows has no effect once an error has terminated the
                      // stream.
                      e.tryOnError(response.getException());
                    }
                    e.onComplete();
                  }
                }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Response<JSONObject>, JSONObject>()
                    {
                      // Unwraps the parsed JSON body; this still runs on the io thread because
                      // observeOn comes after it.
                      @Override
                      public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception
                      {
                        return jsonObjectResponse.get();
                      }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JSONObject>()
                    {
                      @Override
                      public void accept(JSONObject jsonObject) throws Exception
                      {
                        // The "error" and "correct" keys are checked independently, so a reply
                        // holding both triggers DoError and also the update below.
                        if (jsonObject.has("error"))
                        {
                          DoError.set(getContext(), jsonObject.getInt("error"));
                        }
                        if (jsonObject.has("correct"))
                        {
                          // The user is read again here instead of reusing the one saved earlier,
                          // and it receives the server's correct value and, when present, vip_int.
                          User user = ShareUser.getUser(getContext().getApplicationContext());
                          user.setCorrect(jsonObject.getInt("correct"));
                          if (jsonObject.has("vip_int"))
                          {
                            user.setVipInt(jsonObject.getInt("vip_int"));
                          }

                          // Saves again every 100 ms until the stored correct value reads back
                          // equal to the server's value; if the first save reads back correctly
                          // the body never runs.
                          while (ShareUser.getUser(getContext().getApplicationContext()).getCorrect() != jsonObject.getInt("correct"))
                          {
                            ShareUser.setUser(getContext().getApplicationContext(), user);
                            Thread.sleep(100);
                          }

                          // Posted only when the reply carried "correct"; a success reply without
                          // that key posts no change event.
                          RxBus.getDefault().post(new Event("change", 1));
                        }

                      }
                    }, new Consumer<Throwable>()
                    {
                      @Override
                      public void accept(Throwable throwable) throws Exception
                      {
                        // On failure the toast is shown and the change event is still posted, so
                        // listeners react to the score already saved locally.
                        Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        RxBus.getDefault().post(new Event("change", 1));
                      }
                    });
              } else
              {
                RxBus.getDefault().post(new Event("change", 1));
              }
            }
          }
        });
        // Shown through a new transaction under the tag "scoreSet".
        scoreSet.show(getFragmentManager().beginTransaction(), "scoreSet");
      }
    });

    // A null tel sends the user to DoError code 1; otherwise only a toast is shown.
    View regist = view.findViewById(R.id.operation_score_register);
    regist.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null)
        {
          DoError.set(getContext(), 1);
        } else
        {
          Toast.makeText(v.getContext(), "已经是注册用户!", Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Fetches the school list, then opens SchoolListActivity with the raw JSON.
    View school = view.findViewById(R.id.operation_score_school);
    school.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>()
        {
          @Override
          public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception
          {
            // Created without a method argument; the only parameter is "number", fixed at "10000".
            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSchools");
            request.add("number", "10000");

            Response<JSONObject> response = NoHttp.startRequestSync(request);

            if (response.isSucceed())
            {
              e.onNext(response);
            } else
            {
              e.tryOnError(response.getException());
            }
            e.onComplete();
          }
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .map(new Function<Response<JSONObject>, String>()
            {
              @Override
              public String apply(Response<JSONObject> jsonObjectResponse) throws Exception
              {
                // The whole JSON body is turned into a string so it can travel as the "schools"
                // Intent extra; SchoolListActivity receives it unparsed.
                return jsonObjectResponse.get().toString();
              }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>()
            {
              @Override
              public void accept(String s) throws Exception
              {
                Intent intent = new Intent(getContext(), SchoolListActivity.class);
                intent.putExtra("schools", s);
                getContext().startActivity(intent);
              }
            }, new Consumer<Throwable>()
            {
              @Override
              public void accept(Throwable throwable) throws Exception
              {
                Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
              }
            });
      }
    });

    // Opens SegmentActivity with no checks and no extras.
    View segment = view.findViewById(R.id.operation_score_segment);
    segment.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(v.getContext(), SegmentActivity.class);
        startActivity(intent);
      }
    });

    // Two tiers: a null tel gives code 1, a VIP level below 1 gives code 2, and level 1 or above
    // gives only a toast.
    View scoreVip = view.findViewById(R.id.operation_score_vip);
    scoreVip.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null)
        {
          DoError.set(getContext(), 1);
        } else if (ShareUser.getUser(getContext().getApplicationContext()).getVipLevel() < 1)
        {
          DoError.set(getContext(), 2);
        } else
        {
          Toast.makeText(v.getContext(), "已经是VIP用户!", Toast.LENGTH_SHORT).show();
        }
      }
    });

    //专业选择
    majorLl = view.findViewById(R.id.operation_major_ll);
    View majorIntroduce = view.findViewById(R.id.operation_major_introduce);
    majorIntroduce.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        majorShow = !majorShow;
        ((Button) v).setText(majorShow ? "关闭" : "看说明");
        majorLl.setVisibility(majorShow ? View.VISIBLE : View.GONE);
      }
    });

    // Uses the same two-tier check as the VIP button, but on success posts a "selectTab" event
    // with value 4 instead of opening a screen.
    View majorSet = view.findViewById(R.id.operation_major_set);
    majorSet.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null)
        {
          DoError.set(getContext(), 1);
        } else if (ShareUser.getUser(getContext().getApplicationContext()).getVipLevel() < 1)
        {
          DoError.set(getContext(), 2);
        } else
        {
          RxBus.getDefault().post(new Event("selectTab", 4));
        }
      }
    });

    // Same checks and outcomes as the score section's VIP button.
    View majorVip = view.findViewById(R.id.operation_major_vip);
    majorVip.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null)
        {
          DoError.set(getContext(), 1);
        } else if (ShareUser.getUser(getContext().getApplicationContext()).getVipLevel() < 1)
        {
          DoError.set(getContext(), 2);
        } else
        {
          Toast.makeText(v.getContext(), "已经是VIP用户!", Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Starts MajorListActivity with a title and the type "concern", both read by that activity.
    View majorMajor = view.findViewById(R.id.operation_major_major);
    majorMajor.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getContext(), MajorListActivity.class);
        intent.putExtra("title", getString(R.string.major_title));
        intent.putExtra("type", "concern");
        getContext().startActivity(intent);
      }
    });

    // Opens CharacterActivity without any user checks.
    View majorCharacter = view.findViewById(R.id.operation_major_character);
    majorCharacter.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(view.getContext(), CharacterActivity.class);
        startActivity(intent);
      }
    });

    //大学选择
    planLl = view.findViewById(R.id.operation_plan_ll);
    View planIntroduce = view.findViewById(R.id.operation_plan_introduce);
    planIntroduce.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        planShow = !planShow;
        ((Button) v).setText(planShow ? "关闭" : "看说明");
        planLl.setVisibility(planShow ? View.VISIBLE : View.GONE);
      }
    });

    // Shows the operation_choice image in a PicDialogFragment under the tag "pic".
    View planSecond = view.findViewById(R.id.operation_plan_second);
    planSecond.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        PicDialogFragment.newInstance(R.mipmap.operation_choice).show(getFragmentManager(), "pic");
      }
    });

    // Opens NewPlanActivity directly.
    View planNew = view.findViewById(R.id.operation_plan_plan);
    planNew.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(v.getContext(), NewPlanActivity.class);
        startActivity(intent);
      }
    });

    //模拟填报
    simulateLl = view.findViewById(R.id.operation_simulate_ll);
    View simulateIntroduce = view.findViewById(R.id.operation_simulate_introduce);
    simulateIntroduce.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        simulateShow = !simulateShow;
        ((Button) v).setText(simulateShow ? "关闭" : "看说明");
        simulateLl.setVisibility(simulateShow ? View.VISIBLE : View.GONE);
      }
    });

    // Requires a tel; once one exists, the server decides which of two activities opens.
    View simulateSet = view.findViewById(R.id.operation_simulate_set);
    simulateSet.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null)
        {
          DoError.set(getContext(), 1);
        } else
        {
          Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>()
          {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception
            {
              // Sends no parameters, so the reply depends only on the request itself.
              Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/simulateCheck");

              Response<JSONObject> response = NoHttp.startRequestSync(request);

              if (response.isSucceed())
              {
                e.onNext(response);
              } else
              {
                e.tryOnError(response.getException());
              }
              e.onComplete();
            }
          }, BackpressureStrategy.BUFFER)
              .subscribeOn(Schedulers.io())
              .map(new Function<Response<JSONObject>, JSONObject>()
              {
                @Override
                public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception
                {
                  return jsonObjectResponse.get();
                }
              })
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<JSONObject>()
              {
                @Override
                public void accept(@NonNull JSONObject jsonObject) throws Exception
                {
                  // An "error" reply goes to DoError, and a reply without "result" opens nothing.
                  if (jsonObject.has("error"))
                  {
                    DoError.set(getContext(), jsonObject.getInt("error"));
                  }
                  if (jsonObject.has("result"))
                  {
                    // true opens UserSimulateActivity; false opens UserSimulateContentActivity
                    // with the "simulate" content key and a title.
                    if (jsonObject.getBoolean("result"))
                    {
                      Intent intent = new Intent(getContext(), UserSimulateActivity.class);
                      startActivity(intent);
                    } else
                    {
                      Intent intent = new Intent(getContext(), UserSimulateContentActivity.class);
                      intent.putExtra("title", "模拟填报");
                      intent.putExtra("content", "simulate");
                      startActivity(intent);
                    }
                  }
                }
              }, new Consumer<Throwable>()
              {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception
                {
                  Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                }
              });
        }
      }
    });

    //team
    teamLl = view.findViewById(R.id.operation_team_ll);
    View teamIntroduce = view.findViewById(R.id.operation_team_introduce);
    teamIntroduce.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        teamShow = !teamShow;
        ((Button) v).setText(teamShow ? "关闭" : "看说明");
        teamLl.setVisibility(teamShow ? View.VISIBLE : View.GONE);
      }
    });

    // Three tiers, each checked against the stored user. For example, a VIP level of 1 passes the
    // first two checks and stops at code 3, while level 2 or above opens VipFaceActivity.
    View teamSet = view.findViewById(R.id.operation_team_set);
    teamSet.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (ShareUser.getUser(getContext().getApplicationContext()).getTel() == null)
        {
          DoError.set(getContext(), 1);
        } else if (ShareUser.getUser(getContext().getApplicationContext()).getVipLevel() < 1)
        {
          DoError.set(getContext(), 2);
        } else if (ShareUser.getUser(getContext().getApplicationContext()).getVipLevel() < 2)
        {
          DoError.set(getContext(), 3);
        } else
        {
          // The name and tel are read from the stored user at click time and passed as extras.
          Intent intent = new Intent(getActivity(), VipFaceActivity.class);
          intent.putExtra("name", ShareUser.getUser(getContext().getApplicationContext()).getName());
          intent.putExtra("tel", ShareUser.getUser(getContext().getApplicationContext()).getTel());
          startActivity(intent);
        }
      }
    });

    //more
    View majorDo = view.findViewById(R.id.operation_more_major);
    // Shows the operation_major_school image in the same kind of picture dialog as the plan
    // section.
    majorDo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        PicDialogFragment.newInstance(R.mipmap.operation_major_school).show(getFragmentManager(), "pic");
      }
    });

    // Opens QuestionTypeActivity through the fragment's context.
    View questionDo = view.findViewById(R.id.operation_more_question);
    questionDo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getContext(), QuestionTypeActivity.class);
        getContext().startActivity(intent);
      }
    });

    //search more
    moreLl = view.findViewById(R.id.operation_more_ll);
    // Same toggle pattern as the other sections, but the closed label is a different text from the
    // explanation toggles.
    View searchMore = view.findViewById(R.id.operation_more_more);
    searchMore.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        moreShow = !moreShow;
        ((Button) v).setText(moreShow ? "关闭" : "更多");
        moreLl.setVisibility(moreShow ? View.VISIBLE : View.GONE);
      }
    });

    // Opens BatchScoreActivity with no checks or extras.
    View searchBatch = view.findViewById(R.id.operation_more_batch);
    searchBatch.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getContext(), BatchScoreActivity.class);
        getContext().startActivity(intent);
      }
    });

    // Opens ProcessActivity with no checks or extras.
    View searchProcess = view.findViewById(R.id.operation_more_process);
    searchProcess.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getContext(), ProcessActivity.class);
        getContext().startActivity(intent);
      }
    });

    // Opens TeacherListActivity with no checks or extras.
    View searchTeacher = view.findViewById(R.id.operation_more_team);
    searchTeacher.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getContext(), TeacherListActivity.class);
        getContext().startActivity(intent);
      }
    });

    // Opens NewsesActivity with no checks or extras.
    View searchNews = view.findViewById(R.id.operation_more_news);
    searchNews.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getContext(), NewsesActivity.class);
        getContext().startActivity(intent);
      }
    });

    // The view is returned with every listener already attached; none are added later.
    return view;
  }

}
