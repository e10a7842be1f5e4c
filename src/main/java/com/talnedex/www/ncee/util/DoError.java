/*
 * Maps a numeric result code to a navigation action: code 1 clears the stored user and opens the
 * login screen, while codes 2 and 3 open the VIP introduction screen with different extras. Any
 * other code does nothing.
 */
package com.talnedex.www.ncee.util;

import android.content.Context;
import android.content.Intent;

import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;

public class DoError {

    public static void set(final Context context, int code) {

        // The stored user is cleared before the login screen starts. A 'change' event with value 1
        // is posted on RxBus only when the user read back afterwards has no phone number.
        if (1 == code) {
            ShareUser.setUser(context.getApplicationContext(), null);
            Intent mainIntent = new Intent(context, UserLoginActivity.class);
            context.startActivity(mainIntent);

            if (ShareUser.getUser(context.getApplicationContext()).getTel() == null)
                RxBus.getDefault().post(new Event("change", 1));
        }
        // Codes 2 and 3 open the same screen and differ only in the title and content extras.
        if (2 == code) {
            Intent mainIntent = new Intent(context, VipIntroduceActivity.class);
            mainIntent.putExtra("title", "VIP用户");
            mainIntent.putExtra("content", "vip");
            context.startActivity(mainIntent);
        }
        if (3 == code) {
            Intent mainIntent = new Intent(context, VipIntroduceActivity.class);
            mainIntent.putExtra("title", "专家推荐");
            mainIntent.putExtra("content", "expert");
            context.startActivity(mainIntent);
        }

    }
}
