/*
 * Dialog for entering an integer score, pre-filled from the "score" argument and passed back
 * through a ScoreListener registered with setScoreListener. A value reaches the listener by two
 * paths, and both then dismiss the dialog. The confirm button accepts 1 to 749. The text watcher
 * submits as soon as the typed text parses to 100 to 749. Both paths overwrite the shared score
 * field, and onResume brings up the soft keyboard after a delay.
 */
package com.talnedex.www.ncee.diaolg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnedex.www.ncee.R;

public class ScoreSet extends DialogFragment {

    private TextView wrongTView;
    private EditText scoreEText;
    /**
     * Holds the last parsed score; getScore resets it from the arguments, and each input handler
     * overwrites it.
     */
    private int score;
    private ScoreListener scoreListener;


    /**
     * 创建分数设置对话框
     *
     * @param score 初始分数
     * @return 对话框实例
     */
    public static ScoreSet newInstance(int score) {
        ScoreSet f = new ScoreSet();
        Bundle args = new Bundle();
        args.putInt("score", score);

        f.setArguments(args);
        return f;
    }


    /**
     * Rereads the argument on each call, so the prefill shows the value given to newInstance, not
     * an edited one.
     */
    private int getScore() {
        score = getArguments().getInt("score");
        return score;
    }

    /**
     * 设置分数监听事件
     *
     * @param scoreListener 监听事件，参数是要返回分数值
     */
    public void setScoreListener(ScoreListener scoreListener) {
        this.scoreListener = scoreListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //无头dialog
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_dialog_score_set, container);

        scoreEText = view.findViewById(R.id.score_input);
        scoreEText.setText(String.valueOf(getScore()));

        ImageView closeIView = view.findViewById(R.id.guide_closed);
        ImageView sureIView = view.findViewById(R.id.view_dialog_score_confirm);
        wrongTView = view.findViewById(R.id.view_dialog_wrong_info);


        closeIView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sureIView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text does nothing. "0" or "750" is dropped without a message and the
                // dialog stays open, while "520" goes to the listener and closes the dialog.
                if (!"".equals(scoreEText.getText().toString())) {
                    score = Integer.parseInt(scoreEText.getText().toString());
                    if (score >= 750 || score <= 0) {
                        return;
                    }
                    scoreListener.getScoreListener(score);
                    dismiss();
                } else {
                    return;
                }
            }
        });

        scoreEText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(scoreEText.getText().toString())) {
                    return;
                }
                // Runs on every keystroke. Typing "5", then "52", keeps the dialog open, and "520"
                // submits at once because it passes 99, with no tap on confirm.
                score = Integer.valueOf(scoreEText.getText().toString());
                // For 750 or more, the text is selected so the next keystroke replaces it, and the
                // warning becomes visible only if it was hidden.
                if (score >= 750) {
                    if (wrongTView.getVisibility() == View.INVISIBLE) {
                        scoreEText.selectAll();
                        wrongTView.setVisibility(View.VISIBLE);
                    }
                    return;
                } else if (score > 99 && score < 750) {
                    scoreListener.getScoreListener(score);
                    dismiss();
                }
                // Reached for 0 to 99 and after a submit, it hides any warning left over from an
                // earlier value that was too large.
                if (wrongTView.getVisibility() == View.VISIBLE) {
                    wrongTView.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is created in onResume on the main thread. After 500 ms it toggles the soft
        // keyboard for the score field's window.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) scoreEText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }

    /**
     * Receives the accepted score just before the dialog dismisses itself.
     */
    public interface ScoreListener {
        void getScoreListener(int score);
    }

}
