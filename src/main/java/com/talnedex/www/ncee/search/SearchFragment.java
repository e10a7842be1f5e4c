/*
 * Shows the search screen, where tapping one of four rows opens a matching list screen. The school
 * row first fetches the school list with a blocking NoHttp request on an RxJava io thread. It
 * turns the reply JSON into text and, on the main thread, passes it as the "schools" extra to
 * SchoolListActivity, or shows a network-error toast on failure. The major, teacher and question
 * rows start their activities at once, without a request. The only state the fragment keeps is the
 * school request's Disposable, which onDestroyView releases.
 */
package com.talnedex.www.ncee.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.SchoolListActivity;
import com.yanzhenjie.nohttp.NoHttp;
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

import org.json.JSONObject;

/**
 * “搜索”的Fragment
 */

public class SearchFragment extends Fragment {

    /**
     * The school list request, released with the view so that a late reply does not reach a
     * fragment that has left its activity.
     */
    private Disposable d1;

    public SearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        TextView toolbarTitle = view.findViewById(R.id.toolbar_middle);
        toolbarTitle.setText(getString(R.string.search_title));
        toolbarTitle.setVisibility(View.VISIBLE);

        LinearLayout llSchool = view.findViewById(R.id.search_ll_school);
        LinearLayout llMajor = view.findViewById(R.id.search_ll_major);
        LinearLayout llTeacher = view.findViewById(R.id.search_ll_teacher);
        LinearLayout llQuestion = view.findViewById(R.id.search_ll_question);

        llSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a fresh request and replaces d1, so onDestroyView disposes only
                // the most recent one.
                getSchools();
            }
        });
        llMajor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMajors();
            }
        });
        llTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTeachers();
            }
        });
        llQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getQuestions();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // d1 stays null until the school row is first tapped.
        if (d1 != null) {
            d1.dispose();
        }
    }

    private void getSchools() {
        // The emitter signals either one value or one error per subscription; once tryOnError has
        // ended the stream, the onComplete that follows has no effect.
        d1 = Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                // Built inside subscribe so that the blocking startRequestSync runs on the io
                // thread chosen by subscribeOn, off the main thread.
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getSchools");
                request.add("number", "10000");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    // tryOnError is used so that a failure arriving after disposal is not passed
                    // to RxJava's global error handler.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, String>() {
                    @Override
                    public String apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // The JSON body is turned into text so it fits in a String extra on the
                        // Intent.
                        return jsonObjectResponse.get().toString();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        Intent intent = new Intent(getContext(), SchoolListActivity.class);
                        intent.putExtra("schools", s);
                        // Uses the fragment's context, which is its host activity.
                        getContext().startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reached for a failed response and for any exception thrown in map.
                        Toast.makeText(getContext(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void getMajors() {
        Intent intent = new Intent(getContext(), MajorListActivity.class);
        intent.putExtra("title", getString(R.string.major_title));
        // MajorListActivity gets a title and a type of "concern", and no request is made here.
        intent.putExtra("type", "concern");

        getContext().startActivity(intent);
    }

    private void getTeachers() {
        // No data is passed, because TeacherListActivity loads the teachers itself.
        Intent intent = new Intent(getContext(), TeacherListActivity.class);
        getContext().startActivity(intent);
    }

    private void getQuestions() {
        Intent intent = new Intent(getContext(), QuestionTypeActivity.class);
        getContext().startActivity(intent);
    }
}
