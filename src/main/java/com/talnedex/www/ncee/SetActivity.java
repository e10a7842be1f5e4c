/*
 * First-run screen that collects a score and a subject type, stores them in the user preferences
 * and then moves to MainActivity. The score text and the ring image both open a ScoreSet dialog
 * seeded with the score now shown. Its callback redraws the ring and the text, and the save button
 * reads that text back. onDestroy fills in defaults when the screen closes without saving.
 */
package com.talnedex.www.ncee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talnedex.www.ncee.diaolg.ScoreSet;

//设置个人信息类
public class SetActivity extends AppCompatActivity {
    private Intent mainIntent;
    private TextView setTvScore;
    private RadioButton setRbTypeArt;
    private RadioButton setRbTypeSciences;

    private TextView setTvSetScore;
    private ImageView setRing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        mainIntent = new Intent(SetActivity.this, MainActivity.class);

        setTvScore = findViewById(R.id.set_tv_score);

        setRbTypeArt = findViewById(R.id.set_rb_type_art);
        // Arts starts checked, so saving without touching the buttons stores the arts type.
        setRbTypeArt.setChecked(true);
        setRbTypeSciences = findViewById(R.id.set_rb_type_sciences);

        setTvSetScore = findViewById(R.id.set_tv_set_score);
        setTvSetScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text view must already hold a plain integer, or parseInt throws before the
                // dialog opens.
                ScoreSet scoreSet = ScoreSet.newInstance(Integer.parseInt(setTvScore.getText().toString()));
                scoreSet.setScoreListener(scoreListener);
                scoreSet.show(getSupportFragmentManager().beginTransaction(), "scoreSet");
            }
        });

        Button button = findViewById(R.id.set_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The score saved is whatever the text view shows, which changes only through the
                // ScoreSet callback. The type is the arts or sciences label by the checked button,
                // and if both were checked the sciences put, coming second, would win.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("user", MODE_PRIVATE).edit();
                editor.putInt("score", Integer.parseInt(setTvScore.getText().toString()));
                if (setRbTypeArt.isChecked()) {
                    editor.putString("type", "普通文史类");
                }
                if (setRbTypeSciences.isChecked()) {
                    editor.putString("type", "普通理工类");
                }
                editor.apply();

                startActivity(mainIntent);
                // Finishing removes this screen, so back from MainActivity does not return here.
                finish();
            }
        });

        setRing = findViewById(R.id.set_ring);
        setRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScoreSet scoreSet = ScoreSet.newInstance(Integer.parseInt(setTvScore.getText().toString()));
                scoreSet.setScoreListener(scoreListener);
                scoreSet.show(getSupportFragmentManager().beginTransaction(), "scoreSet");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //如果是空值，就再初始化，要是已经有值，就放着
        if (-1 == getApplicationContext().getSharedPreferences("user", MODE_PRIVATE).getInt("score", -1)) {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("user", MODE_PRIVATE).edit();
            editor.putInt("score", 0);
            editor.apply();
        }
        if (getApplicationContext().getSharedPreferences("user", MODE_PRIVATE).getString("type", null) == null) {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("user", MODE_PRIVATE).edit();
            editor.putString("type", "普通文史类");
            editor.apply();
        }

    }

    /**
     * Colours the ring by score band: below 200 gray, 200–399 red, 400–599 yellow, 600 and above
     * green. For example, 450 shows yellow. The text is set too, and both the save button and the
     * next dialog read it.
     */
    ScoreSet.ScoreListener scoreListener = new ScoreSet.ScoreListener() {
        @Override
        public void getScoreListener(int score) {
            if (score < 200) {
                setRing.setImageResource(R.mipmap.set_gray);
            } else if (score < 400) {
                setRing.setImageResource(R.mipmap.set_red);
            } else if (score < 600) {
                setRing.setImageResource(R.mipmap.set_yellow);
            } else {
                setRing.setImageResource(R.mipmap.set_green);
            }
            setTvScore.setText(String.valueOf(score));
        }
    };
}
