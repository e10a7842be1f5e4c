/*
 * Robolectric tests of the account screens reached from the fifth bottom tab: login, registration,
 * password reset and change, logout, profile and exam settings, invite, suggestions and the input
 * checks on each. Each test builds real activities, types into EditTexts and clicks, then checks
 * the user kept by ShareUser and the texts on screen. The inherited server holds accounts and
 * records the SMS codes it sends, so tests read a code back with lastSimCode to finish an SMS
 * step. The helpers idle the main looper after input, and an activity result is handed from child
 * to caller by hand because both are built separately.
 */
package com.talnedex.www.ncee;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talnedex.www.ncee.activity.SetItemActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.user.UserChangePasswordActivity;
import com.talnedex.www.ncee.user.UserContentActivity;
import com.talnedex.www.ncee.user.UserDetailActivity;
import com.talnedex.www.ncee.user.UserFragment;
import com.talnedex.www.ncee.user.UserForgetPasswordActivity;
import com.talnedex.www.ncee.user.UserInviteActivity;
import com.talnedex.www.ncee.user.UserLoginActivity;
import com.talnedex.www.ncee.user.UserRegisterActivity;
import com.talnedex.www.ncee.user.UserSuggestionActivity;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.util.pickerview.WheelView;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends JobTestBase {

    // U1: "登陆" on the 我的 tab opens login; tel and password store the user and fetch the portrait.
    @Test
    public void loginFromMyTab() {
        String tel = "13900000001";
        // Seeds an account the login can match.
        server.addUser(tel, "123456");
        MainActivity main = myTab();
        // A guest sees the login prompt in the toolbar title.
        assertEquals("登陆", text(main, R.id.user_toolbar_layout_title));
        click(main.findViewById(R.id.user_toolbar_layout_title));
        UserLoginActivity login = next(main, UserLoginActivity.class);
        signIn(login, tel, "123456");
        waitUntil("login", login::isFinishing);
        assertEquals(tel, stored().getTel());
        // The expected default name joins 用户 with the last four digits of the tel, as in the other
        // tests.
        assertEquals("用户0001", text(main, R.id.user_toolbar_layout_title));
        // The portrait is expected under files/down, named u plus the tel with a .jpg suffix.
        File portrait = new File(main.getFilesDir(), "down/u" + tel + ".jpg");
        waitUntil("portrait", portrait::exists);
    }

    // U2: register from the login screen with an SMS code; the new user is stored, both screens close.
    @Test
    public void registerWithSmsCode() {
        String tel = "13900000002";
        // Starts at the login screen directly rather than through the main tab, so the main
        // activity plays no part here.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        click(login.findViewById(R.id.user_login_register));
        UserRegisterActivity register = next(login, UserRegisterActivity.class);
        type(register, R.id.user_register_tel, tel);
        type(register, R.id.user_register_password, "abcdef");
        sendCode(register, R.id.user_register_get_identify_code);
        // The code typed is the one the server recorded for this tel.
        type(register, R.id.user_register_identify_code, server.lastSimCode(tel));
        // The OK button is expected to turn enabled only after the code has been checked, so the
        // click waits for that.
        waitUntil("code checked", () -> register.findViewById(R.id.user_register_ok).isEnabled());
        click(register.findViewById(R.id.user_register_ok));
        waitUntil("registered", register::isFinishing);
        assertEquals(tel, stored().getTel());
        // Registration also closes the login screen that opened it.
        assertTrue(login.isFinishing());
    }

    // U3: reset a forgotten password with an SMS code; the new password logs in.
    @Test
    public void resetForgottenPassword() {
        String tel = "13900000003";
        server.addUser(tel, "123456");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        click(login.findViewById(R.id.user_login_forget));
        UserForgetPasswordActivity forget = next(login, UserForgetPasswordActivity.class);
        type(forget, R.id.user_forget_tel, tel);
        type(forget, R.id.user_forget_password, "654321");
        sendCode(forget, R.id.user_forget_get_identify_code);
        type(forget, R.id.user_forget_identify_code, server.lastSimCode(tel));
        waitUntil("code checked", () -> forget.findViewById(R.id.user_forget_ok).isEnabled());
        click(forget.findViewById(R.id.user_forget_ok));
        waitUntil("reset", forget::isFinishing);
        assertToast("重置成功!");
        // The login activity is still open and is reused for the new password.
        signIn(login, tel, "654321");
        waitUntil("login with new password", () -> tel.equals(stored().getTel()));
    }

    // U4: change the password from the profile; the profile then logs out; the new password works.
    @Test
    public void changePasswordLogsOut() {
        String tel = "13900000004";
        // The second argument is the VIP value the test comments call VIP 0; U8 uses 1.
        login(tel, 0);
        MainActivity main = myTab();
        UserDetailActivity detail = openProfile(main);
        click(detail.findViewById(R.id.user_detail_change));
        UserChangePasswordActivity change = next(detail, UserChangePasswordActivity.class);
        type(change, R.id.user_change_old_password, "123456");
        type(change, R.id.user_change_new_password, "abcdef");
        sendCode(change, R.id.user_change_get_identify_code);
        type(change, R.id.user_change_identify_code, server.lastSimCode(tel));
        waitUntil("code checked", () -> change.findViewById(R.id.user_change_ok).isEnabled());
        click(change.findViewById(R.id.user_change_ok));
        waitUntil("changed", change::isFinishing);
        assertToast("修改成功!");
        // Passes the change screen's result back to the profile, whose handling of it logs out.
        returnResult(detail, change);
        waitUntil("logged out", detail::isFinishing);
        assertNull(stored().getTel());
        assertEquals("登陆", text(main, R.id.user_toolbar_layout_title));
        // A fresh login screen, since the earlier ones are gone.
        signIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), tel, "abcdef");
        waitUntil("login with new password", () -> tel.equals(stored().getTel()));
    }

    // U5: logout on the profile clears the stored user and the 我的 tab.
    @Test
    public void logout() {
        login("13900000005", 0);
        MainActivity main = myTab();
        UserDetailActivity detail = openProfile(main);
        click(detail.findViewById(R.id.user_detail_logout));
        waitUntil("logged out", detail::isFinishing);
        assertNull(stored().getTel());
        assertEquals("登陆", text(main, R.id.user_toolbar_layout_title));
        // The invite row falls back to its guest text.
        assertEquals("注册后获得", text(main, R.id.user_list_invite));
    }

    // U6: the 我的 tab shows the stored user; the portrait opens the profile.
    @Test
    public void myTabShowsStoredUser() {
        String tel = "13900000006";
        login(tel, 0);
        MainActivity main = myTab();
        User user = stored();
        assertEquals("用户0006", text(main, R.id.user_toolbar_layout_title));
        assertEquals(user.getInvite(), text(main, R.id.user_list_invite));
        assertEquals("普通文史类", text(main, R.id.user_list_type));
        assertEquals("不限批次", text(main, R.id.user_list_batch));
        assertEquals("填写国家统一的长编码", text(main, R.id.user_list_code));
        assertEquals("默认(VIP用户可选)", text(main, R.id.user_list_plan));
        click(main.findViewById(R.id.user_toolbar_layout_portrait));
        UserDetailActivity detail = next(main, UserDetailActivity.class);
        assertEquals(tel, text(detail, R.id.user_detail_tel));

        // A 我的 tab taken down no longer follows the edits.
        TextView title = main.findViewById(R.id.user_toolbar_layout_title);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserFragment) {
                main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            }
        }
        // An edit of the name posted on the bus must no longer reach the removed tab's title.
        RxBus.getDefault().post(new Event("name", "张三"));
        assertEquals("用户0006", title.getText().toString());
    }

    // U7: name, school, sex, grade and city are saved on the server and in the stored user.
    @Test
    public void editPersonalData() {
        String tel = "13900000007";
        login(tel, 0);
        MainActivity main = myTab();
        UserDetailActivity detail = openProfile(main);
        // The typed name has an inner space, which the stored name lacks.
        setItem(detail, R.id.user_detail_ll_name, "张 三");
        waitUntil("name", () -> "张三".equals(stored().getName()));
        assertEquals("张三", text(main, R.id.user_toolbar_layout_title));
        setItem(detail, R.id.user_detail_ll_school, "第一中学");
        waitUntil("school", () -> "第一中学".equals(stored().getSchool()));
        // Picker indices 1, 0 and 2 are expected to give the sex, grade and city checked below.
        pick(detail, R.id.user_detail_ll_sex, 1);
        waitUntil("sex", () -> "男".equals(stored().getSex()));
        pick(detail, R.id.user_detail_ll_grade, 0);
        waitUntil("grade", () -> stored().getGrade() == 1);
        pick(detail, R.id.user_detail_ll_city, 2);
        waitUntil("city", () -> "洛阳".equals(stored().getCity()));
        // Clearing the local user and logging in again proves the values come back from the
        // server.
        ShareUser.setUser(RuntimeEnvironment.getApplication(), null);
        signIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), tel, "123456");
        waitUntil("login", () -> tel.equals(stored().getTel()));
        User user = stored();
        // Joined into one string so a single assertion shows every field at once.
        assertEquals("张三|第一中学|男|1|洛阳", user.getName() + "|" + user.getSchool() + "|" + user.getSex()
                + "|" + user.getGrade() + "|" + user.getCity());
    }

    // U8: score, type, batch, plan year and refer year (VIP 1) on the 我的 tab, each with the corrected score.
    @Test
    public void examSettings() {
        login("13900000008", 1);
        MainActivity main = myTab();
        click(main.findViewById(R.id.user_list_ll_score));
        // The score dialog is found by its fragment tag.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("scoreSet");
        ((EditText) dialog.getDialog().findViewById(R.id.score_input)).setText("560");
        // Waits for a nonzero corrected score too, since it is filled after the score is saved.
        waitUntil("score", () -> stored().getScore() == 560 && !"0".equals(text(main, R.id.user_list_correct_score)));
        assertEquals(String.valueOf(stored().getCorrect()), text(main, R.id.user_list_correct_score));
        pick(main, R.id.user_list_ll_type, 1);
        waitUntil("type", () -> "普通理工类".equals(stored().getType()) && stored().getCorrect() > 0);
        // Batch, plan and refer lists load from the server, so the pick repeats until the row text
        // changes.
        pickUntilChanged(main, R.id.user_list_ll_batch, R.id.user_list_batch, 1);
        waitUntil("batch", () -> text(main, R.id.user_list_batch).equals(stored().getBatch()) && stored().getCorrect() > 0);
        pickUntilChanged(main, R.id.user_list_ll_plan, R.id.user_list_plan, 0);
        waitUntil("plan", () -> stored().getPlanYear() == 2026);
        pickUntilChanged(main, R.id.user_list_ll_refer, R.id.user_list_refer, 1);
        waitUntil("refer", () -> stored().getReferYear() == 2025);
        assertEquals("2026 2025", text(main, R.id.user_list_plan) + " " + text(main, R.id.user_list_refer));
    }

    // U8: the exam number through SetItemActivity (user/updateCode) and the 分数修正 explanation.
    @Test
    public void examNumberAndCorrectExplanation() {
        String tel = "13900000009";
        login(tel, 0);
        MainActivity main = myTab();
        setItem(main, R.id.user_list_ll_code, "4101 2345 6789 01");
        // Spaces are dropped: 17 typed characters give the 14 digits stored.
        waitUntil("code stored", () -> "41012345678901".equals(stored().getCode()));
        ShareUser.setUser(RuntimeEnvironment.getApplication(), null);
        signIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), tel, "123456");
        // After a fresh login the code must come from the server, not the cleared local copy.
        waitUntil("code from server", () -> "41012345678901".equals(stored().getCode()));
        click(main.findViewById(R.id.user_list_ll_correct));
        UserContentActivity content = next(main, UserContentActivity.class);
        assertEquals("分数修正", text(content, R.id.toolbar_middle));
        // The explanation text is filled after the screen opens.
        waitUntil("explanation", () -> text(content, R.id.user_about_content).startsWith("分数修正"));
    }

    // U9: the invite row shows the invite code and the picture.
    @Test
    public void invite() {
        login("13900000010", 0);
        MainActivity main = myTab();
        click(main.findViewById(R.id.user_list_ll_invite));
        UserInviteActivity invite = next(main, UserInviteActivity.class);
        assertEquals(stored().getInvite(), text(invite, R.id.user_invite_code));
        ImageView picture = invite.findViewById(R.id.user_invite_img);
        // The invite picture arrives after the screen is shown.
        waitUntil("picture", () -> picture.getDrawable() != null);
    }

    // U10: a suggestion is sent and the screen thanks and closes.
    @Test
    public void suggestion() {
        login("13900000011", 0);
        MainActivity main = myTab();
        click(main.findViewById(R.id.user_list_ll_suggestion));
        UserSuggestionActivity suggestion = next(main, UserSuggestionActivity.class);
        // The user label joins the name and the tel in brackets.
        assertEquals("用户0011(13900000011)", text(suggestion, R.id.user_suggestion_user));
        // The content is padded with spaces; only the send and close are checked.
        type(suggestion, R.id.user_suggestion_content, "  希望增加更多学校  ");
        click(suggestion.findViewById(R.id.user_suggestion_submit));
        waitUntil("sent", suggestion::isFinishing);
        assertToast("提交成功，感谢您提供的建议！");
    }

    // Login rules: a malformed tel, a short password, a wrong password and an unknown tel.
    @Test
    public void loginRules() {
        server.addUser("13900000012", "123456");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // A tel starting with 2 draws the tel error as soon as it is typed.
        type(login, R.id.user_login_tel, "23900000012");
        assertToast(login.getString(R.string.tel_error));
        type(login, R.id.user_login_password, "123456");
        // With a bad tel the OK button stays disabled even with a valid password.
        assertFalse(login.findViewById(R.id.user_login_ok).isEnabled());
        type(login, R.id.user_login_tel, "13900000012");
        // A five-character password also keeps OK disabled.
        type(login, R.id.user_login_password, "12345");
        assertFalse(login.findViewById(R.id.user_login_ok).isEnabled());
        // A wrong password and an unknown tel get the same refusal and leave the screen open.
        for (String[] wrong : new String[][]{{"13900000012", "654321"}, {"13900000099", "123456"}}) {
            // Clears toasts from the earlier pass so the refusal check sees only this attempt.
            ShadowToast.reset();
            signIn(login, wrong[0], wrong[1]);
            waitUntil("refusal", () -> ShadowToast.showedToast("手机号或密码错误"));
            assertNull(stored().getTel());
            assertFalse(login.isFinishing());
        }
    }

    // Register refuses an existing tel (and sends it no code); reset refuses an unknown tel.
    @Test
    public void registerAndResetCheckTheTel() {
        server.addUser("13900000013", "123456");
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(register, R.id.user_register_tel, "13900000013");
        // Typing a tel that is already registered triggers a check that reports it.
        waitUntil("exists", () -> ShadowToast.showedToast("用户已经存在"));
        click(register.findViewById(R.id.user_register_get_identify_code));
        assertToast(register.getString(R.string.tel_error));
        // No code is recorded for the refused tel.
        assertNull(server.lastSimCode("13900000013"));
        UserForgetPasswordActivity forget = Robolectric.buildActivity(UserForgetPasswordActivity.class).setup().get();
        type(forget, R.id.user_forget_tel, "13900000098");
        waitUntil("unknown", () -> ShadowToast.showedToast("用户不存在"));
        click(forget.findViewById(R.id.user_forget_get_identify_code));
        assertNull(server.lastSimCode("13900000098"));
    }

    // Gates on 我的: a guest goes to login, the toolbar invite says 未登陆; VIP 0 years open the VIP page.
    @Test
    public void myTabGates() {
        MainActivity guest = myTab();
        // For a guest each of these rows leads to login.
        for (int row : new int[]{R.id.user_list_ll_plan, R.id.user_list_ll_code, R.id.user_list_ll_suggestion}) {
            click(guest.findViewById(row));
            next(guest, UserLoginActivity.class);
        }
        // The toolbar invite button opens the invite screen even for a guest.
        click(guest.findViewById(R.id.user_toolbar_layout_tg));
        assertEquals("未登陆", text(next(guest, UserInviteActivity.class), R.id.user_invite_code));
        login("13900000014", 0);
        MainActivity main = myTab();
        // At VIP 0 the plan and refer rows open the VIP page instead of a picker.
        for (int row : new int[]{R.id.user_list_ll_plan, R.id.user_list_ll_refer}) {
            click(main.findViewById(row));
            VipIntroduceActivity vip = next(main, VipIntroduceActivity.class);
            assertEquals("VIP用户", vip.getIntent().getStringExtra("title"));
        }
        // The plan year stays at -1 because no pick took place.
        assertEquals(-1, stored().getPlanYear());
    }

    // Harmless mistakes: a 13-digit exam number, an empty suggestion, a wrong old password.
    @Test
    public void profileMistakes() {
        String tel = "13900000015";
        login(tel, 0);
        MainActivity main = myTab();
        // Thirteen digits, one short of the 14 accepted in the other test.
        setItem(main, R.id.user_list_ll_code, "4101234567890");
        assertToast("号码错误");
        assertNull(stored().getCode());
        click(main.findViewById(R.id.user_list_ll_suggestion));
        UserSuggestionActivity suggestion = next(main, UserSuggestionActivity.class);
        // Blank content keeps the suggestion screen open.
        type(suggestion, R.id.user_suggestion_content, "   ");
        click(suggestion.findViewById(R.id.user_suggestion_submit));
        assertFalse(suggestion.isFinishing());
        // Built directly, outside the profile, so no logout follows.
        UserChangePasswordActivity change = Robolectric.buildActivity(UserChangePasswordActivity.class).setup().get();
        type(change, R.id.user_change_old_password, "000000");
        type(change, R.id.user_change_new_password, "abcdef");
        sendCode(change, R.id.user_change_get_identify_code);
        type(change, R.id.user_change_identify_code, server.lastSimCode(tel));
        waitUntil("code checked", () -> change.findViewById(R.id.user_change_ok).isEnabled());
        click(change.findViewById(R.id.user_change_ok));
        // A wrong old password is refused and the user stays logged in.
        waitUntil("refused", () -> ShadowToast.showedToast("修改失败!"));
        assertFalse(change.isFinishing());
        assertEquals(tel, stored().getTel());
    }

    // ---- helpers

    private static MainActivity myTab() {
        // Builds the main activity and selects the fifth tab, index 4.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(4);
        // Idling runs the tab's fragment work before views are looked up.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static User stored() {
        // Reads anew on each call, so conditions see each new save.
        return ShareUser.getUser(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Runs the text watchers' posted work before the next step.
        shadowOf(getMainLooper()).idle();
    }

    private static void signIn(UserLoginActivity login, String tel, String password) {
        type(login, R.id.user_login_tel, tel);
        type(login, R.id.user_login_password, password);
        // A rule that keeps OK disabled fails here instead of leaving a later condition unmet.
        assertTrue(login.findViewById(R.id.user_login_ok).isEnabled());
        click(login.findViewById(R.id.user_login_ok));
    }

    private static UserDetailActivity openProfile(MainActivity main) {
        click(main.findViewById(R.id.user_toolbar_layout_title));
        return next(main, UserDetailActivity.class);
    }

    // "get code" is tapped until the screen has accepted the tel; then the message is awaited.
    private static void sendCode(Activity activity, int button) {
        waitUntil("code requested", () -> {
            // Clearing first means any toast seen comes from this tap; an error toast makes the
            // condition fail and another tap follows.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            return ShadowToast.getTextOfLatestToast() == null;
        });
        // Only a sent code brings this toast, which the caller needs before reading the code back.
        waitUntil("code sent", () -> ShadowToast.showedToast("手机验证码发送成功，请注意查收"));
    }

    private static void setItem(Activity caller, int row, String value) {
        click(caller.findViewById(row));
        SetItemActivity set = next(caller, SetItemActivity.class);
        type(set, R.id.set_item, value);
        // The toolbar end button confirms the value.
        click(set.findViewById(R.id.toolbar_end));
        returnResult(caller, set);
    }

    private static void returnResult(Activity caller, Activity child) {
        // Delivers the child's own intent, result code and data to the caller.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    private static void pick(Activity activity, int row, int index) {
        waitUntil("picker", () -> {
            // Taps the row only while no picker is shown, so repeated checks do not open a second
            // one.
            if (activity.findViewById(R.id.pickerview_options1) == null) {
                activity.findViewById(row).performClick();
            }
            return activity.findViewById(R.id.pickerview_options1) != null;
        });
        ((WheelView) activity.findViewById(R.id.pickerview_options1)).setCurrentItem(index);
        click(activity.findViewById(R.id.pickerview_submit));
    }

    // The list comes from the server and may still be loading: pick until the row's text changes.
    private static void pickUntilChanged(Activity activity, int row, int label, int index) {
        // Taken once before any pick, so every retry compares against the original text.
        String before = text(activity, label);
        waitUntil("pick", () -> {
            pick(activity, row, index);
            return !before.equals(text(activity, label));
        });
    }
}
