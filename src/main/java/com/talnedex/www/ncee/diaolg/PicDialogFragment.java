/*
 * Shows one image resource in a title-less dialog that closes when its content is tapped.
 * newInstance stores the resource id in the arguments bundle under "resId", and onCreateView reads
 * it back to fill the ImageView, so the fragment needs to be created through newInstance.
 */
package com.talnedex.www.ncee.diaolg;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.talnedex.www.ncee.R;

public class PicDialogFragment extends DialogFragment {

    /**
     * 创建显示指定图片资源的对话框
     *
     * @param resId 图片资源id
     * @return 对话框实例
     */
    public static PicDialogFragment newInstance(int resId) {
        PicDialogFragment f = new PicDialogFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        //无头dialog
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_dialog_pic, container, false);

        ImageView imageView = view.findViewById(R.id.pic);
        // The id is read from the arguments rather than a field, because the framework keeps
        // arguments when it recreates the fragment.
        imageView.setImageResource(getArguments().getInt("resId"));

        // The listener sits on the root view, so a tap anywhere in the inflated layout closes the
        // dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
