/*
 * Robolectric tests of the query tab's screens, driven through their views against StubServer: the
 * grid of six cells, the new-plan search, the score-to-rank table, the career test, the control
 * lines, the steps of the process and the news. The tests chain helpers that wait on the idled
 * looper. row() scrolls an adapter position into view and waits for its holder. started() and
 * opened() wait for a screen that a server reply triggers, then consume its intent. button()
 * searches a radio group for a label. page() hands back the major tree only once it holds items,
 * so it can serve as a waitUntil condition.
 */
package com.talnedex.www.ncee;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.talnedex.www.ncee.query.ProcessContentActivity;
import com.talnedex.www.ncee.query.QueryFragment;
import com.talnedex.www.ncee.query.SegmentActivity;
import com.talnedex.www.ncee.search.MajorPageFragment;
import com.talnedex.www.ncee.search.QuestionListActivity;
import com.talnedex.www.ncee.user.UserCharacterActivity;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.user.UserSimulateActivity;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QueryJobsTest extends JobTestBase {

    // Q1: the query tab's six cells open their screens.
    @Test
    public void gridOpensEachQueryScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(3);
        // Tab 3 is the query tab; the started activity is cleared so that each next() below sees
        // only the cell's screen.
        shadowOf(getMainLooper()).idle();
        // Once getMsg has answered, the tab's message badge opens the message list on top.
        shadowOf(main).clearNextStartedActivities();
        RecyclerView grid = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The last QueryFragment with a view supplies the grid.
            grid = f instanceof QueryFragment ? f.getView().findViewById(R.id.recycle_list_container) : grid;
        }
        String[] labels = {"最新招生计划", "一分一段换算", "职业倾向测试", "批次分控线", "报考历程", "新闻资讯"};
        Class<?>[] screens = {NewPlanActivity.class, SegmentActivity.class, CharacterActivity.class,
                BatchScoreActivity.class, ProcessActivity.class, NewsesActivity.class};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], rowText(grid, i, R.id.query_grid_text));
            click(row(grid, i));
            // next() consumes the intent that the cell opened, so the following cell's check
            // starts from an empty queue.
            next(main, screens[i].asSubclass(Activity.class));
        }
    }

    // Q2: type, batch, property and a major picked in the major list; the schools in the list;
    // the major set back to 不限.
    @Test
    public void newPlanChoicesOpenSchoolList() {
        // VIP level 1 unlocks the property and major filters used below; at level 0 they open the
        // VIP page (see loginAndVipGates).
        login("13900000021", 1);
        NewPlanActivity plan = build(NewPlanActivity.class);
        // The radio options come from the server, so all three groups are awaited before any
        // click.
        waitUntil("options", () -> button(plan, R.id.new_plan_type, "普通理工类") != null
                && button(plan, R.id.new_plan_batch, "本科二批") != null
                && button(plan, R.id.new_school_property, "民办") != null);
        click(button(plan, R.id.new_plan_type, "普通理工类"));
        click(button(plan, R.id.new_plan_batch, "本科二批"));
        click(plan.findViewById(R.id.new_school_property_choice));
        click(button(plan, R.id.new_school_property, "民办"));
        click(plan.findViewById(R.id.new_school_major_choice));
        click(plan.findViewById(R.id.new_school_major_name));
        MajorListActivity majors = next(plan, MajorListActivity.class);
        waitUntil("major tabs", () -> page(majors) != null);
        RecyclerView tree = page(majors);
        int engineering = 0;
        // The position of category 08 is found by reading each top-level row's code in turn.
        while (!"08".equals(rowText(tree, engineering, R.id.major_code))) {
            engineering++;
        }
        // In the plan's major pick, a category's concern button picks it and finishes the list at
        // once, without a server round trip.
        click(row(tree, engineering).findViewById(R.id.major_concern));
        assertTrue(majors.isFinishing());
        assertEquals("工学", text(plan, R.id.new_school_major_name));
        // Taking the pick must not start the major list a second time.
        assertNull("the major list opened again", shadowOf(plan).getNextStartedActivity());
        click(plan.findViewById(R.id.new_plan_search));
        // The search result opens the school list only after the server replies, hence opened()
        // rather than next().
        ScoreSchoolListActivity schools = opened(plan, ScoreSchoolListActivity.class);
        assertEquals("08", schools.getIntent().getStringExtra("major"));
        RecyclerView list = schools.findViewById(R.id.recycle_list_container);
        assertEquals("黄河科技学院", rowText(list, 0, R.id.school_name));
        assertEquals(1, list.getAdapter().getItemCount());
        // Back to 不限: the list's intent leaves the major out, as the search does.
        click(plan.findViewById(R.id.new_school_major_all));
        click(plan.findViewById(R.id.new_plan_search));
        // After new_school_major_all the search leaves the "major" extra out altogether rather
        // than sending an empty one.
        assertNull(opened(plan, ScoreSchoolListActivity.class).getIntent().getStringExtra("major"));
    }

    // Q2: a closed plan screen no longer takes a major picked in the major list.
    @Test
    public void closedNewPlanIgnoresMajor() {
        ActivityController<NewPlanActivity> closed = Robolectric.buildActivity(NewPlanActivity.class).setup();
        closed.pause().stop().destroy();
        // The event's payload is the code and name of the picked major, sent after the screen was
        // destroyed.
        RxBus.getDefault().post(new Event<>("newPlanMajor", new ArrayList<>(Arrays.asList("08", "工学"))));
        // The field keeps its initial text, so the destroyed screen ignored the event.
        assertEquals("选择专业", text(closed.get(), R.id.new_school_major_name));
    }

    // Q3: the table of the year, the rank of a score between the last two rows, the title, and
    // a score converted from another reference year.
    @Test
    public void segmentRanksAndConvertsScore() {
        SegmentActivity segment = build(SegmentActivity.class);
        RecyclerView table = segment.findViewById(R.id.recycle_list_container);
        // 51 rows: 700分及以上 at position 0, 200分及以下 at position 50, and the rows in between one for
        // each 10 points from 690 down to 210.
        waitUntil("table", () -> table.getAdapter().getItemCount() == 51);
        assertEquals("700分及以上", rowText(table, 0, R.id.segment_score));
        assertEquals("200分及以下", rowText(table, 50, R.id.segment_score));
        // The total in row 49 (the 210 row) is taken as a number by dropping every non-digit.
        int above210 = Integer.parseInt(rowText(table, 49, R.id.segment_total).replaceAll("\\D", ""));
        score(segment, "205");
        assertEquals("205", text(segment, R.id.query_segment_score));
        click(segment.findViewById(R.id.query_segment_button));
        // 205 falls below the 210 row, so its rank is one more than that row's total; with a total
        // of 1000 the text would read 第<1001>位.
        assertEquals("换算后成绩为【205】分,排在第<" + (above210 + 1) + ">位。", text(segment, R.id.query_segment_result));

        ((AppBarLayout) segment.findViewById(R.id.query_segment_app_bar)).setExpanded(false, false);
        shadowOf(getMainLooper()).idle();
        assertEquals("一分一段换算", ((CollapsingToolbarLayout) segment.findViewById(R.id.query_segment_toolbar_layout)).getTitle());

        String table2026 = rowText(table, 0, R.id.segment_total);
        click(segment.findViewById(R.id.query_segment_year_2));
        // The second year button loads another table; the changed total of the first row shows
        // that it has arrived.
        waitUntil("2025 table", () -> !table2026.equals(rowText(table, 0, R.id.segment_total)));
        score(segment, "600");
        click(segment.findViewById(R.id.query_segment_button));
        waitUntil("converted score", () -> !text(segment, R.id.query_segment_result).isEmpty());
        Matcher m = Pattern.compile("换算后成绩为【(\\d+)】分,排在.*").matcher(text(segment, R.id.query_segment_result));
        assertTrue(text(segment, R.id.query_segment_result), m.matches());
        // A score taken against another year's table must come back converted, so it must differ
        // from the 600 entered.
        assertTrue("not converted: " + m.group(1), Integer.parseInt(m.group(1)) != 600);
    }

    // Q4: answers sent, the result with its majors, and the stored result shown again.
    @Test
    public void characterTestShowsResultAndStoredResult() {
        // The career test needs a login.
        login("13900000041", 0);
        CharacterActivity test = build(CharacterActivity.class);
        click(test.findViewById(R.id.character_test));
        // The button text changes to 提交结果 once the questions have arrived.
        waitUntil("questions", () -> "提交结果".equals(text(test, R.id.character_test)));
        RecyclerView questions = test.findViewById(R.id.recycle_list_container);
        assertEquals(60, questions.getAdapter().getItemCount());
        for (int i = 0; i < 60; i++) {
            int n = i + 1;
            // && binds before ||, so yes goes to every n%6==3 (3, 9 … 57: 10 answers) and to
            // n%6==4 only up to 30 (4, 10, 16, 22, 28: 5 answers), which match the two scores
            // checked below.
            boolean yes = n % 6 == 3 || n % 6 == 4 && n <= 30;
            click(row(questions, i).findViewById(yes ? R.id.character_answer_yes : R.id.character_answer_no));
        }
        click(test.findViewById(R.id.character_test));
        // The result screen opens after the server scores the answers.
        UserCharacterActivity result = opened(test, UserCharacterActivity.class);
        assertEquals("艺术型(A)", text(result, R.id.user_character_type_1));
        assertEquals("10", text(result, R.id.user_character_result_1));
        assertEquals("社会型(S)", text(result, R.id.user_character_type_2));
        assertEquals("5", text(result, R.id.user_character_result_2));
        RecyclerView majors = result.findViewById(R.id.recycle_list_container);
        waitUntil("majors", () -> majors.getAdapter().getItemCount() == 6);
        assertEquals("艺术型", rowText(majors, 0, R.id.character_major_type));
        // Once the result is shown, the test screen's button is back to 开始测试.
        assertEquals("开始测试", text(test, R.id.character_test));

        CharacterActivity again = build(CharacterActivity.class);
        click(again.findViewById(R.id.character_result));
        // A new test screen opens the stored result through character_result without new answers.
        assertEquals("艺术型(A)", text(opened(again, UserCharacterActivity.class), R.id.user_character_type_1));
    }

    // Q5: the control lines by year and type, newest year first.
    @Test
    public void batchScoresListed() {
        BatchScoreActivity lines = build(BatchScoreActivity.class);
        RecyclerView list = lines.findViewById(R.id.recycle_list_container);
        // 18 control lines; row 0 holds the newest year with its type, batch and score, and row 17
        // an older year.
        waitUntil("lines", () -> list.getAdapter().getItemCount() == 18);
        assertEquals("2026年", rowText(list, 0, R.id.batch_score_year));
        assertEquals("普通文史类", rowText(list, 0, R.id.batch_score_type));
        assertEquals("本科一批", rowText(list, 0, R.id.batch_score_batch));
        assertEquals("535分", rowText(list, 0, R.id.batch_score_score));
        assertEquals("2024年", rowText(list, 17, R.id.batch_score_year));
    }

    // Q6: each step shows its text, opens its questions and does its action; 估分数 updates the
    // score on the server, which answers the corrected score.
    @Test
    public void processStepsShowTextQuestionsAndActions() {
        login("13900000061", 0);
        ProcessActivity process = build(ProcessActivity.class);
        LinearLayout steps = process.findViewById(R.id.process_list);
        // actions runs parallel to names; null marks 估分数, whose action is the score dialog instead
        // of a new screen.
        String[] names = {"估分数", "定方向", "学校优先", "专业优先", "查计划", "定方案"};
        Class<?>[] actions = {null, CharacterActivity.class, SchoolListActivity.class,
                MajorListActivity.class, NewPlanActivity.class, UserSimulateActivity.class};
        assertEquals(names.length, steps.getChildCount());
        for (int i = 0; i < names.length; i++) {
            String step = names[i];
            assertEquals(step, ((TextView) steps.getChildAt(i)).getText().toString());
            click(steps.getChildAt(i));
            ProcessContentActivity content = next(process, ProcessContentActivity.class);
            assertEquals(step, text(content, R.id.toolbar_middle));
            // The step's text comes from the server and contains the step name after a full-width
            // colon.
            waitUntil(step + " text", () -> text(content, R.id.process_content).contains("：" + step));
            click(content.findViewById(R.id.process_content_question));
            Intent questions = started(content);
            assertEquals(QuestionListActivity.class.getName(), questions.getComponent().getClassName());
            assertEquals(step, questions.getStringExtra("type"));
            // The question list gets the step's questions as a JSON array string in its "question"
            // extra, which must not be empty.
            assertTrue(jsonLength(questions.getStringExtra("question")) > 0);
            click(content.findViewById(R.id.process_content_set));
            if (actions[i] != null) {
                assertEquals(step, actions[i].getName(), started(content).getComponent().getClassName());
                continue;
            }
            DialogFragment dialog = (DialogFragment) content.getSupportFragmentManager().findFragmentByTag("scoreSet");
            ((EditText) dialog.getDialog().findViewById(R.id.score_input)).setText("612");
            // The score is sent as soon as the dialog's field holds 612, with no button pressed;
            // the server replies with a corrected score above 500.
            waitUntil("corrected score", () -> ShareUser.getUser(content.getApplicationContext()).getCorrect() > 500);
            assertEquals(612, ShareUser.getUser(content.getApplicationContext()).getScore());
        }
    }

    // Q7: the news from getNewses, newest first; a row opens its whole text.
    @Test
    public void newsListed() {
        NewsesActivity news = build(NewsesActivity.class);
        RecyclerView list = news.findViewById(R.id.recycle_list_container);
        // 4 news items, newest first; a row's time field starts with the item's date.
        waitUntil("news", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("专家解读：新高考下的专业选择", rowText(list, 0, R.id.news_list_title));
        assertTrue(rowText(list, 0, R.id.news_list_content).startsWith("专家建议考生"));
        assertTrue(rowText(list, 0, R.id.news_list_time).startsWith("2026-12-"));
        assertEquals("2027年普通高校招生报名工作启动", rowText(list, 3, R.id.news_list_title));
        click(row(list, 0));
        // Clicking a row shows the whole text in a dialog tagged "message".
        assertTrue(((DialogFragment) news.getSupportFragmentManager().findFragmentByTag("message")).getDialog().isShowing());
    }

    // Q2, Q4, Q6 gates: login for the feature filter, the career test and 定方案; VIP 1 for the
    // place, property and major filters.
    @Test
    public void loginAndVipGates() {
        NewPlanActivity plan = build(NewPlanActivity.class);
        click(plan.findViewById(R.id.new_school_feature_choice));
        // The feature filter needs a login, so without one the click opens the login screen.
        assertEquals(UserLoginActivity.class.getName(), started(plan).getComponent().getClassName());
        CharacterActivity test = build(CharacterActivity.class);
        click(test.findViewById(R.id.character_test));
        assertEquals(UserLoginActivity.class.getName(), started(test).getComponent().getClassName());
        click(test.findViewById(R.id.character_result));
        assertEquals(UserLoginActivity.class.getName(), started(test).getComponent().getClassName());
        // A process-content screen for the last step (next set to true) needs only its title and
        // this flag as extras.
        ProcessContentActivity last = Robolectric.buildActivity(ProcessContentActivity.class, new Intent()
                .putExtra("title", "定方案").putExtra("next", true)).setup().get();
        click(last.findViewById(R.id.process_content_set));
        assertEquals(UserLoginActivity.class.getName(), started(last).getComponent().getClassName());

        login("13900000081", 0);
        // The plan screen was built before the login, so these checks show that it reads the
        // user's level at click time: at level 0 each of the three choices opens the VIP page.
        for (int choice : new int[]{R.id.new_school_place_choice, R.id.new_school_property_choice, R.id.new_school_major_choice}) {
            click(plan.findViewById(choice));
            Intent vip = started(plan);
            assertEquals(VipIntroduceActivity.class.getName(), vip.getComponent().getClassName());
            assertEquals("vip", vip.getStringExtra("content"));
        }
        click(plan.findViewById(R.id.new_school_feature_choice));
        // The feature filter needs only a login, so it now opens its options in place.
        assertEquals(View.VISIBLE, plan.findViewById(R.id.new_school_feature).getVisibility());
    }

    // Q2, Q4: a search without batch, a search no school matches, and unanswered questions.
    @Test
    public void missingChoicesAndAnswersAreRefused() {
        login("13900000082", 1);
        NewPlanActivity plan = build(NewPlanActivity.class);
        waitUntil("options", () -> button(plan, R.id.new_plan_type, "普通文史类") != null
                && button(plan, R.id.new_plan_batch, "高职高专批") != null
                && button(plan, R.id.new_school_property, "民办") != null);
        click(button(plan, R.id.new_plan_type, "普通文史类"));
        // A type without a batch is refused on the spot with a toast, before any request is sent.
        click(plan.findViewById(R.id.new_plan_search));
        assertToast("没有选择类型和批次！");
        click(button(plan, R.id.new_plan_batch, "高职高专批"));
        click(plan.findViewById(R.id.new_school_property_choice));
        click(button(plan, R.id.new_school_property, "民办"));
        click(plan.findViewById(R.id.new_plan_search));
        // This search reaches the server and no school matches, so only a toast appears and no
        // list opens.
        waitUntil("no school toast", () -> ShadowToast.showedToast("没有查找到学校！"));
        assertNull(shadowOf(plan).getNextStartedActivity());

        CharacterActivity test = build(CharacterActivity.class);
        click(test.findViewById(R.id.character_test));
        waitUntil("questions", () -> "提交结果".equals(text(test, R.id.character_test)));
        RecyclerView questions = test.findViewById(R.id.recycle_list_container);
        click(row(questions, 0).findViewById(R.id.character_answer_yes));
        click(test.findViewById(R.id.character_test));
        // One answer out of 60 is not enough; the submit is refused with a toast and no result
        // opens.
        assertToast("测试题目没有答完！");
        assertNull(shadowOf(test).getNextStartedActivity());
    }

    private static <T extends AppCompatActivity> T build(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The intent of the screen the activity opens (waiting for io work), consumed. */
    private static Intent started(Activity from) {
        waitUntil("a screen opened from " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        // peek only checks; getNextStartedActivity takes the intent off the queue, so a later call
        // sees the next one.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits until the activity opens a screen, then starts it as next() does. */
    private static <T extends Activity> T opened(Activity from, Class<T> expected) {
        waitUntil(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        // next() then checks the class and starts the screen with the intent it was sent.
        return next(from, expected);
    }

    /** The row at a position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The holder exists only after a layout pass, which the idling in waitUntil runs.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static RadioButton button(Activity activity, int group, String label) {
        return find(activity.findViewById(group), label);
    }

    private static RadioButton find(View view, String label) {
        // Depth-first search of the view tree; the first RadioButton with exactly this label wins.
        if (view instanceof RadioButton && label.equals(((RadioButton) view).getText().toString())) {
            return (RadioButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RadioButton found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        // null when no button has the label, which the waitUntil conditions use as not loaded yet.
        return null;
    }

    /** The major tree of the first tab of the major list, once shown. */
    private static RecyclerView page(MajorListActivity majors) {
        for (Fragment f : majors.getSupportFragmentManager().getFragments()) {
            if (f instanceof MajorPageFragment && f.getView() != null) {
                RecyclerView tree = f.getView().findViewById(R.id.recycle_list_container);
                // Only the first MajorPageFragment with a view counts; null until its tree holds
                // items, so callers can wait on it.
                return tree.getAdapter() != null && tree.getAdapter().getItemCount() > 0 ? tree : null;
            }
        }
        return null;
    }

    /** Enters a score through the score dialog that the score field opens. */
    private static void score(SegmentActivity segment, String score) {
        // Clicking the score field opens the dialog tagged "scoreSet"; the text set in its input
        // is what the screen shows and ranks.
        click(segment.findViewById(R.id.query_segment_score));
        DialogFragment dialog = (DialogFragment) segment.getSupportFragmentManager().findFragmentByTag("scoreSet");
        ((EditText) dialog.getDialog().findViewById(R.id.score_input)).setText(score);
        shadowOf(getMainLooper()).idle();
    }

    private static int jsonLength(String array) {
        try {
            return new JSONArray(array).length();
        } catch (org.json.JSONException e) {
            // A string that is not a JSON array fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
