/*
 * Shows a title and a message in a dialog without a title bar. newInstance stores both strings in
 * the fragment arguments, and onCreateView reads them back into the two text views, so the texts
 * survive whenever the view is built again.
 */
package com.talnedex.www.ncee.diaolg;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.talnedex.www.ncee.R;

/**
 * Shows a title and a text with one OK button that closes it.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * 创建消息对话框
     *
     * @param title   标题
     * @param message 消息内容
     * @return 对话框实例
     */
    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment f = new MessageDialogFragment();
        // Arguments are used rather than constructor fields, so the framework can rebuild the
        // fragment with the same texts.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        //无头dialog
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_dialog_message, container, false);

        ((TextView) view.findViewById(R.id.message_title)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.message_content)).setText(getArguments().getString("message"));

        // The OK button only dismisses; no result is passed back to whoever showed the dialog.
        view.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
