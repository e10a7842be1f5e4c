/*
 * On each broadcast, starts the message fetch and the config fetch. It also starts background
 * downloads of the splash image and of introduce and flash images numbered 1 to 20.
 */
package com.talnedex.www.ncee.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MsgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Msg.get(context);
        ShareConfig.getConfig(context);
        Image.get(context,"image/splash/splash.jpg","pic/splash.jpg");
        // Index i maps remote image/introduce/(i+1).jpg to local introduce/(i+1).jpg. If the
        // server lacks an image, Image.get deletes the local copy.
        for (int i = 0; i < 20; i++)
            Image.get(context,"image/introduce/"+String.valueOf(i+1)+".jpg","introduce/"+String.valueOf(i+1)+".jpg");
        for (int i = 0; i < 20; i++)
            Image.get(context,"image/flash/"+String.valueOf(i+1)+".jpg","flash/"+String.valueOf(i+1)+".jpg");

    }
}
