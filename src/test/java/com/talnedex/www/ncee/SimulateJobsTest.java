package com.talnedex.www.ncee;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.activity.SchoolDetailActivity;
import com.talnedex.www.ncee.operation.OperationFragment;
import com.talnedex.www.ncee.user.UserConcernSchoolActivity;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.user.UserSimulateActivity;
import com.talnedex.www.ncee.user.UserSimulateContentActivity;
import com.talnedex.www.ncee.user.UserSimulatePlanSetActivity;
import com.talnedex.www.ncee.user.UserSimulateSetActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.Disposable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1–F8: the simulated application form (模拟填报). */
public class SimulateJobsTest extends JobTestBase {

    private static final String BATCH = "本科一批";
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Destroys the form screens, which dispose their bus subscriptions, before the next test. */
    @After
    public void destroyScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity a = opened.get(i).get();
            if (a instanceof UserSimulateActivity || a instanceof UserSimulateSetActivity) {
                opened.get(i).pause().stop().destroy();
            }
        }
    }

    // F1: the entry on the operation tab opens the intro, which creates the papers; the next entry
    // goes straight to them.
    @Test
    public void entryCreatesPapersThenOpensThem() {
        login("13900001201", 0);
        MainActivity main = start(MainActivity.class, null);
        View entry = operationTab(main).findViewById(R.id.operation_simulate_set);
        click(entry);
        UserSimulateContentActivity intro = open(main, UserSimulateContentActivity.class);
        assertEquals("模拟填报", text(intro, R.id.toolbar_middle));
        waitUntil("intro text", () -> text(intro, R.id.user_simulate_content).contains("模拟志愿表"));
        assertFalse(((CheckBox) intro.findViewById(R.id.user_simulate_auto)).isChecked());
        click(intro.findViewById(R.id.user_simulate_button));
        UserSimulateActivity sim = open(intro, UserSimulateActivity.class);
        assertTrue(intro.isFinishing());
        until("tabs", () -> tabs(sim).getTabCount() == 3);
        click(entry);
        open(main, UserSimulateActivity.class);
    }

    // F2: one tab a paper, each page one card a batch with its school slots A-D.
    @Test
    public void papersShowAsTabsWithSlots() {
        UserSimulateActivity sim = papers("13900001202");
        assertEquals("模拟填报", text(sim, R.id.toolbar_middle));
        for (int i = 0; i < 3; i++) {
            assertEquals("模拟" + (i + 1), tabs(sim).getTabAt(i).getText().toString());
        }
        View page = page(sim, 2);
        assertEquals("设置为默认志愿", text(page, R.id.user_simulate_page_default_set));
        assertEquals("", text(page, R.id.user_simulate_page_lock));
        assertEquals(BATCH, text(card(page, 0), R.id.user_simulate_type));
        ViewGroup rows = rows(page, 0);
        assertEquals(4, rows.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(String.valueOf((char) ('A' + i)), text(rows.getChildAt(i), R.id.layout_user_simulate_sort));
            assertEquals("", text(rows.getChildAt(i), R.id.layout_user_simulate_name));
        }
        // Scrolled-out cards are bound again to other batches (as in a longer list, where they
        // leave the small cache): each card still shows only its own four slots.
        RecyclerView cards = page.findViewById(R.id.recycle_list_container);
        cards.setItemViewCacheSize(0);
        cards.scrollBy(0, 5000);
        until("last card", () -> card(page, 2) != null);
        assertEquals("高职高专批", text(card(page, 2), R.id.user_simulate_type));
        assertEquals(4, rows(page, 2).getChildCount());
        cards.scrollBy(0, -5000);
        until("first card again", () -> card(page, 0) != null);
        assertEquals(4, rows(page, 0).getChildCount());
    }

    // F3: reset all is refused while a paper is locked; unlocked it empties the form, so the entry
    // leads to the intro again.
    @Test
    public void resetAllRefusedWhileLockedThenRestarts() {
        String tel = "13900001203";
        UserSimulateActivity sim = papers(tel);
        server.setPaperLock(tel, 1, true);
        click(sim.findViewById(R.id.toolbar_end));
        assertEquals("重置将删除所有已经模拟填报的数据\n请慎重选择！", confirm());
        until("refusal", () -> ShadowToast.showedToast("包含已经锁定的模拟填报，重置失败"));
        assertFalse(sim.isFinishing());
        server.setPaperLock(tel, 1, false);
        click(sim.findViewById(R.id.toolbar_end));
        confirm();
        until("reset", sim::isFinishing);
        MainActivity main = start(MainActivity.class, null);
        click(operationTab(main).findViewById(R.id.operation_simulate_set));
        open(main, UserSimulateContentActivity.class);
    }

    // F4: one paper at a time is the default; setting another unchecks the first; it can be cleared.
    @Test
    public void defaultPaperSetMovedAndCleared() throws InterruptedException {
        UserSimulateActivity sim = papers("13900001204");
        View first = page(sim, 0), second = page(sim, 1);
        click(first.findViewById(R.id.user_simulate_page_default_set));
        assertEquals("是否确定设置为默认志愿吗?", confirm());
        until("default set", () -> "清除默认志愿".equals(text(first, R.id.user_simulate_page_default_set)));
        click(second.findViewById(R.id.user_simulate_page_default_set));
        confirm();
        until("default moved", () -> "清除默认志愿".equals(text(second, R.id.user_simulate_page_default_set)));
        assertEquals("设置为默认志愿", text(first, R.id.user_simulate_page_default_set));

        UserSimulateActivity again = reopen();
        View stored = page(again, 1);
        assertEquals("清除默认志愿", text(stored, R.id.user_simulate_page_default_set));
        assertEquals("设置为默认志愿", text(page(again, 0), R.id.user_simulate_page_default_set));
        click(stored.findViewById(R.id.user_simulate_page_default_set));
        assertEquals("是否确定清除默认志愿吗?", confirm());
        until("default cleared", () -> "设置为默认志愿".equals(text(stored, R.id.user_simulate_page_default_set)));

        // A page left before its reply is handled no longer acts on it: it tells no other page.
        List<Object> told = new ArrayList<>();
        Disposable d = RxBus.getDefault().toObservable("defaultPaper", Event.class).subscribe(told::add);
        click(page(again, 0).findViewById(R.id.user_simulate_page_default_set));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).runOneTask(); // 确定 sends the request
        Thread.sleep(1000); // the reply waits on the main looper
        close(again);
        shadowOf(getMainLooper()).idle();
        d.dispose();
        assertTrue(told.isEmpty());
    }

    // F5: clearing a paper empties its slots, keeps them (no piled-up rows), and is stored.
    @Test
    public void clearPaperEmptiesSlots() throws InterruptedException {
        String tel = "13900001205";
        UserSimulateActivity sim = papers(tel);
        UserSimulateSetActivity set = chooseSchool(sim);
        pickPlan(set, 0);
        View page = page(sim, 0);
        until("slot filled", () -> "北京大学".equals(text(rows(page, 0).getChildAt(0), R.id.layout_user_simulate_name)));
        click(page.findViewById(R.id.user_simulate_page_clear));
        assertEquals("是否要全部清空当前模拟填报？", confirm());
        until("slot cleared", () -> "".equals(text(rows(page, 0).getChildAt(0), R.id.layout_user_simulate_name)));
        assertEquals(4, rows(page, 0).getChildCount());
        assertEquals("0", text(rows(page, 0).getChildAt(0), R.id.layout_user_simulate_code));

        UserSimulateActivity again = reopen();
        assertEquals("", text(rows(page(again, 0), 0).getChildAt(0), R.id.layout_user_simulate_name));
        // A clear that fails after its page was left stops nothing.
        assertEquals("[]", failAfterLeaving(() -> {
            click(page(again, 0).findViewById(R.id.user_simulate_page_clear));
            confirm();
        }, () -> close(again)).toString());
    }

    // F6: a filled slot's school name opens the school's plans, marked as followed.
    @Test
    public void slotSchoolOpensItsPlans() {
        pickPlan(chooseSchool(papers("13900001206")), 0);
        UserSimulateActivity sim = reopen();
        View row = rows(page(sim, 0), 0).getChildAt(0);
        assertEquals("北京大学", text(row, R.id.layout_user_simulate_name));
        click(row.findViewById(R.id.layout_user_simulate_name));
        SchoolDetailActivity detail = open(sim, SchoolDetailActivity.class);
        assertEquals("北京大学 【10001】", text(detail, R.id.school_detail_title));
        assertTrue(detail.getIntent().getBooleanExtra("concern", false));
        assertTrue(detail.getIntent().getStringExtra("schoolPlanes").contains("1001"));
    }

    // F7: the school comes from the followed schools of the slot's batch; 服从调剂 and a cleared
    // major are stored; the slot shows the school's plan count.
    @Test
    public void editSlotSchoolAdjustAndClearMajor() {
        String tel = "13900001207";
        UserSimulateActivity sim = papers(tel);
        UserSimulateSetActivity set = chooseSchool(sim);
        assertEquals("学校与专业设置 模拟【1】", text(set, R.id.toolbar_middle));
        assertEquals("北京大学", text(set, R.id.user_simulate_set_school_name));
        storeAdjust(set);
        pickPlan(set, 1);
        click(majorRow(set, 1).findViewById(R.id.user_simulate_set_major_clear));
        assertEquals("是否要清空当前模拟填报数据？", confirm());
        until("major cleared", () -> "".equals(text(majorRow(set, 1), R.id.user_simulate_set_major_name)));
        pickPlan(set, 0); // the slot keeps its school through row 1
        UserSimulateActivity again = reopen();
        click(rows(page(again, 0), 0).getChildAt(0).findViewById(R.id.layout_user_simulate_set));
        UserSimulateSetActivity reopened = open(again, UserSimulateSetActivity.class);
        until("plan count", () -> !"".equals(text(reopened, R.id.user_simulate_set_school_many)));
        assertTrue(((CheckBox) reopened.findViewById(R.id.user_simulate_set_major_other)).isChecked());
        assertEquals("", text(majorRow(reopened, 1), R.id.user_simulate_set_major_name));
        assertEquals(5, majorRows(reopened).getAdapter().getItemCount());
    }

    // F8: the plan screen lists the school's plan majors; picking one fills the slot's row and the page.
    @Test
    public void pickPlanMajorForSlot() throws InterruptedException {
        String tel = "13900001208";
        UserSimulateActivity sim = papers(tel);
        UserSimulateSetActivity set = chooseSchool(sim);
        click(majorRow(set, 2).findViewById(R.id.user_simulate_set_major_set));
        UserSimulatePlanSetActivity plans = open(set, UserSimulatePlanSetActivity.class);
        assertEquals("设置专业", text(plans, R.id.toolbar_middle));
        assertEquals("北京大学", text(plans, R.id.user_simulate_plan_school_name));
        assertEquals(BATCH, text(plans, R.id.user_simulate_plan_school_batch));
        RecyclerView cards = plans.findViewById(R.id.recycle_list_container);
        assertEquals(3, cards.getAdapter().getItemCount());
        until("plan cards", () -> cards.getChildCount() > 0);
        String major = text(cards.getChildAt(0), R.id.user_simulate_plan_name);
        assertFalse(major.isEmpty());
        click(cards.getChildAt(0).findViewById(R.id.user_simulate_plan_set));
        until("plan picked", plans::isFinishing);
        until("row shows major", () -> major.equals(text(majorRow(set, 2), R.id.user_simulate_set_major_name)));
        assertEquals(text(plans, R.id.user_simulate_plan_school_many), text(set, R.id.user_simulate_set_school_many));
        until("page slot", () -> "北京大学".equals(text(rows(page(sim, 0), 0).getChildAt(0), R.id.layout_user_simulate_name)));

        // A slot screen left before its plan lookup is handled opens nothing.
        majorRow(set, 1).findViewById(R.id.user_simulate_set_major_set).performClick();
        Thread.sleep(1000); // the reply waits on the main looper
        close(set);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(set).getNextStartedActivity());
        // Nor does one whose plan lookup fails after it was left.
        click(rows(page(sim, 0), 0).getChildAt(0).findViewById(R.id.layout_user_simulate_set));
        UserSimulateSetActivity failed = open(sim, UserSimulateSetActivity.class);
        until("slot screen loaded", () -> held(failed, "concernMajors") != null);
        assertEquals("[]", failAfterLeaving(() -> majorRow(failed, 1).findViewById(R.id.user_simulate_set_major_set).performClick(),
                () -> close(failed)).toString());
    }

    // Gates: no user opens login; a session the server lost opens login from the papers screen;
    // the VIP auto box only explains itself and creates nothing.
    @Test
    public void entryAndSessionGates() {
        MainActivity main = start(MainActivity.class, null);
        click(operationTab(main).findViewById(R.id.operation_simulate_set));
        open(main, UserLoginActivity.class);

        login("13900001209", 1);
        UserSimulateContentActivity intro = intro();
        CheckBox auto = intro.findViewById(R.id.user_simulate_auto);
        assertTrue(auto.isChecked());
        click(intro.findViewById(R.id.user_simulate_button));
        assertToast("功能完善中,请将目标学校及专业及时加入到关注中.");
        assertFalse(auto.isChecked());
        assertNull(shadowOf(intro).getNextStartedActivity());

        ShadowToast.reset();
        server.reset(); // the server forgets every session
        UserSimulateActivity sim = start(UserSimulateActivity.class, null);
        open(sim, UserLoginActivity.class);
        until("papers refused as well", () -> shadowOf(sim).peekNextStartedActivity() != null);
        assertNull(ShareUser.getUser(sim.getApplicationContext()).getTel());
    }

    // A locked paper refuses default, clear and every slot edit, while 服从调剂 shows as stored;
    // an empty slot has no plans to pick.
    @Test
    public void lockedPaperRefusesEdits() {
        String tel = "13900001210";
        UserSimulateActivity before = papers(tel);
        click(rows(page(before, 0), 0).getChildAt(0).findViewById(R.id.layout_user_simulate_set));
        storeAdjust(open(before, UserSimulateSetActivity.class));
        server.setPaperLock(tel, 0, true);
        UserSimulateActivity sim = reopen();
        View page = page(sim, 0);
        assertEquals("此页已经锁定", text(page, R.id.user_simulate_page_lock));
        click(page.findViewById(R.id.user_simulate_page_default_set));
        assertToast("此表已经锁定");
        ShadowToast.reset();
        click(page.findViewById(R.id.user_simulate_page_clear));
        assertToast("此表已经锁定");
        assertNull(ShadowDialog.getLatestDialog());

        click(rows(page, 0).getChildAt(0).findViewById(R.id.layout_user_simulate_set));
        UserSimulateSetActivity set = open(sim, UserSimulateSetActivity.class);
        click(set.findViewById(R.id.user_simulate_set_school_set));
        assertToast("此模拟填报页已经锁定，无法更改!");
        CheckBox other = set.findViewById(R.id.user_simulate_set_major_other);
        assertTrue(other.isChecked());
        other.setChecked(false);
        assertTrue(other.isChecked());
        click(majorRow(set, 0).findViewById(R.id.user_simulate_set_major_set));
        assertToast("没选择学校");
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    // ---- helpers

    /** Logs in and creates the papers through the intro screen; returns the papers screen. */
    private UserSimulateActivity papers(String tel) {
        login(tel, 0);
        UserSimulateContentActivity intro = intro();
        click(intro.findViewById(R.id.user_simulate_button));
        UserSimulateActivity sim = open(intro, UserSimulateActivity.class);
        until("tabs", () -> tabs(sim).getTabCount() == 3);
        return sim;
    }

    /** Opens the papers screen anew, once its tabs are there. */
    private UserSimulateActivity reopen() {
        UserSimulateActivity sim = start(UserSimulateActivity.class, null);
        until("tabs", () -> tabs(sim).getTabCount() == 3);
        return sim;
    }

    /** The intro screen as the entry opens it when there are no papers yet. */
    private UserSimulateContentActivity intro() {
        return start(UserSimulateContentActivity.class,
                new Intent().putExtra("title", "模拟填报").putExtra("content", "simulate"));
    }

    /**
     * Follows 北京大学 (本科一批) and 黄河科技学院 (本科二批 only) with the star of their school screens,
     * then sets slot A of paper 1, 本科一批, to 北京大学, chosen among the followed schools of the batch.
     */
    private UserSimulateSetActivity chooseSchool(UserSimulateActivity sim) {
        follow(10001, "北京大学");
        follow(11834, "黄河科技学院");
        click(rows(page(sim, 0), 0).getChildAt(0).findViewById(R.id.layout_user_simulate_set));
        UserSimulateSetActivity set = open(sim, UserSimulateSetActivity.class);
        // its loads: the plan count (shown) and the followed majors the plan screen needs (held)
        until("slot screen loaded", () -> !"".equals(text(set, R.id.user_simulate_set_school_many))
                && held(set, "concernMajors") != null);
        assertEquals(BATCH, text(set, R.id.user_simulate_set_batch));
        assertEquals("A", text(set, R.id.user_simulate_set_order));
        assertEquals(5, majorRows(set).getAdapter().getItemCount());
        click(set.findViewById(R.id.user_simulate_set_school_set));
        UserConcernSchoolActivity followed = open(set, UserConcernSchoolActivity.class);
        RecyclerView list = followed.findViewById(R.id.recycle_list_container);
        until("followed schools of the batch", () -> list.getChildCount() == 1);
        assertEquals("10001", text(list.getChildAt(0), R.id.school_code));
        click(list.getChildAt(0).findViewById(R.id.school_concern));
        assertTrue(followed.isFinishing());
        until("school chosen", () -> "北京大学".equals(text(set, R.id.user_simulate_set_school_name)));
        return set;
    }

    /** Picks the first plan major of the chosen school for the given major row. */
    private void pickPlan(UserSimulateSetActivity set, int row) {
        click(majorRow(set, row).findViewById(R.id.user_simulate_set_major_set));
        UserSimulatePlanSetActivity plans = open(set, UserSimulatePlanSetActivity.class);
        RecyclerView cards = plans.findViewById(R.id.recycle_list_container);
        until("plan cards", () -> cards.getChildCount() > 0);
        click(cards.getChildAt(0).findViewById(R.id.user_simulate_plan_set));
        until("plan picked", plans::isFinishing);
        until("row filled", () -> !"".equals(text(majorRow(set, row), R.id.user_simulate_set_major_name)));
    }

    /** Ticks 服从调剂 and waits until the server has stored it. */
    private void storeAdjust(UserSimulateSetActivity set) {
        List<Object> stored = new ArrayList<>();
        Disposable d = RxBus.getDefault().toObservable("simulateSchoolSetPlan", Event.class).subscribe(stored::add);
        ((CheckBox) set.findViewById(R.id.user_simulate_set_major_other)).setChecked(true);
        until("服从调剂 stored", () -> !stored.isEmpty());
        d.dispose();
    }

    /** Follows a school with the star of its school screen. */
    private void follow(int code, String name) {
        SchoolDetailActivity detail = start(SchoolDetailActivity.class, new Intent()
                .putExtra("schoolPlanes", "[]").putExtra("schoolName", name).putExtra("schoolCode", String.valueOf(code)));
        pass(1);
        List<Object> followed = new ArrayList<>();
        Disposable d = RxBus.getDefault().toObservable("concern", Event.class).subscribe(followed::add);
        shadowOf(detail).clickMenuItem(R.id.school_detail_menu_concern);
        until("followed", () -> !followed.isEmpty());
        d.dispose();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        opened.add(c);
        return c.setup().get();
    }

    /** Leaves the screen: pauses, stops and destroys it. */
    private void close(Activity a) {
        for (ActivityController<?> c : opened) {
            if (c.get() == a) {
                opened.remove(c);
                c.pause().stop().destroy();
                return;
            }
        }
        throw new AssertionError("not opened here");
    }

    /** Waits for the screen that from opens, checks its class and starts it with that intent. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        until(cls.getSimpleName() + " opened", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T next = start(cls, intent);
        pass(0);
        return next;
    }

    /** Like waitUntil, letting frames (layout of pages and lists) run on the clock as well. */
    private static void until(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Checks the latest dialog shows, clicks 确定 and returns its message. */
    private static String confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return message;
    }

    private static View operationTab(MainActivity main) {
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(1);
        shadowOf(getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // a tab badge may have opened the message list
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof OperationFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no operation tab");
    }

    private static TabLayout tabs(UserSimulateActivity sim) {
        return sim.findViewById(R.id.wish_tabs);
    }

    /** Shows paper i and returns its page view once its batch cards are laid out. */
    private static View page(UserSimulateActivity sim, int i) {
        tabs(sim).getTabAt(i).select();
        String tag = "android:switcher:" + R.id.wish_viewpager + ":" + i;
        until("page " + i, () -> {
            Fragment f = sim.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null
                    && ((RecyclerView) f.getView().findViewById(R.id.recycle_list_container)).getChildCount() > 0;
        });
        return sim.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static View card(View page, int i) {
        RecyclerView.ViewHolder holder = ((RecyclerView) page.findViewById(R.id.recycle_list_container))
                .findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    private static ViewGroup rows(View page, int card) {
        return card(page, card).findViewById(R.id.user_simulate_school);
    }

    private static RecyclerView majorRows(UserSimulateSetActivity set) {
        return set.findViewById(R.id.recycle_list_container);
    }

    /** Scrolls major row i of the slot screen into view and returns it. */
    private static View majorRow(UserSimulateSetActivity set, int i) {
        RecyclerView list = majorRows(set);
        list.scrollToPosition(i);
        until("major row " + i, () -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
