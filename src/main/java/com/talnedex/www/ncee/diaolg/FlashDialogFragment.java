/*
 * Shows a list of downloaded picture files, one after another, in a dialog without a title bar.
 * newInstance packs the folder kind and the file names into the fragment arguments. onCreateView
 * reads the names back, shows the first picture, and wires a tap on the picture to advance
 * position and the close button to dismiss. showPicture rebuilds the path from the same arguments
 * on every step, so both kind and names must be set through newInstance before the dialog is
 * shown.
 */
package com.talnedex.www.ncee.diaolg;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.talnedex.www.ncee.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows downloaded pictures, files/down/&lt;kind&gt;/&lt;name&gt;, one at a time: a tap on the
 * picture steps to the next one, and after the last it closes. The close button closes at once.
 */
public class FlashDialogFragment extends DialogFragment {

    /**
     * Read back from the arguments in onCreateView; showPicture indexes it with position.
     */
    private ArrayList<String> names;
    /**
     * Index of the picture on screen; starts at 0 and only grows, by one per tap.
     */
    private int position = 0;
    private ImageView picture;

    /**
     * 创建图片显示对话框
     *
     * @param kind  图片目录（introduce 或 flash）
     * @param names 目录中要显示的文件名
     * @return 对话框实例
     */
    public static FlashDialogFragment newInstance(String kind, List<String> names) {
        FlashDialogFragment f = new FlashDialogFragment();
        Bundle args = new Bundle();
        args.putString("kind", kind);
        // Copied into an ArrayList because a Bundle stores string lists only as ArrayList.
        args.putStringArrayList("names", new ArrayList<>(names));
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        //无头dialog
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_dialog_flash, container, false);

        names = getArguments().getStringArrayList("names");
        picture = view.findViewById(R.id.flash_pic);
        showPicture();

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward while a next name exists. With three names, taps at positions 0
                // and 1 move to 1 and 2, and the tap at 2 closes the dialog.
                if (position + 1 < names.size()) {
                    position++;
                    showPicture();
                } else {
                    dismiss();
                }
            }
        });
        view.findViewById(R.id.flash_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    private void showPicture() {
        // Drawable.createFromPath returns null when the file can't be decoded, which leaves the
        // ImageView empty. With kind "flash" the path is <filesDir>/down/flash/<name>.
        picture.setImageDrawable(Drawable.createFromPath(getContext().getApplicationContext().getFilesDir()
                + "/down/" + getArguments().getString("kind") + "/" + names.get(position)));
    }
}
