/*
 * Robolectric tests that walk the major catalogue, a major's detail, the followed-majors list and
 * the choice of a target major through the real screens against the shared StubServer. Each test
 * logs in through the base class when it needs a user, opens screens by clicking and consumes each
 * started intent with next(), and waits with waitUntil while the screens' server replies arrive on
 * the idled main looper. The helpers at the end force a fixed layout on each RecyclerView so that
 * its children exist. They find tree rows by the text of their major_code, open nodes level by
 * level, and read star icons by their drawable resource id.
 */
package com.talnedex.www.ncee;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.activity.MajorListActivity;
import com.talnedex.www.ncee.activity.ScoreSchoolListActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.search.MajorDetailActivity;
import com.talnedex.www.ncee.user.UserConcernMajorActivity;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MajorJobsTest extends JobTestBase {

    // M1: the search tab opens the catalogue: one tab a category, the tree opened level by level
    // from the server, and a star that follows a major for the logged-in user.
    @Test
    public void catalogueTabsTreeAndStars() {
        // VIP level 0 is enough here, because following a major only needs a login (see
        // loginAndVipGates).
        login("13900000401", 0);
        // Tab 2 holds the search_ll_major entry; main() also drops the message list that the badge
        // may open, so next() sees the catalogue.
        MainActivity main = main(2);
        click(main.findViewById(R.id.search_ll_major));
        MajorListActivity list = next(main, MajorListActivity.class);
        assertEquals("专业目录", text(list, R.id.toolbar_middle));
        RecyclerView page = page(list);
        TabLayout tabs = list.findViewById(R.id.major_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("本科", tabs.getTabAt(0).getText().toString());
        assertEquals("专科", tabs.getTabAt(1).getText().toString());
        // Worked numbers for the steps below: 7 top-level rows; opening 08 adds 3 rows and opening
        // 0809 adds 3 more (13); closing 0809 removes its 3 children again (10).
        assertEquals(7, rowCount(page));

        // Children come from the server, so expand() waits until the child row is laid out before
        // the next level is opened.
        expand(page, "08", "0809");
        expand(page, "0809", "080901");
        // A third-level row is indented by its left padding, here 100 px.
        assertEquals(100, row(page, "080901").getPaddingLeft());
        assertEquals(13, rowCount(page));
        // Clicking the image of an open node closes it, so 080901 is gone and the count drops from
        // 13 to 10.
        click(row(page, "0809").findViewById(R.id.major_image));
        assertNull(row(page, "080901"));
        assertEquals(10, rowCount(page));

        expand(page, "0809", "080901");
        // star() succeeds only once the row's icon has been recreated from btn_star_big_on, which
        // happens after the follow request is answered.
        star(page, "080901", android.R.drawable.btn_star_big_on);

        // A catalogue opened afresh shows the follow from the server.
        MajorListActivity again = Robolectric.buildActivity(MajorListActivity.class, list.getIntent()).setup().get();
        // The rebuilt screen reuses the first catalogue's intent, so it opens in the same mode
        // with the same title.
        RecyclerView againPage = page(again);
        expand(againPage, "08", "0809");
        expand(againPage, "0809", "080901");
        // The fresh tree starts without follow state; the on star appears only after that state
        // has loaded, hence the wait rather than an assert.
        waitUntil("star from user/getConcernMajor", () -> starRes(againPage, "080901") == android.R.drawable.btn_star_big_on);
    }

    // M2: a major's detail, the schools offering it (-> recommended list) and its follow star.
    @Test
    public void majorDetailSchoolsAndFollow() {
        login("13900000402", 0);
        MajorListActivity list = catalogue();
        RecyclerView page = page(list);
        expand(page, "08", "0809");
        expand(page, "0809", "080901");
        // major_detail opens the detail screen directly, so next() needs no wait here.
        click(row(page, "080901").findViewById(R.id.major_detail));
        MajorDetailActivity detail = next(list, MajorDetailActivity.class);
        assertEquals("计算机科学与技术", text(detail, R.id.major_detail_title));
        // The detail card only has children once it is measured and laid out, which layout()
        // forces.
        RecyclerView card = layout(detail.findViewById(R.id.recycle_list_container));
        assertEquals("080901", ((TextView) card.getChildAt(0).findViewById(R.id.major_detail_number)).getText().toString());
        assertEquals("4", ((TextView) card.getChildAt(0).findViewById(R.id.major_detail_length)).getText().toString());

        click(detail.findViewById(R.id.major_detail_school));
        // The school list opens only after a server reply, so the started intent is awaited before
        // next() consumes it.
        waitUntil("school list", () -> shadowOf(detail).peekNextStartedActivity() != null);
        ScoreSchoolListActivity schools = next(detail, ScoreSchoolListActivity.class);
        assertEquals("开设计算机科学与技术专业的学校", text(schools, R.id.toolbar_middle));
        RecyclerView schoolRows = schools.findViewById(R.id.recycle_list_container);
        assertEquals(9, rowCount(schoolRows));
        assertEquals("北京大学", ((TextView) schoolRows.getChildAt(0).findViewById(R.id.school_name)).getText().toString());
        // The school list gets the major's code as its "major" extra, not its name.
        assertEquals("080901", schools.getIntent().getStringExtra("major"));

        // Before any follow the detail's menu icon was created from btn_star_big_off; menu() first
        // waits for the menu to be inflated.
        assertEquals(android.R.drawable.btn_star_big_off, shadowOf(menu(detail).getIcon()).getCreatedFromResId());
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.school_detail_menu_concern, 0);
        // performIdentifierAction sends the follow request; the icon switches to the on star only
        // once the reply has come.
        waitUntil("followed", () -> shadowOf(menu(detail).getIcon()).getCreatedFromResId() == android.R.drawable.btn_star_big_on);
        // The followed-majors list now holds it.
        UserConcernMajorActivity followed = Robolectric.buildActivity(UserConcernMajorActivity.class).setup().get();
        // A followed-majors screen built afresh loads from the server, so its one row appears only
        // after that load.
        waitUntil("followed list", () -> rowCount(followed.findViewById(R.id.recycle_list_container)) == 1);
    }

    // M3: "我的" -> 专业 (VIP 1) -> the catalogue in pick mode -> user/updateMajor; the choice shows
    // on "我的" and on the Wish tab.
    @Test
    public void targetMajorFromMyself() throws InterruptedException {
        // Picking a target major from the 我的 tab needs VIP level 1; loginAndVipGates covers level
        // 0.
        login("13900000403", 1);
        MainActivity main = main(4);
        assertEquals("不限专业", text(main, R.id.user_list_major));
        click(main.findViewById(R.id.user_list_major));
        MajorListActivity list = next(main, MajorListActivity.class);
        // Pick mode shows this title instead of 专业目录, and its rows use R.mipmap.major_concern
        // rather than the system star.
        assertEquals("选择专业", text(list, R.id.toolbar_middle));
        RecyclerView page = page(list);
        expand(page, "08", "0809");
        expand(page, "0809", "080901");
        assertEquals(R.mipmap.major_concern, starRes(page, "080901"));
        // An update that fails says so and keeps the stored corrected score.
        int correct = ShareUser.getUser(main).getCorrect();
        // The outage makes the server hold the update; awaitHeldRequest makes sure it has arrived
        // before endOutage lets it fail.
        server.startOutage();
        click(row(page, "080901").findViewById(R.id.major_concern));
        server.awaitHeldRequest();
        server.endOutage();
        waitUntil("failed update", () -> ShadowToast.showedToast(main.getString(R.string.net_error)));
        // The corrected score read before the failed update must be unchanged afterwards.
        assertEquals(correct, ShareUser.getUser(main).getCorrect());
        // The second click runs with the server back up, so the update succeeds and is stored.
        click(row(page, "080901").findViewById(R.id.major_concern));
        waitUntil("major stored", () -> "080901".equals(ShareUser.getUser(main).getMajorCode()));
        // After a successful pick the catalogue finishes itself.
        waitUntil("catalogue closed", list::isFinishing);
        assertEquals("计算机科学与技术", ShareUser.getUser(main).getMajorName());
        // A stored pick leaves a corrected score of at least 0, whereas a refused pick leaves -1
        // (see loginAndVipGates).
        assertTrue(ShareUser.getUser(main).getCorrect() >= 0);
        assertEquals("计算机科学与技术", text(main, R.id.user_list_major));
        assertEquals("清除专业设置", text(main, R.id.user_list_major_prefix));
        // Tab 0 shows the same stored major, so the choice reaches the Wish tab as well.
        select(main, 0);
        assertEquals("计算机科学与技术", text(main, R.id.wish_tv_major));
    }

    // M4: "我的" -> 关注的专业: add through the catalogue, open the detail, remove.
    @Test
    public void followedMajorsAddOpenRemove() throws InterruptedException {
        login("13900000404", 0);
        MainActivity main = main(4);
        click(main.findViewById(R.id.user_list_ll_concern_major));
        UserConcernMajorActivity followed = next(main, UserConcernMajorActivity.class);
        RecyclerView rows = followed.findViewById(R.id.recycle_list_container);
        assertEquals("关注的专业", text(followed, R.id.toolbar_middle));
        // A new user starts with no followed majors.
        assertEquals(0, rowCount(rows));

        // toolbar_end opens the catalogue from the followed list.
        click(followed.findViewById(R.id.toolbar_end));
        MajorListActivity list = next(followed, MajorListActivity.class);
        RecyclerView page = page(list);
        expand(page, "08", "0809");
        expand(page, "0809", "080901");
        star(page, "080901", android.R.drawable.btn_star_big_on);
        // Adding a follow in the catalogue makes the open followed list reload itself.
        waitUntil("list reloaded", () -> rowCount(rows) == 1);
        TextView name = layout(rows).getChildAt(0).findViewById(R.id.major_name);
        // The row's name view holds the major's name followed directly by its code.
        assertEquals("计算机科学与技术080901", name.getText().toString());

        click(name);
        waitUntil("detail", () -> shadowOf(followed).peekNextStartedActivity() != null);
        MajorDetailActivity detail = next(followed, MajorDetailActivity.class);
        assertEquals("计算机科学与技术", text(detail, R.id.major_detail_title));
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(menu(detail).getIcon()).getCreatedFromResId());

        // The row's own concern button unfollows the major and takes the row out after the reply.
        click(layout(rows).getChildAt(0).findViewById(R.id.major_concern));
        waitUntil("removed", () -> rowCount(rows) == 0);

        // A closed list no longer reloads when a major is added.
        star(page, "080902", android.R.drawable.btn_star_big_on);
        // This second list loads 1 row (080902) before it is destroyed, so the following star must
        // not reload it.
        ActivityController<UserConcernMajorActivity> closed = Robolectric.buildActivity(UserConcernMajorActivity.class).setup();
        RecyclerView closedRows = closed.get().findViewById(R.id.recycle_list_container);
        waitUntil("closed list loaded", () -> rowCount(closedRows) == 1);
        closed.pause().stop().destroy();
        star(page, "080903", android.R.drawable.btn_star_big_on);
        // Only the still-open list reloads, now holding 080902 and 080903.
        waitUntil("list reloaded", () -> rowCount(rows) == 2);
        assertEquals(1, rowCount(closedRows));

        // Two rows removed in quick succession: each reply removes its own row.
        layout(rows).getChildAt(0).findViewById(R.id.major_concern).performClick();
        // performClick is used rather than click(), so the looper is not idled in between and
        // child 1 is still the second row when it is clicked.
        Thread.sleep(500); // its reply comes first
        rows.getChildAt(1).findViewById(R.id.major_concern).performClick();
        waitUntil("both removed", () -> rowCount(rows) == 0);

        // The server refuses the list of a session it lost: login opens and no row shows.
        server.reset();
        // reset() clears the server's state, so the session of the logged-in user is no longer
        // known and the list request is refused.
        UserConcernMajorActivity refused = Robolectric.buildActivity(UserConcernMajorActivity.class).setup().get();
        waitUntil("refused", () -> shadowOf(refused).peekNextStartedActivity() != null);
        next(refused, UserLoginActivity.class);
        // The refused list must not show any rows.
        assertEquals(0, rowCount(refused.findViewById(R.id.recycle_list_container)));
    }

    // Gates: following needs a login (star and detail menu open the login screen); choosing the
    // target major needs a login and VIP 1 on "我的", and the server refuses a user whose level it
    // no longer grants (error 2 -> VIP page, nothing stored).
    @Test
    public void loginAndVipGates() {
        // No login is done before this point, so every gated action below must open the login
        // screen.
        MajorListActivity list = catalogue();
        RecyclerView page = page(list);
        click(row(page, "02").findViewById(R.id.major_concern));
        next(list, UserLoginActivity.class);
        click(row(page, "02").findViewById(R.id.major_detail));
        MajorDetailActivity detail = next(list, MajorDetailActivity.class);
        // The menu is inflated only after the screen has loaded, so menu() waits for it before the
        // item is triggered.
        menu(detail);
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.school_detail_menu_concern, 0);
        next(detail, UserLoginActivity.class);

        MainActivity guest = main(4);
        click(guest.findViewById(R.id.user_list_major));
        next(guest, UserLoginActivity.class);

        login("13900000405", 0);
        MainActivity plain = main(4);
        // A user at level 0 sees this label, and the click opens the VIP introduction with content
        // "vip" instead of the catalogue.
        assertEquals("不限(VIP用户可选)", text(plain, R.id.user_list_major));
        click(plain.findViewById(R.id.user_list_major));
        assertEquals("vip", next(plain, VipIntroduceActivity.class).getIntent().getStringExtra("content"));

        login("13900000406", 1);
        MainActivity vip = main(4);
        click(vip.findViewById(R.id.user_list_major));
        MajorListActivity pick = next(vip, MajorListActivity.class);
        RecyclerView pickPage = page(pick);
        // The level is lowered on the server only, after the pick screen opened, so the app still
        // lets the pick through and the server refuses it.
        server.setVipLevel("13900000406", 0);
        click(row(pickPage, "02").findViewById(R.id.major_concern));
        waitUntil("VIP page", () -> shadowOf(pick).peekNextStartedActivity() != null);
        assertEquals("vip", next(pick, VipIntroduceActivity.class).getIntent().getStringExtra("content"));
        assertNull(ShareUser.getUser(vip).getMajorCode());
        // Nothing was stored: the major code is null and the corrected score keeps -1.
        assertEquals(-1, ShareUser.getUser(vip).getCorrect());
    }

    // M3 after leaving: a catalogue that was closed is not closed again by a later "majorDone",
    // and a category that fails to open after it was closed stops nothing.
    @Test
    public void closedCatalogueIgnoresMajorDoneAndFailures() throws InterruptedException {
        ActivityController<MajorListActivity> closed = Robolectric.buildActivity(MajorListActivity.class,
                catalogue().getIntent()).setup();
        // page() waits until the categories have loaded, so the screen's subscriptions exist
        // before it is destroyed.
        page(closed.get());
        closed.pause().stop().destroy();
        // The majorDone event is posted after destroy and must not finish the destroyed screen.
        RxBus.getDefault().post(new Event<>("majorDone", 1));
        assertFalse(closed.get().isFinishing());

        ActivityController<MajorListActivity> failed = Robolectric.buildActivity(MajorListActivity.class,
                catalogue().getIntent()).setup();
        RecyclerView rows = page(failed.get());
        // Opening category 08 is held by the outage while the screen is destroyed; "[]" means no
        // error reached RxJava's handler.
        assertEquals("[]", failAfterLeaving(() -> click(row(rows, "08").findViewById(R.id.major_image)),
                () -> failed.pause().stop().destroy()).toString());
    }

    // ---- helpers

    private static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // select() idles the looper and clears any screen the message badge opened.
        select(main, tab);
        return main;
    }

    private static void select(MainActivity main, int tab) {
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(tab);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once getMsg has answered, the tab's message badge opens the message list on top.
        shadowOf(main).clearNextStartedActivities();
    }

    private static MajorListActivity catalogue() {
        // The "concern" type opens the catalogue for following majors, unlike the pick mode
        // reached from 我的.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MajorListActivity.class)
                .putExtra("title", "专业目录").putExtra("type", "concern");
        return Robolectric.buildActivity(MajorListActivity.class, intent).setup().get();
    }

    /** The first tab's list, once the categories have come. */
    private static RecyclerView page(MajorListActivity list) {
        // The first tab's fragment carries the tag FragmentPagerAdapter gives position 0, which
        // exists only after the tabs and the fragment view are in place.
        waitUntil("categories", () -> ((TabLayout) list.findViewById(R.id.major_tabs)).getTabCount() > 0);
        waitUntil("first page", () -> list.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.major_viewpager + ":0") != null
                && list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.major_viewpager + ":0").getView() != null);
        return list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.major_viewpager + ":0")
                .getView().findViewById(R.id.recycle_list_container);
    }

    private static RecyclerView layout(RecyclerView rv) {
        // A RecyclerView lays out no children until it is measured; a fixed 480 by 4000 px box
        // lays out every row that fits in that height.
        rv.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    private static int rowCount(RecyclerView rv) {
        // This counts the laid-out children, not the adapter's items, so rows below 4000 px would
        // not be counted.
        return layout(rv).getChildCount();
    }

    private static View row(RecyclerView rv, String code) {
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (code.equals(((TextView) rv.getChildAt(i).findViewById(R.id.major_code)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        // null is returned when no laid-out row has this code, for example after its parent was
        // closed.
        return null;
    }

    private static void expand(RecyclerView rv, String code, String child) {
        click(row(rv, code).findViewById(R.id.major_image));
        waitUntil(code + " opened", () -> row(rv, child) != null);
    }

    private static int starRes(RecyclerView rv, String code) {
        View row = row(rv, code);
        // 0 is returned when the row is absent, so the waitUntil conditions that use it stay false
        // instead of throwing.
        return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.major_concern)).getDrawable()).getCreatedFromResId();
    }

    private static void star(RecyclerView rv, String code, int expected) {
        click(row(rv, code).findViewById(R.id.major_concern));
        waitUntil("star " + code, () -> starRes(rv, code) == expected);
    }

    private static MenuItem menu(Activity activity) {
        waitUntil("menu", () -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size() > 0);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.school_detail_menu_concern);
    }
}
