/*
 * Shows one teacher's details from a Teacher passed as Gson JSON in the "teacher" extra. onCreate
 * sets up the toolbar with an up arrow and registers a listener that shows a title with the
 * teacher's name only while the app bar is fully collapsed. It then decodes the Teacher, fills the
 * text views and starts loading the picture. The picture is fetched on an io thread, scaled to 120
 * by 120 pixels and set on the main thread, and failures leave the image view as it was. The
 * collapse listener and the picture request both read the teacher field, so both rely on onCreate
 * having set it.
 */
package com.talnedex.www.ncee.search;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Teacher;
import com.yanzhenjie.nohttp.NoHttp;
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

// 显示填报专家的详情
public class TeacherDetailActivity extends AppCompatActivity {

    private Teacher teacher;
    private ImageView teacherPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar title is blank so that the only title shown is the collapsing
            // layout's title, which the offset listener sets.
            actionBar.setTitle("");
        }

        final AppBarLayout appBarLayout = findViewById(R.id.school_content_app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Looked up once, when the listener is created inside onCreate after setContentView,
            // so the view already exists.
            CollapsingToolbarLayout collapsingToolbarLayout =
                    findViewById(R.id.school_content_toolbar_layout);

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is expanded and grows more negative as it
                // collapses. With a scroll range of 300, an offset of -300 shows the title and
                // -299 clears it.
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    collapsingToolbarLayout.setTitle("填报专家介绍：" + teacher.getName());
                } else {
                    collapsingToolbarLayout.setTitle("");
                }
            }
        });

        // 从上一个Activity中取出值
        Intent intent = getIntent();
        // The extras and the "teacher" string must be present; TeacherListActivity writes them
        // with Gson's toJson, which this call reverses.
        teacher = new Gson().fromJson(intent.getExtras().getString("teacher"), Teacher.class);

        // 应用值到各个属性
        TextView nameView = findViewById(R.id.teacher_detail_name);
        nameView.setText(teacher.getName());
        TextView workplaceView = findViewById(R.id.teacher_detail_workplace);
        workplaceView.setText(teacher.getWorkplace());
        TextView featureView = findViewById(R.id.teacher_detail_feature);
        featureView.setText(teacher.getFeature());
        TextView introduceView = findViewById(R.id.teacher_detail_introduce);
        // The introduction is HTML and may be null; a null becomes an empty string before
        // Html.fromHtml.
        introduceView.setText(Html.fromHtml(teacher.getIntroduce() == null ? "" : teacher.getIntroduce()));
        teacherPic = findViewById(R.id.teacher_detail_pic);
        setTeacherPic();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the up arrow was handled by finishing; other items fall through to the
        // default handling and its result.
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    private void setTeacherPic() {
        Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<Bitmap>> e) throws Exception {
                // The teacher's picture name becomes image/teacher/<name>.jpg under the base url
                // string.
                Request<Bitmap> request = NoHttp.createImageRequest(getString(R.string.url) + "image/teacher/" + teacher.getPicUrl() + ".jpg");
                // NONE_CACHE_REQUEST_NETWORK skips the cache and always goes to the network.
                request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                Response<Bitmap> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .map(new Function<Response<Bitmap>, Bitmap>() {
                    @Override
                    public Bitmap apply(Response<Bitmap> bitmapResponse) throws Exception {
                        Bitmap bitmap = bitmapResponse.get();
                        if (bitmap != null) {
                            // Scaled on the io thread, before observeOn, so the main thread only
                            // sets the finished image.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        }
                        return bitmap;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        if (bitmap != null) {
                            teacherPic.setImageBitmap(bitmap);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Errors are dropped, so a failed load leaves the image view unchanged.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }
}
