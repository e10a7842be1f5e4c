package com.talnedex.www.ncee;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.SchoolListActivity;
import com.talnedex.www.ncee.activity.ScoreSchoolListActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.query.BatchScoreActivity;
import com.talnedex.www.ncee.query.CharacterActivity;
import com.talnedex.www.ncee.query.NewPlanActivity;
import com.talnedex.www.ncee.query.NewsesActivity;
import com.talnedex.www.ncee.query.ProcessActivity;
import com.talnedex.www.ncee.query.SegmentActivity;
import com.talnedex.www.ncee.search.QuestionTypeActivity;
import com.talnedex.www.ncee.search.TeacherListActivity;
import com.talnedex.www.ncee.user.UserFragment;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.vip.VipFaceActivity;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WishJobsTest extends JobTestBase {

    // The app's cookie store lasts for the JVM: a fresh server state keeps a guest of this test
    // from reaching the server as the user an earlier test logged in.
    @Before
    public void freshServer() {
        server.reset();
    }

    // W1: the Wish tab shows the stored score, type, batch and major, the ring's tier counts
    // from getSchoolUseScore and the queries left.
    @Test
    public void dashboardShowsSettingsTiersAndRestTime() {
        store(600, "普通理工类");
        MainActivity main = main();
        waitUntil("tiers", () -> "3".equals(text(main, R.id.wish_tv_high_number)));
        assertEquals("1", text(main, R.id.wish_tv_middle_number));
        assertEquals("1", text(main, R.id.wish_tv_low_number));
        assertEquals("600", text(main, R.id.wish_tv_score));
        assertEquals("普通理工类", text(main, R.id.wish_tv_type));
        assertEquals("未设置批次", text(main, R.id.wish_tv_batch));
        assertEquals("未设置专业", text(main, R.id.wish_tv_major));
        waitUntil("rest time", () -> text(main, R.id.wish_tv_rest_time).matches("[0-9]|10"));
    }

    // W2: a new score on the Wish tab is stored, sent (the server's tiers follow it) and told to
    // "我的".
    @Test
    public void changedScoreIsStoredSentAndTold() {
        login("13900001101", 0);
        MainActivity main = main();
        tab(main, 4);
        tab(main, 0);
        assertEquals("0", text(main, R.id.wish_tv_score));
        // The first tier reply (score 0) shows no sign; one arriving late would undo the new tiers.
        waitUntil("first tiers", () -> heldTiers(main).size() == 3);
        score(main, R.id.wish_rl_set_score, "600");
        assertEquals("600", text(main, R.id.wish_tv_score));
        assertEquals(600, ShareUser.getUser(main).getScore());
        waitUntil("tiers of the new score", () -> "4".equals(text(main, R.id.wish_tv_high_number)));
        assertEquals(600, ShareUser.getUser(main).getCorrect());
        assertEquals("600", text(main, R.id.user_list_score));
        assertEquals("600", text(main, R.id.user_list_correct_score));
    }

    // W3: a tier opens its recommended list; type, batch and major switch to "我的"; the help
    // icon shows the introduction pictures once they have been fetched.
    @Test
    public void tiersOpenListsShortcutsAndHelp() {
        store(600, "普通理工类");
        MainActivity main = main();
        waitUntil("tiers", () -> "3".equals(text(main, R.id.wish_tv_high_number)));
        click(main.findViewById(R.id.wish_ll_high));
        ScoreSchoolListActivity high = next(main, ScoreSchoolListActivity.class);
        assertEquals("可冲刺推荐", text(high, R.id.toolbar_middle));
        assertEquals("普通理工类", high.getIntent().getStringExtra("type"));
        assertEquals(3, ((RecyclerView) high.findViewById(R.id.recycle_list_container)).getAdapter().getItemCount());
        click(main.findViewById(R.id.wish_ll_low));
        assertEquals("保底推荐", text(next(main, ScoreSchoolListActivity.class), R.id.toolbar_middle));

        for (int id : new int[]{R.id.wish_tv_type, R.id.wish_tv_batch, R.id.wish_tv_major}) {
            tab(main, 0);
            click(main.findViewById(id));
            assertTrue(shown(main) instanceof UserFragment);
        }

        click(main.findViewById(R.id.wish_iv_help));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("introduce"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("MSG"));
        File dir = new File(main.getFilesDir(), "down/introduce");
        waitUntil("introduction pictures", () -> dir.list() != null && dir.list().length == 3);
        click(main.findViewById(R.id.wish_iv_help));
        DialogFragment help = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("introduce");
        View picture = help.getDialog().findViewById(R.id.flash_pic);
        click(picture);
        click(picture);
        assertTrue(help.getDialog().isShowing());
        click(picture);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("introduce"));
    }

    // W4: the operation tab: sections open and close, its score reaches the Wish tab and the
    // server, all schools open the list, and its shortcuts open their screens.
    @Test
    public void operationSectionsScoreSchoolsAndShortcuts() {
        login("13900001102", 0);
        MainActivity main = main();
        tab(main, 1);
        Button intro = main.findViewById(R.id.operation_score_introduce);
        click(intro);
        assertEquals("关闭", intro.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.operation_score_ll).getVisibility());
        click(intro);
        assertEquals("看说明", intro.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.operation_score_ll).getVisibility());
        Button more = main.findViewById(R.id.operation_more_more);
        click(more);
        assertEquals(View.VISIBLE, main.findViewById(R.id.operation_more_ll).getVisibility());
        click(more);
        assertEquals("更多", more.getText().toString());

        score(main, R.id.operation_score_set, "620");
        waitUntil("corrected score", () -> ShareUser.getUser(main).getCorrect() == 620);
        assertEquals("620", text(main, R.id.wish_tv_score));

        click(main.findViewById(R.id.operation_score_school));
        waitUntil("all schools", () -> shadowOf(main).peekNextStartedActivity() != null);
        SchoolListActivity schools = next(main, SchoolListActivity.class);
        assertEquals(10, ((RecyclerView) schools.findViewById(R.id.recycle_list_container)).getAdapter().getItemCount());

        int[] ids = {R.id.operation_score_segment, R.id.operation_major_major, R.id.operation_major_character,
                R.id.operation_plan_plan, R.id.operation_more_question, R.id.operation_more_batch,
                R.id.operation_more_process, R.id.operation_more_team, R.id.operation_more_news};
        Class<?>[] screens = {SegmentActivity.class, MajorListActivity.class, CharacterActivity.class,
                NewPlanActivity.class, QuestionTypeActivity.class, BatchScoreActivity.class,
                ProcessActivity.class, TeacherListActivity.class, NewsesActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(main.findViewById(ids[i]));
            assertEquals(screens[i].getName(), opened(main).getComponent().getClassName());
        }
        for (int id : new int[]{R.id.operation_plan_second, R.id.operation_more_major}) {
            click(main.findViewById(id));
            DialogFragment pic = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("pic");
            assertTrue(pic.getDialog().isShowing());
            pic.dismiss();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    // Gates of both tabs: a guest is sent to login (1); VIP 0 to the VIP page (2) for VIP
    // entries; VIP 1 to the expert page (3) for the expert service, which VIP 2 opens.
    @Test
    public void gatesRouteByLoginAndLevel() {
        store(600, "普通理工类");
        MainActivity main = main();
        tab(main, 1);
        int[] gated = {R.id.operation_score_register, R.id.operation_score_vip, R.id.operation_major_set,
                R.id.operation_team_set, R.id.wish_ll_vip, R.id.wish_ll_vip_time, R.id.wish_ll_vip_expert};
        for (int id : gated) {
            click(main.findViewById(id));
            assertEquals(UserLoginActivity.class.getName(), opened(main).getComponent().getClassName());
        }

        login("13900001103", 0);
        click(main.findViewById(R.id.operation_score_register));
        assertToast("已经是注册用户!");
        for (int id : new int[]{R.id.operation_score_vip, R.id.operation_major_set, R.id.operation_team_set,
                R.id.wish_ll_vip, R.id.wish_ll_vip_expert}) {
            assertEquals("vip", vipPage(main, id));
        }
        assertEquals("time", vipPage(main, R.id.wish_ll_vip_time));

        login("13900001104", 1);
        assertEquals("expert", vipPage(main, R.id.operation_team_set));
        assertEquals("expert", vipPage(main, R.id.wish_ll_vip_expert));
        click(main.findViewById(R.id.operation_major_vip));
        assertToast("已经是VIP用户!");
        click(main.findViewById(R.id.operation_major_set));
        assertTrue(shown(main) instanceof UserFragment);
        shadowOf(main).clearNextStartedActivities();

        login("13900001105", 2);
        for (int id : new int[]{R.id.operation_team_set, R.id.wish_ll_vip_expert}) {
            click(main.findViewById(id));
            Intent face = opened(main);
            assertEquals(VipFaceActivity.class.getName(), face.getComponent().getClassName());
            assertEquals("13900001105", face.getStringExtra("tel"));
        }
    }

    // A login reloads the dashboard from the server's profile, not from the device: a profile
    // without a score finds no school (a toast asks for other settings) and a zero tier opens no
    // list; an expert user has unlimited queries.
    @Test
    public void loginReloadsDashboardFromServerProfile() {
        store(600, "普通理工类");
        MainActivity main = main();
        waitUntil("guest tiers", () -> "3".equals(text(main, R.id.wish_tv_high_number)));
        login("13900001106", 2);
        waitUntil("profile tiers", () -> "0".equals(text(main, R.id.wish_tv_high_number)));
        assertEquals("0", text(main, R.id.wish_tv_score));
        assertEquals("普通文史类", text(main, R.id.wish_tv_type));
        assertEquals("未设置专业", text(main, R.id.wish_tv_major));
        assertTrue(ShadowToast.showedToast("没有查到学校,请更改设置!"));
        click(main.findViewById(R.id.wish_ll_high));
        assertNull(shadowOf(main).getNextStartedActivity());
        MainActivity again = main();
        waitUntil("rest time", () -> "不限".equals(text(again, R.id.wish_tv_rest_time)));
    }

    // W1 rules: a Wish tab whose screen is gone takes neither the late school reply nor a later
    // event; on a device either would stop the app.
    @Test
    public void closedWishTabTakesNoReplyOrEvent() throws InterruptedException {
        store(600, "普通理工类");
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        TestScheduler held = new TestScheduler();
        RxAndroidPlugins.setMainThreadSchedulerHandler(main -> held);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            TextView high = controller.get().findViewById(R.id.wish_tv_high_number);
            controller.pause().stop().destroy();
            Thread.sleep(2000);
            held.triggerActions();
            RxBus.getDefault().post(new Event<>("change", 1));
            assertEquals("0", high.getText().toString());
            assertEquals("[]", crashes.toString());
        } finally {
            RxJavaPlugins.setErrorHandler(null);
            RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        }
        // Nor do its requests that fail after it was left.
        ActivityController<MainActivity> failed = Robolectric.buildActivity(MainActivity.class);
        assertEquals("[]", failAfterLeaving(failed::setup, () -> failed.pause().stop().destroy()).toString());
    }

    // ---- helpers

    private static void store(int score, String type) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putInt("score", score).putString("type", type).apply();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tab(MainActivity main, int position) {
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A tab whose message badge shows opens the message list (S6) on top: not these jobs.
        shadowOf(main).clearNextStartedActivities();
    }

    /** Types the score into the ScoreSet dialog that the given view opens. */
    private static void score(MainActivity main, int opener, String score) {
        click(main.findViewById(opener));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("scoreSet");
        ((EditText) dialog.getDialog().findViewById(R.id.score_input)).setText(score);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent opened(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Clicks the view and returns the "content" of the VIP page it opens. */
    private static String vipPage(MainActivity main, int id) {
        click(main.findViewById(id));
        Intent intent = opened(main);
        assertEquals(VipIntroduceActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("content");
    }

    /** The tier lists that the Wish tab holds from its last school reply (none before one came). */
    private static java.util.Map<?, ?> heldTiers(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.talnedex.www.ncee.wish.WishFragment) {
                return (java.util.Map<?, ?>) held(f, "schools");
            }
        }
        throw new AssertionError("no Wish tab");
    }

    private static Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && !(f instanceof DialogFragment)) {
                return f;
            }
        }
        return null;
    }
}
