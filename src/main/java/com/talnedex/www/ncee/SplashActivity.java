/*
 * Shows a countdown, then opens SetActivity when no score has been saved, or MainActivity
 * otherwise. A downloaded splash image is shown instead when the splash config is 1 and the file
 * exists.
 */
package com.talnedex.www.ncee;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnedex.www.ncee.util.FileUtil;
import com.talnedex.www.ncee.util.ShareConfig;

//启动页类
public class SplashActivity extends AppCompatActivity {
    private Intent mainIntent;
    private TextView textView;

    //倒计时
    private int index = 5;
    Handler handler = new Handler();

    /**
     * Ticks once a second, so index goes 5 to 4, 3, 2, 1 and the text shows 4 down to 1. At 1,
     * four seconds after onCreate, the tick just posted is removed, mainIntent opens and the
     * activity finishes. Setting index to MAX_VALUE stops index == 1 from ever matching again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            index--;
            textView.setText("剩余" + index + "秒");
            handler.postDelayed(this, 1000);
            if (index == 1) {
                handler.removeCallbacks(runnable);
                startActivity(mainIntent);
                finish();
                index = Integer.MAX_VALUE;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // -1 is only the read default when no score was ever stored. SetActivity's save or
        // onDestroy writes a real score, so later launches go straight to MainActivity.
        if(-1==getApplicationContext().getSharedPreferences("user", MODE_PRIVATE).getInt("score",-1)){
            mainIntent = new Intent(SplashActivity.this, SetActivity.class);
        }else {
            mainIntent = new Intent(SplashActivity.this, MainActivity.class);
        }

        textView = findViewById(R.id.splash_time);

        if (1 == ShareConfig.getConfig(getApplicationContext(), "splash") && FileUtil.fileExists(getApplicationContext().getFilesDir() + "/down/pic/splash.jpg")) {
            ImageView imageView = findViewById(R.id.splash_view);
            imageView.setImageDrawable(Drawable.createFromPath(getApplicationContext().getFilesDir() + "/down/pic/splash.jpg"));
        }
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left by back, or made anew on rotation, opens no screen of its own.
        handler.removeCallbacks(runnable);
    }
}
