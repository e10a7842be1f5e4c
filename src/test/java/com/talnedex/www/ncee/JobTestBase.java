package com.talnedex.www.ncee;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.util.ShareUser;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import ncee.server.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs once per test JVM with fresh state per test
 * class, and the app is driven as a user drives it, idling the paused main looper while the io
 * work that the screens start finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.shared();
        server.reset();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the given time (and a little more) pass on the main looper's clock. */
    protected static void pass(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 100));
    }

    /** Starts the screen that the given activity opened last, with the intent it sent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Logs in through the app's own login screen as a user that the test put in the server's
     * store (password "123456"), raised to the given VIP level; returns the screen, finished.
     */
    protected static UserLoginActivity login(String tel, int vipLevel) {
        server.addUser(tel, "123456");
        server.setVipLevel(tel, vipLevel);
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_login_tel)).setText(tel);
        ((EditText) login.findViewById(R.id.user_login_password)).setText("123456");
        click(login.findViewById(R.id.user_login_ok));
        waitUntil("login", () -> tel.equals(ShareUser.getUser(login.getApplicationContext()).getTel()));
        return login;
    }

    /**
     * Sends requests with send and leaves the screen with leave while the server holds them, then
     * lets them fail; returns what reached RxJava's error handler, which on a device stops the app.
     */
    protected static List<Throwable> failAfterLeaving(Runnable send, Runnable leave) throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        server.startOutage();
        try {
            send.run();
            server.awaitHeldRequest();
            leave.run();
        } finally {
            server.endOutage();
        }
        try {
            Thread.sleep(1000);
            shadowOf(getMainLooper()).idle();
            return crashes;
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /** A field the app keeps on a screen or adapter, read as the screen holds it. */
    protected static Object held(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** A toast with this text was shown (toasts of other screens' replies may come after it). */
    protected static void assertToast(String text) {
        assertTrue("no toast " + text, ShadowToast.showedToast(text));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
