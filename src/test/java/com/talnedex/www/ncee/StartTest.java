/*
 * Robolectric tests cover the app's startup path: the splash countdown and where it leads, the
 * setup screen that stores score and track in the "user" preferences, and the main screen's five
 * bottom tabs. Each test builds its activity directly and calls pass between checks so the
 * countdown and server replies can run. The tab tests also post "selectTab" on RxBus, and they
 * rely on shown to find the single visible tab fragment.
 */
package com.talnedex.www.ncee;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.operation.OperationFragment;
import com.talnedex.www.ncee.query.QueryFragment;
import com.talnedex.www.ncee.search.SearchFragment;
import com.talnedex.www.ncee.user.UserFragment;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.wish.WishFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends JobTestBase {

    /**
     * Builds a fresh SplashActivity with no intent and runs it through setup, so each call gives a
     * new screen with a new countdown.
     */
    private static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    // S1: a first run counts down and opens the setup screen.
    @Test
    public void firstRunCountsDownToSetup() {
        SplashActivity splash = splash();
        // The label reads 剩余4秒 after one pass and 剩余2秒 after three, so the screen must still be
        // open then and finishing after five.
        pass(1);
        assertEquals("剩余4秒", text(splash, R.id.splash_time));
        pass(2);
        assertEquals("剩余2秒", text(splash, R.id.splash_time));
        assertFalse(splash.isFinishing());
        pass(2);
        assertTrue(splash.isFinishing());
        next(splash, SetActivity.class);
    }

    // S1: with a stored score the splash goes straight to the main screen.
    @Test
    public void storedScoreStartsMain() {
        // The score must be stored before the splash is built so it is already there when the
        // countdown ends; any stored score, here 500, leads to Main instead of setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putInt("score", 500).apply();
        SplashActivity splash = splash();
        pass(4);
        next(splash, MainActivity.class);
    }

    // S1: a stored user whose re-login the server refuses is logged out but keeps score and track.
    @Test
    public void refusedReLoginKeepsScoreAndTrack() {
        NceeApplication app = (NceeApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the re-run onCreate below already sees the stored tel,
        // score and track when it tries the re-login.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("tel", "13900000001")
                .putInt("score", 604).putString("type", "普通文史类").commit();
        app.onCreate();
        // The tel becomes null once the refusal is handled, while score and type must stay as
        // stored.
        waitUntil("re-login refused", () -> ShareUser.getUser(app).getTel() == null);
        assertEquals(604, ShareUser.getUser(app).getScore());
        assertEquals("普通文史类", ShareUser.getUser(app).getType());
    }

    // S2: the score from the dialog colours the ring; Save stores score and track and opens Main.
    @Test
    public void setupStoresScoreAndTrack() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set.findViewById(R.id.set_tv_set_score));
        DialogFragment dialog = (DialogFragment) set.getSupportFragmentManager().findFragmentByTag("scoreSet");
        EditText input = dialog.getDialog().findViewById(R.id.score_input);
        // 750 must show the error view; the later 456 is the value that reaches the screen.
        input.setText("750");
        assertEquals(android.view.View.VISIBLE, dialog.getDialog().findViewById(R.id.view_dialog_wrong_info).getVisibility());
        input.setText("456");
        // Lets the dialog's change reach the setup screen before its text and ring are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("456", text(set, R.id.set_tv_score));
        ImageView ring = set.findViewById(R.id.set_ring);
        // A score of 456 must pick the set_yellow ring.
        assertEquals(R.mipmap.set_yellow, shadowOf(ring.getDrawable()).getCreatedFromResId());
        // The sciences button is the choice that must be stored as 普通理工类.
        click(set.findViewById(R.id.set_rb_type_sciences));
        click(set.findViewById(R.id.set_button));
        next(set, MainActivity.class);
        android.content.SharedPreferences user = set.getSharedPreferences("user", Context.MODE_PRIVATE);
        assertEquals(456, user.getInt("score", -1));
        assertEquals("普通理工类", user.getString("type", null));
    }

    // S3: the five tabs show their fragments, kept across switches; "selectTab" switches too.
    @Test
    public void fiveTabsSwitch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationBar bar = main.findViewById(R.id.fragment_navigation);
        Class<?>[] tabs = {WishFragment.class, OperationFragment.class, SearchFragment.class,
                QueryFragment.class, UserFragment.class};
        // Going from the last tab to the first selects every tab once and ends back on tab 0;
        // after each switch exactly one tab fragment may be visible.
        for (int i = tabs.length - 1; i >= 0; i--) {
            bar.selectTab(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(tabs[i], shown(main).getClass());
        }
        // Dialog fragments are left out, so 5 means each tab's fragment was made once and kept
        // across the switches.
        int tabFragments = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            tabFragments += f instanceof DialogFragment ? 0 : 1;
        }
        assertEquals(5, tabFragments);
        // Index 4 on the "selectTab" event must switch to the user tab just as a tap would.
        com.talnedex.www.ncee.util.RxBus.getDefault().post(new com.talnedex.www.ncee.entity.Event("selectTab", 4));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(UserFragment.class, shown(main).getClass());
    }

    // S1: a splash left with back opens nothing when its countdown would have ended.
    @Test
    public void leftSplashOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is left with back and destroyed, then five passes cover the whole countdown;
        // no screen may be started.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        pass(5);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    // S3: a main screen made anew (rotation) shows the first tab alone, and only the new screen
    // follows "selectTab".
    @Test
    public void recreatedMainShowsOneTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        BottomNavigationBar oldBar = old.findViewById(R.id.fragment_navigation);
        // The old screen is left on tab 2 so that the recreated one showing tab 0 proves it did
        // not restore that selection.
        oldBar.selectTab(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MainActivity main = controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(WishFragment.class, shown(main).getClass());
        com.talnedex.www.ncee.util.RxBus.getDefault().post(new com.talnedex.www.ncee.entity.Event("selectTab", 3));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(QueryFragment.class, shown(main).getClass());
        // The old bar still on 2 shows that the destroyed screen no longer follows "selectTab".
        assertEquals(2, oldBar.getCurrentSelectedPosition());
    }

    /**
     * Returns the one visible non-dialog fragment and fails if a second is visible; it returns
     * null when none is.
     */
    private static Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && !(f instanceof DialogFragment)) {
                assertEquals(null, visible);
                visible = f;
            }
        }
        return visible;
    }
}
