/*
 * Shows the stored user's invite code and an invite image fetched from the server; both the
 * toolbar's up arrow and a close button finish the screen. onCreate reads the code through
 * ShareUser and then starts getInviteImg. That method's Observable runs a blocking NoHttp image
 * request on the io scheduler and sets the bitmap on the main thread, and its disposable d1 is
 * disposed in onDestroy.
 */
package com.talnedex.www.ncee.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.util.ShareUser;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class UserInviteActivity extends AppCompatActivity {
    private ImageView userInviteImg;
    /**
     * The image request, disposed in onDestroy.
     */
    private Disposable d1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_invite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("邀请注册");
        middleText.setVisibility(View.VISIBLE);

        userInviteImg = findViewById(R.id.user_invite_img);

        TextView userInviteCode = findViewById(R.id.user_invite_code);
        // If the stored user has no invite code, a fallback label is shown instead.
        userInviteCode.setText(ShareUser.getUser(getApplicationContext()).getInvite() == null ? "未登陆" : ShareUser.getUser(getApplicationContext()).getInvite());

        Button button = findViewById(R.id.user_invite_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Started last, after userInviteImg is bound, because the consumer sets its bitmap. The
        // call also assigns d1, which onDestroy relies on being non-null.
        getInviteImg();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        d1.dispose();
    }

    /**
     * Downloads "thejune.png" from the base url resource and shows it in userInviteImg.
     */
    private void getInviteImg(){
        d1 = Observable.create(new ObservableOnSubscribe<Response<Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<Response<Bitmap>> e) throws Exception {
                Request<Bitmap> request = NoHttp.createImageRequest(getString(R.string.url) + "thejune.png");
                Response<Bitmap> response = NoHttp.startRequestSync(request);
                if(response.isSucceed()){
                    e.onNext(response);
                }else {
                    // A failed request goes to the error consumer instead of onNext.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<Bitmap>>() {
                    @Override
                    public void accept(Response<Bitmap> bitmapResponse) throws Exception {
                        // A null bitmap leaves the image view as the layout defined it.
                        if(bitmapResponse.get() != null){
                            userInviteImg.setImageBitmap(bitmapResponse.get());
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Errors are ignored: the code text still shows and the image stays as laid
                    // out. Supplying this consumer keeps RxJava from passing the error to its
                    // global handler.
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }
}
