package com.talnedex.www.ncee;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.user.UserContentActivity;
import com.talnedex.www.ncee.user.UserSetActivity;
import com.talnedex.www.ncee.user.UserSetVersionActivity;
import com.talnedex.www.ncee.util.MessageSQLiteHelper;
import com.talnedex.www.ncee.wish.MsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.plugins.RxJavaPlugins;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellJobsTest extends JobTestBase {

    private final AtomicInteger rxTasks = new AtomicInteger();

    // S4: the server's startup message is shown over the main screen; OK closes it.
    @Test
    public void startupShowsServerMessage() {
        started();
        MainActivity main = main();
        DialogFragment message = dialog(main, "message");
        assertEquals("2027年高考志愿服务开通", ((TextView) message.getDialog().findViewById(R.id.message_title)).getText().toString());
        assertTrue(((TextView) message.getDialog().findViewById(R.id.message_content)).getText().toString().startsWith("2027年高考志愿模拟填报服务已经开通"));
        click(message.getDialog().findViewById(R.id.message_ok));
        assertNull(dialog(main, "message"));
    }

    // S4 rules: without a stored message the introduction shows one picture, but only if some were
    // downloaded (then flash is not tried); with the introduction off, every flash picture shows in turn.
    @Test
    public void startupDialogFallsBackByFlags() throws IOException {
        started();
        app().getSharedPreferences("msg", 0).edit().clear().commit();
        MainActivity bare = main();
        assertNull(dialog(bare, "message"));
        assertNull(dialog(bare, "introduce"));
        assertNull(dialog(bare, "flash"));

        for (String name : new String[]{"introduce/1.jpg", "introduce/2.jpg", "flash/1.jpg", "flash/2.jpg"}) {
            picture(name);
        }
        DialogFragment introduce = dialog(main(), "introduce");
        ImageView picture = introduce.getDialog().findViewById(R.id.flash_pic);
        assertNotNull(picture.getDrawable());
        click(picture);
        assertFalse(introduce.isAdded());

        app().getSharedPreferences("config", 0).edit().putInt("introduce", 0).commit();
        MainActivity main = main();
        DialogFragment flash = dialog(main, "flash");
        assertEquals(2, flash.getArguments().getStringArrayList("names").size());
        click(flash.getDialog().findViewById(R.id.flash_pic));
        assertTrue(flash.isAdded());
        click(flash.getDialog().findViewById(R.id.flash_pic));
        assertNull(dialog(main, "flash"));
    }

    // S5: the repeating "MSG" alarm reaches MsgReceiver: messages stored, a badge per tab, a badged
    // tab opens the message list, the flags refreshed and the pictures prefetched to files/down/.
    @Test
    public void alarmPollsMessagesBadgesAndPictures() {
        started();
        MainActivity main = main();
        app().getSharedPreferences("config", 0).edit().clear().commit();
        poll(main);
        assertEquals(Arrays.asList("2", "1", "", "1", "1"), badges(main));
        assertEquals(5, MessageSQLiteHelper.getInstance(app()).getMessages().size());
        waitUntil("flags", () -> app().getSharedPreferences("config", 0).getInt("flash", -1) == 1);
        File down = new File(app().getFilesDir(), "down");
        waitUntil("pictures", () -> new File(down, "pic/splash.jpg").length() > 0
                && new File(down, "introduce/3.jpg").length() > 0 && new File(down, "flash/2.jpg").length() > 0);

        BottomNavigationBar bar = main.findViewById(R.id.fragment_navigation);
        bar.selectTab(3);
        next(main, MsgActivity.class);
        bar.selectTab(2);
        bar.selectTab(3);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // S6: newest first; opening one shows it and marks it read; the menu clears the read ones or
    // all; opening the list clears every tab badge ("clearBadge").
    @Test
    public void messageListReadStateAndMenu() {
        MainActivity main = main();
        poll(main);
        BottomNavigationBar bar = main.findViewById(R.id.fragment_navigation);
        bar.selectTab(4);
        MsgActivity list = next(main, MsgActivity.class);
        assertEquals(Arrays.asList("", "", "", "", ""), badges(main));
        assertEquals(Arrays.asList("寒假志愿规划讲座", "模拟填报功能开放", "请完善个人资料", "一分一段表已更新", "2026年录取数据已更新"), titles(list));

        click(row(list, 1));
        DialogFragment shown = dialog(list, "message");
        assertEquals("模拟填报功能开放", ((TextView) shown.getDialog().findViewById(R.id.message_title)).getText().toString());
        shadowOf(list).clickMenuItem(R.id.message_list_read);
        assertEquals(Arrays.asList("寒假志愿规划讲座", "请完善个人资料", "一分一段表已更新", "2026年录取数据已更新"), titles(list));
        shadowOf(list).clickMenuItem(R.id.message_list_del);
        assertEquals(0, titles(list).size());

        bar.selectTab(1);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // S7: a server version other than the installed one opens the dialog; confirming downloads
    // files/down/ncee.apk with progress and asks to install it through the FileProvider.
    @Test
    public void updateDownloadsAndInstalls() {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        MainActivity main = main();
        AlertDialog update = (AlertDialog) waitForDialog("版本升级");
        click(update.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("install", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.talnedex.www.ncee.provider/down/ncee.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(app().getFilesDir(), "down/ncee.apk").length() > 0);
        ProgressDialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
        }
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    // S7 rules: the same version asks nothing on start; "取消" closes the dialog without a download.
    @Test
    public void updateCheckRules() {
        main();
        rxDone();
        assertNull(findDialog("版本升级"));

        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        main();
        AlertDialog update = (AlertDialog) waitForDialog("版本升级");
        click(update.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(update.isShowing());
        rxDone();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog);
        }
        assertFalse(new File(app().getFilesDir(), "down/ncee.apk").exists());
    }

    // S8: settings from "我的": clear the cache, check for an update (latest), version history, about.
    @Test
    public void settingsClearCacheUpdateHistoryAbout() throws IOException {
        File junk = new File(app().getFilesDir(), "down/big.bin");
        junk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        MainActivity main = main();
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(4);
        shadowOf(getMainLooper()).idle();
        click(main.findViewById(R.id.user_toolbar_layout_setting));
        UserSetActivity set = next(main, UserSetActivity.class);
        assertEquals("3M", text(set, R.id.user_set_ll_clear_size));
        click(set.findViewById(R.id.user_set_ll_clear));
        click(((AlertDialog) findDialog("确认操作")).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("0M", text(set, R.id.user_set_ll_clear_size));
        assertFalse(junk.exists());
        assertToast("删除完成!");

        click(set.findViewById(R.id.user_set_ll_version));
        waitUntil("latest", () -> ShadowToast.showedToast("最新版本，不需要更新"));

        click(set.findViewById(R.id.user_set_ll_history));
        waitUntil("history", () -> shadowOf(set).peekNextStartedActivity() != null);
        UserSetVersionActivity history = next(set, UserSetVersionActivity.class);
        RecyclerView versions = laidOut(history);
        assertEquals(3, versions.getAdapter().getItemCount());
        assertEquals("版本号：3", ((TextView) versions.getChildAt(0).findViewById(R.id.user_set_version_number)).getText().toString());
        assertEquals("重大升级：否", ((TextView) versions.getChildAt(0).findViewById(R.id.user_set_version_force)).getText().toString());

        click(set.findViewById(R.id.user_set_ll_about));
        UserContentActivity about = next(set, UserContentActivity.class);
        assertEquals("关于", text(about, R.id.toolbar_middle));
        waitUntil("about", () -> text(about, R.id.user_about_content).startsWith("高考志愿助手"));
    }

    // S9: the help pictures of the operation tab open in a dialog that a tap closes.
    @Test
    public void helpPictureDialog() {
        MainActivity main = main();
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(1);
        shadowOf(getMainLooper()).idle();
        int[][] helps = {{R.id.operation_plan_second, R.mipmap.operation_choice},
                {R.id.operation_more_major, R.mipmap.operation_major_school}};
        for (int[] help : helps) {
            click(main.findViewById(help[0]));
            DialogFragment pic = dialog(main, "pic");
            ImageView image = pic.getDialog().findViewById(R.id.pic);
            assertEquals(help[1], shadowOf(image.getDrawable()).getCreatedFromResId());
            click((View) image.getParent());
            assertNull(dialog(main, "pic"));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the application's own start requests: the flags and the startup message. */
    private static void started() {
        waitUntil("start", () -> app().getSharedPreferences("config", 0).getInt("flash", -1) == 1
                && app().getSharedPreferences("msg", 0).getString("title", null) != null);
    }

    /**
     * Counts the app's Rx tasks (io requests and the replies they post to the main thread) from
     * now on, so that io work which shows nothing when it ends can be waited for.
     */
    @Before
    public void countRxTasks() {
        AtomicInteger tasks = rxTasks;
        RxJavaPlugins.setScheduleHandler(run -> {
            tasks.incrementAndGet();
            return () -> {
                try {
                    run.run();
                } finally {
                    tasks.decrementAndGet();
                }
            };
        });
    }

    @After
    public void stopCountingRxTasks() {
        RxJavaPlugins.setScheduleHandler(null);
    }

    /** Waits until the io work started in this test has answered and its replies have run. */
    private void rxDone() {
        waitUntil("io work", () -> rxTasks.get() == 0);
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static DialogFragment dialog(android.support.v4.app.FragmentActivity activity, String tag) {
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A picture as MsgReceiver leaves it under files/down/. */
    private static void picture(String name) throws IOException {
        File file = new File(app().getFilesDir(), "down/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * Fires the "MSG" alarm that the main screen scheduled (every 120 minutes, the server's
     * refresh flag) and waits for the badges. The message store is a singleton that outlives a
     * test's application, so it is emptied first, as the app does for the "reset" flag; the main
     * screen fetches the messages itself when it starts, so that fetch must be over by then, and
     * only the alarm's fetch refills the store.
     */
    private void poll(MainActivity main) {
        rxDone();
        MessageSQLiteHelper.getInstance(app()).reset();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(120 * 60 * 1000L, alarm.interval);
        alarms.fireAlarm(alarm);
        waitUntil("badges", () -> !badges(main).equals(Arrays.asList("", "", "", "", ""))
                && MessageSQLiteHelper.getInstance(app()).getMessages().size() == 5);
    }

    /** The text of each tab's badge, "" where it is hidden. */
    private static List<String> badges(MainActivity main) {
        List<String> texts = new ArrayList<>();
        collectBadges(main.findViewById(R.id.fragment_navigation), texts);
        return texts;
    }

    private static void collectBadges(View view, List<String> texts) {
        int id = view.getId();
        if (id == com.ashokvarma.bottomnavigation.R.id.fixed_bottom_navigation_badge
                || id == com.ashokvarma.bottomnavigation.R.id.shifting_bottom_navigation_badge) {
            texts.add(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectBadges(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static RecyclerView laidOut(android.app.Activity activity) {
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycle_list_container);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(MsgActivity activity, int position) {
        return laidOut(activity).getChildAt(position);
    }

    private static List<String> titles(MsgActivity activity) {
        RecyclerView list = laidOut(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.msg_tltle)).getText().toString());
        }
        return titles;
    }

    private static Dialog findDialog(String title) {
        shadowOf(getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(android.support.v7.appcompat.R.id.alertTitle) != null
                    && title.equals(((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString())) {
                return d;
            }
        }
        return null;
    }

    private static Dialog waitForDialog(String title) {
        waitUntil("dialog " + title, () -> findDialog(title) != null);
        return findDialog(title);
    }
}
