/*
 * Robolectric tests that drive the app's school screens as a user would: the all-schools list with
 * paging and search, the score-based recommended tiers and their login- and VIP-gated filter, a
 * school's plans, profile and major plans, and following schools and majors. Each test opens its
 * screens from MainActivity's tabs, or builds them from the intent a previous screen started, and
 * reads the results from RecyclerView rows looked up by their school code. Login state and the
 * "user" shared preferences are set before a screen is built, because the screens read them when
 * they load. Loads are detected by a field's object identity changing rather than by its contents,
 * and the "concern" event posted on RxBus is what keeps screens that are open together in step.
 */
package com.talnedex.www.ncee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.activity.SchoolContentActivity;
import com.talnedex.www.ncee.activity.SchoolDetailActivity;
import com.talnedex.www.ncee.activity.SchoolListActivity;
import com.talnedex.www.ncee.activity.SchoolMajorActivity;
import com.talnedex.www.ncee.activity.ScoreSchoolListActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.user.UserConcernSchoolActivity;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.pickerview.WheelView;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;
import com.talnedex.www.ncee.wish.WishFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helpers used here but not declared (click, text, waitUntil, login, held, next, assertToast)
 * are inherited from JobTestBase.
 */
public class SchoolJobsTest extends JobTestBase {

    // C1: the search tab opens all schools in code order, ten at a time; scrolling loads the rest.
    @Test
    public void allSchoolsPageOnScroll() {
        // schoolList returns only once row 10001 is on screen, so the first page has already
        // arrived.
        SchoolListActivity list = schoolList();
        assertEquals("高校列表", text(list, R.id.toolbar_middle));
        // count reads the adapter's item count, so it includes rows scrolled out of view; ten is
        // one page.
        assertEquals(10, count(list));
        // codes lists only the children that are laid out, so subList(0, 3) is the top three
        // visible rows.
        assertEquals(Arrays.asList("10001", "10003", "10246"), codes(list).subList(0, 3));
        assertEquals("北京大学", ((TextView) row(list, "10001").findViewById(R.id.school_name)).getText().toString());
        // Scrolling 300 pixels requests the next page, which takes the count from 10 to 15, the
        // whole list.
        list(list).scrollBy(0, 300);
        waitUntil("next page", () -> count(list) == 15);
        // row only finds laid-out children, so the fifteenth position is scrolled into view before
        // the last code is looked up.
        list(list).scrollToPosition(14);
        waitUntil("last row", () -> row(list, "12949") != null);
    }

    // C2: search by name, code, province and feature (the last two from pickers).
    @Test
    public void searchByNameCodeProvinceFeature() {
        SchoolListActivity list = schoolList();
        menu(list, R.id.school_list_search);
        assertEquals(View.VISIBLE, list.findViewById(R.id.school_ll_search).getVisibility());
        search(list, "大学");
        waitUntil("name search", () -> count(list) == 13);
        click(list.findViewById(R.id.school_search_code));
        search(list, "1048");
        // Code search matches the prefix "1048", which gives two rows in list order.
        waitUntil("code search", () -> codes(list).equals(Arrays.asList("10486", "10487")));
        click(list.findViewById(R.id.school_search_province));
        // With the province option the text field is disabled and its value comes from the picker
        // instead.
        assertFalse(list.findViewById(R.id.school_search_text).isEnabled());
        // Wheel row 7; the text asserted next is what the picker wrote into the search field.
        pick(list, 7);
        assertEquals("河南", text(list, R.id.school_search_text));
        click(list.findViewById(R.id.school_search_button));
        waitUntil("province search", () -> codes(list).equals(Arrays.asList("10459", "10464", "10475", "11834", "12949")));
        click(list.findViewById(R.id.school_search_feature));
        pick(list, 3);
        assertEquals("国家示范", text(list, R.id.school_search_text));
        click(list.findViewById(R.id.school_search_button));
        waitUntil("feature search", () -> codes(list).equals(Arrays.asList("12949")));
    }

    // C2 rules: a search text under two characters and a search without hits give their
    // messages; restore brings the browse list back.
    @Test
    public void searchMessagesAndRestore() throws InterruptedException {
        SchoolListActivity list = schoolList();
        menu(list, R.id.school_list_search);
        // A one-character text is rejected before any search runs: the toast appears and the ten
        // browse rows stay.
        search(list, "北");
        assertToast("筛选条件不能小于2个字符!");
        assertEquals(10, count(list));
        search(list, "没有这所");
        // A text with no hits empties the adapter, which is the state the toast below belongs to.
        waitUntil("empty result", () -> count(list) == 0);
        assertToast("没有找到符合条件的学校!");
        // Restore hides the panel and brings back the first page of ten, with no waitUntil needed
        // after menu's looper idle.
        menu(list, R.id.school_list_restore);
        assertEquals(View.GONE, list.findViewById(R.id.school_ll_search).getVisibility());
        assertEquals(10, count(list));

        // Scrolled on before the pictures of the restored rows came: they stay off the rows that
        // the scrolling rebinds to other schools.
        MenuItem restore = item(list, R.id.school_list_restore);
        menu(list, R.id.school_list_search);
        click(list.findViewById(R.id.school_search_code));
        search(list, "1048");
        waitUntil("code search", () -> codes(list).equals(Arrays.asList("10486", "10487")));
        // Called directly: anything restore queued on the main looper has not run yet.
        list.onOptionsItemSelected(restore);
        // These are the codes restore bound; the check below looks only at rows showing other
        // codes.
        List<String> restored = codes(list);
        // The test thread sleeps without idling the main looper, so whatever other threads post
        // back meanwhile stays queued until the idle below.
        Thread.sleep(1000);
        List<Drawable> shown = new ArrayList<>();
        // Posted after the sleep, so this check runs after everything queued during it, once the
        // looper is idled after the scroll.
        new Handler(getMainLooper()).post(() -> {
            for (int i = 0; i < list(list).getChildCount(); i++) {
                View row = list(list).getChildAt(i);
                // Only rows that the scroll rebound to schools outside the restored set are
                // collected.
                if (!restored.contains(((TextView) row.findViewById(R.id.school_code)).getText().toString())) {
                    shown.add(((ImageView) row.findViewById(R.id.school_pic)).getDrawable());
                }
            }
        });
        // The scroll runs synchronously on the test thread, rebinding rows before any of the
        // queued picture results are delivered.
        list(list).scrollBy(0, list(list).getHeight());
        // Runs the queued picture results first and then the posted check, in that order.
        shadowOf(getMainLooper()).idle();
        // Guards that the scroll brought at least one other school on screen, so the loop below
        // checks something.
        assertFalse(shown.isEmpty());
        for (Drawable d : shown) {
            // Each collected drawable must still be the placeholder, that is, one created from the
            // launcher mipmap.
            assertEquals(R.mipmap.ic_launcher, shadowOf(d).getCreatedFromResId());
        }
    }

    // C3 (and C6 from the recommended list): a VIP 1 user sets a score on the Wish tab, opens the
    // high tier, filters it to one province out of the home one and follows a school there.
    @Test
    public void recommendedListFilteredByVip() {
        login("13900000031", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wish tab's first reply holds three tiers; waiting for it keeps that reply apart from
        // the one that follows the new score.
        waitUntil("first tiers", () -> tiersHeld(main) == 3);
        click(main.findViewById(R.id.wish_rl_set_score));
        // The score dialog is found by its "scoreSet" tag, and the test confirms nothing after
        // typing: the high-tier number turning to 4 is what shows the score took effect.
        DialogFragment set = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("scoreSet");
        ((EditText) set.getDialog().findViewById(R.id.score_input)).setText("600");
        waitUntil("tiers", () -> "4".equals(text(main, R.id.wish_tv_high_number)));
        click(main.findViewById(R.id.wish_ll_high));
        // openedLoaded returns only after the follows load has replaced concernSchools, so the
        // stars on the rows are final before they are checked.
        ScoreSchoolListActivity tier = openedLoaded(main, ScoreSchoolListActivity.class, "concernSchools");
        assertEquals("可冲刺推荐", text(tier, R.id.toolbar_middle));
        waitUntil("rows", () -> codes(tier).equals(Arrays.asList("10486", "10558", "10487", "10610")));
        menu(tier, R.id.school_list_search);
        click(tier.findViewById(R.id.score_school_search_detail));
        // Wheel row 5 fills the province box; the "out" option is already checked, so the first
        // search keeps schools outside the home province.
        pick(tier, 5);
        assertEquals("湖北", text(tier, R.id.score_school_search_detail));
        assertTrue(((RadioButton) tier.findViewById(R.id.score_school_search_out)).isChecked());
        click(tier.findViewById(R.id.score_school_search_button));
        waitUntil("filtered", () -> codes(tier).equals(Arrays.asList("10486", "10487")));
        // Switching to "in" with the same province finds nothing, which gives the toast below.
        click(tier.findViewById(R.id.score_school_search_in));
        click(tier.findViewById(R.id.score_school_search_button));
        waitUntil("nothing in the home province", () -> count(tier) == 0);
        assertToast("没查询到相关学校,请更改查询条件!");
        menu(tier, R.id.school_list_restore);
        // Restore shows the four tier rows again immediately, without a wait.
        assertEquals(4, count(tier));
        click(row(tier, "10487").findViewById(R.id.school_concern));
        waitUntil("followed", () -> starred(row(tier, "10487")));
        // assertFollowed opens a fresh followed list, so this checks what the server kept, not
        // just the star on the row.
        assertFollowed("10487");
    }

    // C3 rules: the filter needs a login (DoError 1) and VIP 1 (DoError 2); a failed check unchecks
    // the option that was tapped.
    @Test
    public void recommendedFilterNeedsLoginAndVip() {
        // No login here; the score and type alone are enough for the wish tab to load tiers.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putInt("score", 600).putString("type", "普通文史类").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("tiers", () -> "2".equals(text(main, R.id.wish_tv_low_number)));
        click(main.findViewById(R.id.wish_ll_low));
        ScoreSchoolListActivity tier = next(main, ScoreSchoolListActivity.class);
        assertEquals("保底推荐", text(tier, R.id.toolbar_middle));
        menu(tier, R.id.school_list_search);
        RadioButton feature = tier.findViewById(R.id.score_school_search_feature);
        // Not logged in: the tapped option unchecks itself and the login screen is started.
        click(feature);
        assertFalse(feature.isChecked());
        assertEquals(UserLoginActivity.class.getName(), shadowOf(tier).getNextStartedActivity().getComponent().getClassName());
        // The user is now logged in but passes 0, so each option checked after this point fails
        // the VIP check instead.
        login("13900000032", 0);
        RadioButton in = tier.findViewById(R.id.score_school_search_in);
        click(in);
        assertFalse(in.isChecked());
        // getNextStartedActivity consumes the intent, so each later call sees only what the next
        // tap started.
        Intent vip = shadowOf(tier).getNextStartedActivity();
        assertEquals(VipIntroduceActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("VIP用户", vip.getStringExtra("title"));
        click(feature);
        assertFalse(feature.isChecked());
        assertEquals("VIP用户", shadowOf(tier).getNextStartedActivity().getStringExtra("title"));
        CheckBox detail = tier.findViewById(R.id.score_school_search_detail);
        click(detail);
        assertFalse(detail.isChecked());
        // The failed check on the province box also leaves "out" unchecked, although it starts out
        // checked.
        assertFalse(((RadioButton) tier.findViewById(R.id.score_school_search_out)).isChecked());
        assertEquals("VIP用户", shadowOf(tier).getNextStartedActivity().getStringExtra("title"));
    }

    // C4: a school's plans, newest first, with its picture; cards of the user's type and batch
    // are tinted.
    @Test
    public void schoolPlansWithPictureAndTint() {
        // The stored type and batch decide which plan cards are tinted: here the cards whose type
        // is 普通理工类.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putInt("score", 650).putString("type", "普通理工类").putString("batch", "本科一批").apply();
        SchoolDetailActivity detail = detail(schoolList(), "10001");
        assertEquals("北京大学 【10001】", text(detail, R.id.school_detail_title));
        // The picture counts as loaded once the placeholder has been replaced by a BitmapDrawable.
        waitUntil("picture", () -> ((ImageView) detail.findViewById(R.id.school_detail_pic)).getDrawable() instanceof BitmapDrawable);
        assertEquals(4, count(detail));
        int tint = detail.getResources().getColor(R.color.burlywood);
        String[] types = {"普通文史类", "普通理工类", "普通文史类", "普通理工类"};
        for (int i = 0; i < 4; i++) {
            CardView card = (CardView) at(detail, i);
            // Newest first: the first two cards share the later year and the next two the earlier
            // one.
            assertEquals(i < 2 ? "2026" : "2025", ((TextView) card.findViewById(R.id.school_plan_year)).getText().toString());
            assertEquals(types[i], ((TextView) card.findViewById(R.id.school_plan_type)).getText().toString());
            // Untinted cards report 0 as their background colour, and the tinted ones, at
            // positions 1 and 3, report burlywood.
            assertEquals(i % 2 == 1 ? tint : 0, card.getCardBackgroundColor().getDefaultColor());
        }
    }

    // C5: tapping the picture opens the school's profile; its link opens the website.
    @Test
    public void schoolProfileAndWebsite() {
        SchoolDetailActivity detail = detail(schoolList(), "10001");
        click(detail.findViewById(R.id.school_detail_pic));
        // The profile opens only after its data has arrived, so the test waits on peek before next
        // consumes the intent.
        waitUntil("profile", () -> shadowOf(detail).peekNextStartedActivity() != null);
        SchoolContentActivity content = next(detail, SchoolContentActivity.class);
        assertEquals("北京大学", text(content, R.id.school_content_name));
        assertEquals("10001", text(content, R.id.school_content_code));
        // The school's features are shown joined by a comma and a space.
        assertEquals("985, 211, 双一流", text(content, R.id.school_content_feature));
        assertEquals("010-62751407", text(content, R.id.school_content_tel));
        assertEquals("综合", text(content, R.id.school_content_type));
        assertEquals("北京北京", text(content, R.id.school_content_area));
        // The link starts an ACTION_VIEW intent whose data is the school's website address.
        click(content.findViewById(R.id.school_content_url));
        Intent web = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.pku.edu.cn", web.getDataString());
    }

    // C6: follow and unfollow from the list, the plans and the profile, kept in step through the
    // "concern" and "addSchool" events; the followed list on "我的" follows along.
    @Test
    public void followFromListPlansAndProfile() {
        login("13900000061", 0);
        MainActivity main = main(4);
        click(main.findViewById(R.id.user_list_ll_concern_school));
        UserConcernSchoolActivity mine = next(main, UserConcernSchoolActivity.class);
        assertEquals("关注的学校", text(mine, R.id.toolbar_middle));
        // its first load shows nothing for a new user, but hands the adapter a map of its own
        waitUntil("followed list loaded", () -> held(held(mine, "adapter"), "mValues") != held(mine, "schools"));
        click(mine.findViewById(R.id.toolbar_end));
        // The toolbar end button opens the all-schools list; openedLoaded waits for that screen's
        // follows to load.
        SchoolListActivity list = openedLoaded(mine, SchoolListActivity.class, "concernSchools");
        click(row(list, "10001").findViewById(R.id.school_concern));
        waitUntil("followed from the list", () -> starred(row(list, "10001")));
        waitUntil("followed list", () -> count(mine) == 1);
        // A closed followed list no longer reloads on "addSchool".
        ActivityController<UserConcernSchoolActivity> closed = Robolectric.buildActivity(UserConcernSchoolActivity.class,
                new Intent().putExtra("type", "concern")).setup();
        waitUntil("closed list loaded", () -> count(closed.get()) == 1);
        closed.pause().stop().destroy();

        // Tapping the row itself, not its star, opens that school's plans.
        click(row(list, "10003"));
        SchoolDetailActivity detail = opened(list, SchoolDetailActivity.class);
        MenuItem star = item(detail, R.id.school_detail_menu_concern);
        // The plans star is off for a school not yet followed; it is selected directly rather than
        // through a tap.
        assertFalse(on(star.getIcon()));
        detail.onOptionsItemSelected(star);
        waitUntil("followed from the plans", () -> on(star.getIcon()));
        // Once the plans star is on, the list row already shows the follow without another wait.
        assertTrue(starred(row(list, "10003")));
        waitUntil("followed list", () -> count(mine) == 2);
        // The destroyed list still shows its single row after the second follow.
        assertEquals(1, count(closed.get()));

        click(detail.findViewById(R.id.school_detail_pic));
        SchoolContentActivity content = opened(detail, SchoolContentActivity.class);
        MenuItem star2 = item(content, R.id.school_detail_menu_concern);
        // The profile opens with its star already on, because the school was followed from the
        // plans.
        assertTrue(on(star2.getIcon()));
        content.onOptionsItemSelected(star2);
        waitUntil("unfollowed from the profile", () -> !on(star2.getIcon()));
        // Unfollowing from the profile turns off the plans star and the list row as well.
        assertFalse(on(star.getIcon()));
        assertFalse(starred(row(list, "10003")));
        waitUntil("followed list", () -> codes(mine).equals(Arrays.asList("10001")));

        // Unfollowing from the followed list itself removes the row from that list.
        click(row(mine, "10001").findViewById(R.id.school_concern));
        waitUntil("unfollowed from the followed list", () -> count(mine) == 0);
        // With no codes given, a fresh followed list must come to show nothing.
        assertFollowed();
    }

    // C7: a plan card opens its major plans; a logged-in user follows a major there.
    @Test
    public void majorPlansAndFollowMajor() {
        login("13900000071", 0);
        SchoolDetailActivity detail = detail(schoolList(), "10001");
        // Position 1 is the second plan card, the 普通理工类 one asserted below.
        click(at(detail, 1));
        SchoolMajorActivity majors = openedLoaded(detail, SchoolMajorActivity.class, "concernMajors");
        assertEquals("北京大学 【10001】", text(majors, R.id.toolbar_middle));
        assertEquals("普通理工类", text(majors, R.id.school_plan_type));
        waitUntil("major plans", () -> count(majors) == 4);
        View maths = at(majors, 0);
        assertEquals("数学与应用数学", ((TextView) maths.findViewById(R.id.school_major_name)).getText().toString());
        assertEquals("5000", ((TextView) maths.findViewById(R.id.school_major_tuition)).getText().toString());
        // a second tap before the reply comes follows it as well, so the star stays on
        maths.findViewById(R.id.school_major_concern).performClick();
        click(maths.findViewById(R.id.school_major_concern));
        waitUntil("major followed", () -> on(((ImageView) maths.findViewById(R.id.school_major_concern)).getDrawable()));
        // A second screen is built from a copy of the same intent, so its stars come from a new
        // load from the server.
        Intent same = new Intent(majors.getIntent());
        SchoolMajorActivity again = Robolectric.buildActivity(SchoolMajorActivity.class, same).setup().get();
        waitUntil("kept on the server", () -> count(again) == 4
                && on(((ImageView) at(again, 0).findViewById(R.id.school_major_concern)).getDrawable()));
        // Only the first major was followed: the second major's star stays off on the new screen.
        assertFalse(on(((ImageView) at(again, 1).findViewById(R.id.school_major_concern)).getDrawable()));
        assertTrue(on(((ImageView) at(majors, 0).findViewById(R.id.school_major_concern)).getDrawable()));
    }

    // C6/C7 rules: without a login every star and the followed list open the login screen.
    @Test
    public void followNeedsLogin() {
        SchoolListActivity list = schoolList();
        // Without a login, the row star starts the login screen and stays off.
        click(row(list, "10003").findViewById(R.id.school_concern));
        assertLogin(list);
        assertFalse(starred(row(list, "10003")));
        SchoolDetailActivity detail = detail(list, "10001");
        detail.onOptionsItemSelected(item(detail, R.id.school_detail_menu_concern));
        assertLogin(detail);
        // Position 0 opens the first plan card's majors; the star there needs a login too.
        click(at(detail, 0));
        SchoolMajorActivity majors = next(detail, SchoolMajorActivity.class);
        waitUntil("major plans", () -> count(majors) > 0);
        click(at(majors, 0).findViewById(R.id.school_major_concern));
        assertLogin(majors);
        MainActivity main = main(4);
        // Even the entry to the followed-schools list requires a login.
        click(main.findViewById(R.id.user_list_ll_concern_school));
        assertLogin(main);
    }

    // C6 after leaving: closed lists and plans no longer follow the "concern" event.
    @Test
    public void closedScreensIgnoreConcernEvent() {
        SchoolListActivity open = schoolList();
        // A second list is built from the open one's intent, and only that second list is
        // destroyed.
        ActivityController<SchoolListActivity> list = Robolectric.buildActivity(SchoolListActivity.class, open.getIntent()).setup();
        waitUntil("rows", () -> row(list.get(), "10003") != null);
        ActivityController<ScoreSchoolListActivity> tier = Robolectric.buildActivity(ScoreSchoolListActivity.class,
                new Intent().putExtra("schools", "{\"10001\":\"北京大学\",\"10003\":\"清华大学\"}")).setup();
        waitUntil("tier rows", () -> row(tier.get(), "10003") != null);
        ActivityController<SchoolDetailActivity> detail = Robolectric.buildActivity(SchoolDetailActivity.class,
                detail(open, "10003").getIntent()).setup();
        // The MenuItem is taken before destroy, so its icon can still be read afterwards.
        MenuItem star = item(detail.get(), R.id.school_detail_menu_concern);
        list.pause().stop().destroy();
        tier.pause().stop().destroy();
        detail.pause().stop().destroy();
        // The event is posted by hand with the same three-part payload for school 10003.
        RxBus.getDefault().post(new Event<>("concern", new ArrayList<Object>(Arrays.asList(1, "10003", "清华大学"))));
        // Views of destroyed screens can still be read; their stars staying off shows they no
        // longer act on the event.
        assertFalse(starred(row(list.get(), "10003")));
        assertFalse(starred(row(tier.get(), "10003")));
        assertFalse(on(star.getIcon()));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity main(int tab) {
        // setup creates, starts and resumes MainActivity; the tab index picks a bottom navigation
        // tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(tab);
        // Idling runs the fragment work that the tab switch queued, so the tab's views exist on
        // return.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** The all-schools list, opened as the user opens it: search tab, "高校". */
    private static SchoolListActivity schoolList() {
        MainActivity main = main(2);
        // The school entry on the search tab starts the list; opened waits for that start.
        click(main.findViewById(R.id.search_ll_school));
        SchoolListActivity list = opened(main, SchoolListActivity.class);
        waitUntil("rows", () -> row(list, "10001") != null);
        return list;
    }

    private static SchoolDetailActivity detail(SchoolListActivity list, String code) {
        // The row must be on screen; row returns null otherwise and this call then fails.
        click(row(list, code));
        SchoolDetailActivity detail = opened(list, SchoolDetailActivity.class);
        // Returns once the plan cards have at least one child, so callers can read cards by
        // position.
        waitUntil("cards", () -> list(detail).getChildCount() > 0);
        return detail;
    }

    private static <T extends Activity> T opened(Activity from, Class<T> expected) {
        // peek leaves the intent in place for next to consume and check.
        waitUntil(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /**
     * Like opened, for a screen that loads the user's follows when it starts; waits until that
     * load has answered, which shows nothing while none are followed: the screen then holds a new
     * map in the given field instead of the one it was built with.
     */
    private static <T extends Activity> T openedLoaded(Activity from, Class<T> expected, String field) {
        waitUntil(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        // Read before setup, so built is the map the screen held before its load ran.
        Object built = held(controller.get(), field);
        T screen = controller.setup().get();
        // Identity, not equality, is compared, because an empty reply can equal the initial map.
        waitUntil(field + " loaded", () -> held(screen, field) != built);
        return screen;
    }

    /** How many tiers the wish tab holds from its last reply (0 before the first one). */
    private static int tiersHeld(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WishFragment) {
                // The number of keys in the fragment's schools map is the tier count.
                return ((Map<?, ?>) held(f, "schools")).size();
            }
        }
        // No WishFragment attached yet counts as no tiers.
        return 0;
    }

    private static void assertLogin(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent is compared as null, so it fails the assertion instead of throwing.
        assertEquals(UserLoginActivity.class.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    private static void search(SchoolListActivity list, String text) {
        ((EditText) list.findViewById(R.id.school_search_text)).setText(text);
        // The search uses whichever option (name, code, province or feature) was clicked before.
        click(list.findViewById(R.id.school_search_button));
    }

    /** Turns the open picker's wheel to the given row and confirms. */
    private static void pick(Activity a, int index) {
        // The picker's wheel is looked up in the activity's own views, and it may appear only
        // after the tap that opens it.
        waitUntil("picker", () -> a.findViewById(R.id.pickerview_options1) != null);
        ((WheelView) a.findViewById(R.id.pickerview_options1)).setCurrentItem(index);
        click(a.findViewById(R.id.pickerview_submit));
    }

    /** Selects a toolbar menu item as a tap on it does. */
    private static void menu(Activity a, int id) {
        a.onOptionsItemSelected(item(a, id));
        // Idling runs the work the selection posted, such as showing the search panel.
        shadowOf(getMainLooper()).idle();
    }

    private static MenuItem item(Activity a, int id) {
        // Waits for the toolbar menu to hold the item, since it may be inflated after the screen
        // starts.
        waitUntil("menu", () -> ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id) != null);
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The schools the server keeps as followed, read as the followed list shows them. */
    /** A freshly opened followed-schools list comes to show these codes. */
    private static void assertFollowed(String... expected) {
        // Every call builds a new screen with the "concern" type, so it reflects the server's
        // current follows.
        UserConcernSchoolActivity mine = Robolectric.buildActivity(UserConcernSchoolActivity.class,
                new Intent().putExtra("type", "concern")).setup().get();
        // Order counts: the codes must match in the order the rows are shown.
        waitUntil("followed list " + Arrays.toString(expected), () -> codes(mine).equals(Arrays.asList(expected)));
    }

    private static RecyclerView list(Activity a) {
        // Every screen tested here uses this one id for its RecyclerView.
        return a.findViewById(R.id.recycle_list_container);
    }

    private static int count(Activity a) {
        return list(a).getAdapter().getItemCount();
    }

    private static void layout(RecyclerView rv) {
        // Re-measures at the current size so that pending scrolls and adapter changes are laid out
        // without idling the looper.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
    }

    /** The row at an adapter position, scrolled into view. */
    private static View at(Activity a, int position) {
        RecyclerView rv = list(a);
        rv.scrollToPosition(position);
        layout(rv);
        // The holder is null when the position has not been laid out, which makes at return null.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The codes of the rows on screen, top down. */
    private static List<String> codes(Activity a) {
        RecyclerView rv = list(a);
        layout(rv);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each child is expected to have a school_code view; only rows on screen are read.
            codes.add(((TextView) rv.getChildAt(i).findViewById(R.id.school_code)).getText().toString());
        }
        return codes;
    }

    private static View row(Activity a, String code) {
        int i = codes(a).indexOf(code);
        // Child index i matches the index in codes, because codes walks the children in the same
        // order.
        return i < 0 ? null : list(a).getChildAt(i);
    }

    private static boolean starred(View row) {
        return on(((ImageView) row.findViewById(R.id.school_concern)).getDrawable());
    }

    private static boolean on(Drawable star) {
        // Any other drawable, including one not created from a resource, counts as off.
        return shadowOf(star).getCreatedFromResId() == android.R.drawable.btn_star_big_on;
    }
}
