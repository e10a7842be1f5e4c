/*
 * Robolectric tests for the main screen's search tab: the school list, the major catalogue, the
 * expert team and its detail, and the question library with paging, search and detail. Each test
 * opens the tab with searchTab, clicks an entry, takes the started screen with next and reads its
 * views. RecyclerViews are given a size by hand through layout, so their rows exist as children
 * before they are read. Screens that open only after a reply, and pictures that arrive later, are
 * awaited with waitUntil conditions. The late-reply test waits in real time and then drains the
 * main looper, so work posted from the background runs under the test's control.
 */
package com.talnedex.www.ncee;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.SchoolListActivity;
import com.talnedex.www.ncee.search.QuestionDetailActivity;
import com.talnedex.www.ncee.search.QuestionListActivity;
import com.talnedex.www.ncee.search.QuestionTypeActivity;
import com.talnedex.www.ncee.search.TeacherDetailActivity;
import com.talnedex.www.ncee.search.TeacherListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchJobsTest extends JobTestBase {

    // R1: the search tab's four entries open the school list (through getSchools), the major
    // catalogue, the expert team and the question library.
    @Test
    public void hubOpensFourEntries() {
        // searchTab selects tab index 2 and drains the main looper, so the search tab's views
        // exist before they are looked up.
        MainActivity main = searchTab();
        click(main.findViewById(R.id.search_ll_school));
        // The school list opens only after its reply arrives, so the test waits for a started
        // activity instead of taking it at once.
        waitUntil("school list", () -> shadowOf(main).peekNextStartedActivity() != null);
        SchoolListActivity schools = next(main, SchoolListActivity.class);
        assertEquals("高校列表", text(schools, R.id.toolbar_middle));
        // A height of 4000 fits every row on screen, so child 0 is the first school.
        RecyclerView schoolRows = layout(schools.findViewById(R.id.recycle_list_container), 4000);
        assertEquals("北京大学", ((TextView) schoolRows.getChildAt(0).findViewById(R.id.school_name)).getText().toString());

        // The major, teacher and question entries are taken straight after the click, with no
        // wait.
        click(main.findViewById(R.id.search_ll_major));
        MajorListActivity majors = next(main, MajorListActivity.class);
        assertEquals("专业目录", text(majors, R.id.toolbar_middle));
        assertEquals("concern", majors.getIntent().getStringExtra("type"));
        click(main.findViewById(R.id.search_ll_teacher));
        assertEquals("志愿填报专家", text(next(main, TeacherListActivity.class), R.id.toolbar_middle));
        click(main.findViewById(R.id.search_ll_question));
        assertEquals("志愿填报问题库", text(next(main, QuestionTypeActivity.class), R.id.toolbar_middle));
    }

    // R2: the expert team with their pictures (image/teacher/<pic>.jpg), and a teacher's detail.
    @Test
    public void expertTeamAndDetail() {
        MainActivity main = searchTab();
        click(main.findViewById(R.id.search_ll_teacher));
        TeacherListActivity list = next(main, TeacherListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycle_list_container);
        // The condition lays the list out again on each check, so the five rows appear as children
        // once the reply fills the adapter.
        waitUntil("teachers", () -> layout(rows, 4000).getChildCount() == 5);
        View first = rows.getChildAt(0);
        assertEquals("张明远", ((TextView) first.findViewById(R.id.news_list_title)).getText().toString());
        assertEquals("郑州市第一中学", ((TextView) first.findViewById(R.id.news_list_content)).getText().toString());
        // The time field, which teachers do not use, is INVISIBLE: it is hidden but keeps its
        // space.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.news_list_time).getVisibility());
        // picWidth gives 0 while the launcher placeholder is shown, so this waits for the loaded
        // 50-pixel picture to replace it.
        waitUntil("list picture", () -> picWidth(first.findViewById(R.id.news_list_pic)) == 50);

        click(first);
        TeacherDetailActivity detail = next(list, TeacherDetailActivity.class);
        assertEquals("张明远", text(detail, R.id.teacher_detail_name));
        assertEquals("郑州市第一中学", text(detail, R.id.teacher_detail_workplace));
        assertEquals("高考政策解读、一分一段换算", text(detail, R.id.teacher_detail_feature));
        assertTrue(text(detail, R.id.teacher_detail_introduce).startsWith("从事高中毕业班教学与志愿填报指导二十年"));
        waitUntil("detail picture", () -> picWidth(detail.findViewById(R.id.teacher_detail_pic)) == 120);
    }

    // R1/R2 late replies: the school list that comes after its screen was left opens nothing and
    // crashes nothing, and a teacher's picture that comes after its row was scrolled to another
    // teacher stays off it.
    @Test
    public void lateRepliesStayOffLeftScreensAndRows() throws InterruptedException {
        // This main screen starts a school request and is destroyed before the reply comes back.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationBar) left.get().findViewById(R.id.fragment_navigation)).selectTab(2);
        shadowOf(getMainLooper()).idle();
        left.get().findViewById(R.id.search_ll_school).performClick();
        left.pause().stop().destroy();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        // Exceptions thrown on this thread during the wait are collected; the finally block
        // restores the previous handler so later tests are unaffected.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The real-time sleep lets the background reply arrive, and idle then runs whatever it
            // posted to the main thread.
            Thread.sleep(1000);
            shadowOf(getMainLooper()).idle();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        // Comparing against an empty list prints any collected crash in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        // Nor does a school list that fails after the tab was left.
        ActivityController<MainActivity> failed = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationBar) failed.get().findViewById(R.id.fragment_navigation)).selectTab(2);
        shadowOf(getMainLooper()).idle();
        // failAfterLeaving is handed the click and the teardown; its result must print as an empty
        // list.
        assertEquals("[]", failAfterLeaving(() -> failed.get().findViewById(R.id.search_ll_school).performClick(),
                () -> failed.pause().stop().destroy()).toString());

        TeacherListActivity list = Robolectric.buildActivity(TeacherListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycle_list_container);
        // This waits until the first row shows its loaded picture rather than the placeholder.
        waitUntil("pictures", () -> rows.getChildCount() > 0 && picWidth(rows.getChildAt(0).findViewById(R.id.news_list_pic)) == 50);
        // With only 70 pixels visible, scrolling 1000 down moves the first teacher's row off
        // screen, so its view is rebound to another teacher.
        layout(rows, 70).scrollBy(0, 1000);
        // The sleep gives any picture load started for the earlier binding time to finish while
        // the view shows someone else.
        Thread.sleep(1000);
        Drawable[] shown = new Drawable[1];
        // The posted check runs only at the idle after the scroll back, and records the drawable
        // of whichever row then shows 张明远.
        new Handler(getMainLooper()).post(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if ("张明远".equals(rowText(rows, i, R.id.news_list_title))) {
                    shown[0] = ((ImageView) rows.getChildAt(i).findViewById(R.id.news_list_pic)).getDrawable();
                }
            }
        });
        rows.scrollBy(0, -1000);
        shadowOf(getMainLooper()).idle();
        // The row rebound to 张明远 still shows the launcher placeholder, so a late picture did not
        // land on it.
        assertEquals(R.mipmap.ic_launcher, shadowOf(shown[0]).getCreatedFromResId());
    }

    // R3: question types -> a type's first page -> the next page on scrolling -> search ->
    // restore -> a question's detail.
    @Test
    public void questionTypesPagedListSearchAndDetail() {
        MainActivity main = searchTab();
        click(main.findViewById(R.id.search_ll_question));
        QuestionTypeActivity types = next(main, QuestionTypeActivity.class);
        RecyclerView typeRows = types.findViewById(R.id.recycle_list_container);
        // Six question types are expected; the last one, at index 5, is 定方案.
        waitUntil("types", () -> layout(typeRows, 4000).getChildCount() == 6);
        assertEquals("估分数", rowText(typeRows, 0, R.id.question_list_type));
        assertEquals("考后如何估分，估分与实际成绩的差距", rowText(typeRows, 0, R.id.question_list_context));
        assertEquals("定方案", rowText(typeRows, 5, R.id.question_list_type));
        click(typeRows.getChildAt(5));
        waitUntil("first page", () -> shadowOf(types).peekNextStartedActivity() != null);
        QuestionListActivity list = next(types, QuestionListActivity.class);
        assertEquals("定方案", text(list, R.id.toolbar_middle));
        RecyclerView rows = list.findViewById(R.id.recycle_list_container);
        // The first page of 定方案 holds 10 questions.
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals("1.什么是平行志愿？", rowText(layout(rows, 4000), 0, R.id.question_list_type));

        // A 300-pixel viewport makes the 5000 scroll reach the end and load the next page, giving
        // 10 + 2 = 12 items.
        layout(rows, 300).scrollBy(0, 5000);
        waitUntil("next page", () -> rows.getAdapter().getItemCount() == 12);

        // Searching 退档 replaces the list with 3 matches, and the second of them is 2.什么是退档？.
        search(list, "退档");
        waitUntil("search result", () -> rows.getAdapter().getItemCount() == 3);
        assertEquals("2.什么是退档？", rowText(layout(rows, 4000), 1, R.id.question_list_type));
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.school_list_restore, 0);
        assertEquals(View.GONE, list.findViewById(R.id.question_ll_search).getVisibility());
        assertEquals(12, rows.getAdapter().getItemCount());

        // Back in the full list, row 2 is the question 是否应该服从调剂？.
        click(layout(rows, 4000).getChildAt(2));
        QuestionDetailActivity detail = next(list, QuestionDetailActivity.class);
        assertEquals("志愿填报问题解答", text(detail, R.id.toolbar_middle));
        assertEquals("是否应该服从调剂？", text(detail, R.id.question_detail_title));
        // The detail text is trimmed before comparing, so surrounding whitespace does not matter.
        assertEquals("服从调剂可以降低退档风险。若对某些专业完全不能接受，应慎重选择该校。",
                text(detail, R.id.question_detail_context).trim());
    }

    // R3 rules: a search needs two characters; a search that finds nothing says so and keeps the
    // list.
    @Test
    public void questionSearchRules() {
        MainActivity main = searchTab();
        click(main.findViewById(R.id.search_ll_question));
        QuestionTypeActivity types = next(main, QuestionTypeActivity.class);
        RecyclerView typeRows = types.findViewById(R.id.recycle_list_container);
        waitUntil("types", () -> layout(typeRows, 4000).getChildCount() == 6);
        click(typeRows.getChildAt(0));
        waitUntil("first page", () -> shadowOf(types).peekNextStartedActivity() != null);
        QuestionListActivity list = next(types, QuestionListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycle_list_container);
        // The 估分数 type fits on one page of 3 questions.
        assertEquals(3, rows.getAdapter().getItemCount());

        // A one-character word is rejected with a toast as soon as the button is pressed.
        search(list, "估");
        assertToast("最少需要输入两个字");
        search(list, "火星");
        // The no-result toast comes only after the reply, so it is waited for; afterwards the 3
        // rows stay.
        waitUntil("no-result toast", () -> ShadowToast.showedToast("没有找到符合条件的问题!"));
        assertEquals(3, rows.getAdapter().getItemCount());
    }

    // ---- helpers

    private static MainActivity searchTab() {
        // setup drives the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private static RecyclerView layout(RecyclerView rv, int height) {
        // EXACTLY specs force the view to 480 by height pixels whatever its content asks for, so
        // the RecyclerView binds the rows that fit.
        rv.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(height, EXACTLY));
        rv.layout(0, 0, 480, height);
        return rv;
    }

    private static String rowText(RecyclerView rv, int row, int id) {
        // row is a child index, meaning a position on screen; it equals the adapter position only
        // while the list is scrolled to the top.
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static int picWidth(ImageView view) {
        Drawable d = view.getDrawable();
        // For example, the launcher placeholder or a non-bitmap drawable gives 0, while a loaded
        // 50-pixel-wide bitmap gives 50.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.mipmap.ic_launcher
                ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    /** Opens the search bar from the menu, types the word and presses the search button. */
    private static void search(QuestionListActivity list, String word) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        // The menu items can appear after the screen opens, so the test waits for them before
        // triggering the search item.
        waitUntil("menu", () -> toolbar.getMenu().size() > 0);
        toolbar.getMenu().performIdentifierAction(R.id.school_list_search, 0);
        // The search item must show the search bar before the word is typed into it.
        assertEquals(View.VISIBLE, list.findViewById(R.id.question_ll_search).getVisibility());
        ((EditText) list.findViewById(R.id.question_search_text)).setText(word);
        click(list.findViewById(R.id.question_search_button));
    }
}
