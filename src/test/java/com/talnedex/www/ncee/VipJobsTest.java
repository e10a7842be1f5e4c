package com.talnedex.www.ncee;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.gson.Gson;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Service;
import com.talnedex.www.ncee.entity.UserPerson;
import com.talnedex.www.ncee.user.UserConcernMajorActivity;
import com.talnedex.www.ncee.user.UserConcernSchoolActivity;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.util.pickerview.WheelView;
import com.talnedex.www.ncee.vip.VipFaceActivity;
import com.talnedex.www.ncee.vip.VipIntroduceActivity;
import com.talnedex.www.ncee.vip.VipPersonActivity;
import com.talnedex.www.ncee.vip.VipRelationActivity;
import com.talnedex.www.ncee.vip.VipSetActivity;
import com.talnedex.www.ncee.vip.VipSetTimeActivity;
import com.talnedex.www.ncee.vip.VipSubjectScoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VipJobsTest extends JobTestBase {

    // V1: the Wish tab's expert tile shows the expert explanation to a level-1 user; the
    // "实时查询" page is read-only and its button closes it.
    @Test
    public void explanationPages() {
        login("13900008001", 1);
        MainActivity main = tab(0);
        click(main.findViewById(R.id.wish_ll_vip_expert));
        VipIntroduceActivity expert = next(main, VipIntroduceActivity.class);
        assertEquals("专家推荐说明", text(expert, R.id.toolbar_middle));
        waitUntil("expert text", () -> text(expert, R.id.vip_introduce_content).contains("专家推荐服务由资深"));
        click(main.findViewById(R.id.wish_ll_vip_time));
        VipIntroduceActivity time = next(main, VipIntroduceActivity.class);
        waitUntil("time text", () -> text(time, R.id.vip_introduce_content).contains("实时查询在录取期间"));
        assertEquals("确定", text(time, R.id.vip_introduce_button));
        click(time.findViewById(R.id.vip_introduce_button));
        assertTrue(time.isFinishing());
    }

    // V2: prices shown, the card refused; the user stays logged in at level 0.
    @Test
    public void cardIsRefused() {
        login("13900008002", 0);
        MainActivity main = tab(4);
        click(main.findViewById(R.id.user_list_ll_face));
        VipIntroduceActivity intro = next(main, VipIntroduceActivity.class);
        assertEquals("VIP用户说明", text(intro, R.id.toolbar_middle));
        click(intro.findViewById(R.id.vip_introduce_button));
        VipSetActivity set = next(intro, VipSetActivity.class);
        assertEquals("获取VIP用户资格", text(set, R.id.toolbar_middle));
        waitUntil("price", () -> "398".equals(text(set, R.id.vip_set_price)));
        assertEquals("198", text(set, R.id.vip_set_actual));
        click(set.findViewById(R.id.vip_set_button));
        toast("卡号或密码错误");
        assertFalse(set.isFinishing());
        assertEquals("13900008002", ShareUser.getUser(set).getTel());
        assertEquals(0, ShareUser.getUser(set).getVipLevel());
    }

    // V3: the Operation tab's team entry leads a level-1 user to buy the expert level; the
    // Alipay stand-in answers unpaid and the failure is shown.
    @Test
    public void alipayPurchaseFails() {
        login("13900008003", 1);
        MainActivity main = tab(1);
        click(main.findViewById(R.id.operation_team_set));
        VipIntroduceActivity intro = next(main, VipIntroduceActivity.class);
        click(intro.findViewById(R.id.vip_introduce_button));
        VipSetActivity set = next(intro, VipSetActivity.class);
        waitUntil("price", () -> "1980".equals(text(set, R.id.vip_set_price)));
        click(set.findViewById(R.id.vip_set_taobao));
        click(set.findViewById(R.id.vip_set_net));
        toast("支付失败");
        assertFalse(set.isFinishing());
        assertEquals(1, ShareUser.getUser(set).getVipLevel());
    }

    // V2/V3 rules: WeChat pay is not offered yet; a user who already has the level gets no order.
    @Test
    public void purchaseRules() {
        login("13900008004", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipSetActivity.class)
                .putExtra("title", "专家推荐").putExtra("type", "expert");
        VipSetActivity set = Robolectric.buildActivity(VipSetActivity.class, intent).setup().get();
        click(set.findViewById(R.id.vip_set_weixin));
        click(set.findViewById(R.id.vip_set_net));
        assertToast("支付接口测试中...");
        click(set.findViewById(R.id.vip_set_taobao));
        assertFalse(((CompoundButton) set.findViewById(R.id.vip_set_weixin)).isChecked());
        click(set.findViewById(R.id.vip_set_net));
        toast("已经是该等级VIP");
    }

    // Gate of the expert hub: level 0 gets the VIP page (DoError 2), level 1 the expert page
    // (DoError 3), and the server answers an expert request below level 2 with error 3 too.
    @Test
    public void expertGate() {
        login("13900008005", 0);
        MainActivity main = tab(4);
        click(main.findViewById(R.id.user_list_ll_face));
        assertEquals("vip", next(main, VipIntroduceActivity.class).getIntent().getStringExtra("content"));
        login("13900008015", 1);
        click(main.findViewById(R.id.user_list_ll_face));
        assertEquals("expert", next(main, VipIntroduceActivity.class).getIntent().getStringExtra("content"));
        VipFaceActivity face = Robolectric.buildActivity(VipFaceActivity.class, new Intent(main, VipFaceActivity.class)
                .putExtra("name", "x").putExtra("tel", "13900008015")).setup().get();
        waitUntil("server gate", () -> shadowOf(face).peekNextStartedActivity() != null);
        assertEquals("expert", next(face, VipIntroduceActivity.class).getIntent().getStringExtra("content"));
    }

    // V4: the hub shows the user and links to the profile, followed schools and majors,
    // relatives and the service time.
    @Test
    public void expertHubLinks() {
        VipFaceActivity face = hub("13900008006");
        assertEquals("用户8006(13900008006)", text(face, R.id.vip_face_user));
        click(face.findViewById(R.id.vip_face_school));
        assertEquals("concern", next(face, UserConcernSchoolActivity.class).getIntent().getStringExtra("type"));
        click(face.findViewById(R.id.vip_face_major));
        next(face, UserConcernMajorActivity.class);
        click(face.findViewById(R.id.vip_face_relation));
        next(face, VipRelationActivity.class);
        click(face.findViewById(R.id.vip_face_date_set));
        next(face, VipSetTimeActivity.class);
        VipPersonActivity person = person(face);
        assertEquals("用户8006", text(person, R.id.person_name));
        click(face.findViewById(R.id.vip_face_submit));
        assertToast("此项服务准备中。。。");
    }

    // V5: each field saved, pickers for city, height, vision, preferences and provinces; the
    // reopened profile comes back from the server with the saved values.
    @Test
    public void personalProfileSaved() throws Exception {
        String tel = "13900008007";
        VipFaceActivity face = hub(tel);
        VipPersonActivity p = person(face);
        edit(p, R.id.person_name_set, R.id.person_name, "李小明");
        edit(p, R.id.person_code_set, R.id.person_code, "41010119000107");
        edit(p, R.id.person_card_set, R.id.person_card, "41010120080101123X");
        edit(p, R.id.person_school_set, R.id.person_school, "郑州一中");
        edit(p, R.id.person_email_set, R.id.person_email, "lxm@example.cn");
        edit(p, R.id.person_weixin_set, R.id.person_weixin, "lxm_8007");
        choose(p, R.id.person_city_set, 2, -1);
        choose(p, R.id.person_high_set, 0, 75);
        choose(p, R.id.person_vision_set, -1, -1);
        choose(p, R.id.person_first_set, 1, -1);
        choose(p, R.id.person_end_set, 2, -1);
        choose(p, R.id.person_assistant_set, 3, -1);
        assertEquals("5.0", text(p, R.id.person_vision));
        click(p.findViewById(R.id.person_area_set));
        click(p.findViewById(R.id.person_area_4));
        ViewGroup panel = p.findViewById(R.id.person_area_area);
        waitUntil("provinces", () -> find(panel, "北京") != null);
        assertEquals(null, find(panel, "河南"));
        find(panel, "北京").performClick();
        find(panel, "上海").performClick();
        click(p.findViewById(R.id.person_area_set));
        // The card, e-mail, WeChat and area saves show no sign on screen when they end.
        waitUntil("silent saves", () -> "41010120080101123X".equals(heldProfile(p).getCard())
                && "lxm@example.cn".equals(heldProfile(p).getEmail()) && "lxm_8007".equals(heldProfile(p).getWeixin())
                && String.valueOf(heldProfile(p).getArea()).contains("上海"));
        waitUntil("saves", () -> ("李小明(" + tel + ")").equals(text(face, R.id.vip_face_user))
                && "41010119000107".equals(ShareUser.getUser(p).getCode())
                && "洛阳".equals(ShareUser.getUser(p).getCity())
                && "郑州一中".equals(ShareUser.getUser(p).getSchool())
                && saved(p, R.id.person_city_set, R.id.person_high_set, R.id.person_vision_set,
                R.id.person_first_set, R.id.person_end_set, R.id.person_assistant_set));
        VipPersonActivity again = person(face);
        String[] expected = {"李小明", "41010119000107", "41010120080101123X", "郑州一中", "lxm@example.cn", "lxm_8007",
                "洛阳", "1.75", "5.0", "学校", "考研", "就业"};
        int[] ids = {R.id.person_name, R.id.person_code, R.id.person_card, R.id.person_school, R.id.person_email,
                R.id.person_weixin, R.id.person_city, R.id.person_high, R.id.person_vision, R.id.person_first,
                R.id.person_end, R.id.person_assistant};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(again, ids[i]));
        }
        assertTrue(((CompoundButton) again.findViewById(R.id.person_area_4)).isChecked());
        // Edit opened and closed before the provinces arrive: the saved provinces stay.
        again.findViewById(R.id.person_area_set).performClick();
        again.findViewById(R.id.person_area_set).performClick();
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertTrue(String.valueOf(heldProfile(again).getArea()).contains("上海"));
        click(again.findViewById(R.id.person_area_set));
        ViewGroup ticks = again.findViewById(R.id.person_area_area);
        waitUntil("ticks", () -> find(ticks, "上海") != null && find(ticks, "上海").isChecked());
        assertTrue(find(ticks, "北京").isChecked());
        assertFalse(find(ticks, "江苏").isChecked());
    }

    // V4: a closed hub no longer follows the name or the slot chosen elsewhere.
    @Test
    public void closedHubIgnoresChoices() {
        VipFaceActivity face = hub("13900008016");
        ActivityController<VipFaceActivity> closed = Robolectric.buildActivity(VipFaceActivity.class, face.getIntent()).setup();
        closed.pause().stop().destroy();
        RxBus.getDefault().post(new Event<>("name", "王小红"));
        RxBus.getDefault().post(new Event<>("vipChoice", new Gson().fromJson("{\"teacher\":\"李慧芳\",\"city\":\"郑州\","
                + "\"area\":\"金水区\",\"time\":\"2027-01-09T09:00:00+08:00\"}", Service.class)));
        assertEquals("王小红(13900008016)", text(face, R.id.vip_face_user));
        assertEquals("用户8016(13900008016)", text(closed.get(), R.id.vip_face_user));
        assertEquals("", text(closed.get(), R.id.vip_face_date));
    }

    // V5 rules: a bad name, exam number or ID card is put back with a hint and not sent.
    @Test
    public void profileRejectsBadInput() {
        VipPersonActivity p = person(hub("13900008008"));
        edit(p, R.id.person_name_set, R.id.person_name, "Li");
        assertToast("请输入2至4个汉字!");
        assertEquals("用户8008", text(p, R.id.person_name));
        edit(p, R.id.person_code_set, R.id.person_code, "4101011900010");
        assertToast("请输入14位国家标准考号");
        assertEquals("", text(p, R.id.person_code));
        edit(p, R.id.person_card_set, R.id.person_card, "410101200813011234");
        assertToast("请输入正确的18位身份证号码");
        assertEquals("修改", text(p, R.id.person_card_set));
    }

    // V6: a subject score is added, changed and removed; the server keeps it between visits.
    @Test
    public void subjectScores() {
        VipPersonActivity p = person(hub("13900008009"));
        click(p.findViewById(R.id.person_subject_set));
        VipSubjectScoreActivity s = next(p, VipSubjectScoreActivity.class);
        addSubject(s, 0, "120");
        waitUntil("row", () -> rows(s) == 1);
        assertEquals("语文", text(row(s, 0), R.id.subject_detail_name));
        assertEquals("120", text(row(s, 0), R.id.subject_detail_score));
        click(row(s, 0).findViewById(R.id.subject_detail_score_set));
        score(s, "130");
        waitUntil("changed", () -> "130".equals(text(row(s, 0), R.id.subject_detail_score)));
        click(p.findViewById(R.id.person_subject_set));
        VipSubjectScoreActivity again = next(p, VipSubjectScoreActivity.class);
        waitUntil("stored", () -> rows(again) == 1);
        assertEquals("130", text(row(again, 0), R.id.subject_detail_score));
        click(row(again, 0).findViewById(R.id.subject_detail_del));
        confirm();
        waitUntil("removed", () -> rows(again) == 0);
    }

    // V7: a relative's contact is added and removed; the server keeps it between visits.
    @Test
    public void relativesContacts() {
        VipFaceActivity face = hub("13900008010");
        VipRelationActivity r = relations(face);
        addRelation(r, 1, "教师", "13800138000");
        waitUntil("row", () -> rows(r) == 1);
        click(face.findViewById(R.id.vip_face_relation));
        VipRelationActivity again = next(face, VipRelationActivity.class);
        waitUntil("stored", () -> rows(again) == 1);
        assertEquals("母亲", text(row(again, 0), R.id.relation_detail_name));
        assertEquals("教师", text(row(again, 0), R.id.relation_detail_profession));
        assertEquals("13800138000", text(row(again, 0), R.id.relation_detail_tel));
        click(row(again, 0).findViewById(R.id.relation_detail_del));
        confirm();
        waitUntil("removed", () -> rows(again) == 0);
    }

    // V6/V7 rules: a subject or relation listed already is refused; a bad job or phone is named.
    @Test
    public void listsRefuseBadEntries() {
        VipFaceActivity face = hub("13900008011");
        VipRelationActivity r = relations(face);
        addRelation(r, 0, "teacher", "13800138000");
        assertToast("请设置正确的职业!");
        addRelation(r, 0, "医生", "12345");
        assertToast("请填写正确的电话号码!");
        addRelation(r, 0, "医生", "0371-65432100");
        waitUntil("row", () -> rows(r) == 1);
        addRelation(r, 0, "工人", "13800138001");
        assertToast("没有选择关系或关系已经存在!");
        VipSubjectScoreActivity s = Robolectric.buildActivity(VipSubjectScoreActivity.class).setup().get();
        addSubject(s, 1, "110");
        waitUntil("row", () -> rows(s) == 1);
        addSubject(s, 1, "115");
        assertToast("已经存在该科目!");
    }

    // V8: city, area, time and teacher are chosen in turn; the hub shows the chosen slot.
    @Test
    public void serviceSlotChosen() throws Exception {
        VipFaceActivity face = hub("13900008012");
        click(face.findViewById(R.id.vip_face_date_set));
        VipSetTimeActivity t = next(face, VipSetTimeActivity.class);
        String time = shownTime("2027-01-09T09:00:00+08:00");
        radio(t, R.id.time_city_set, R.id.time_city_list, "郑州");
        radio(t, R.id.time_area_set, R.id.time_area_list, "金水区");
        radio(t, R.id.time_time_set, R.id.time_time_list, time);
        radio(t, R.id.time_teacher_set, R.id.time_teacher_list, "李慧芳");
        assertEquals("李慧芳", text(t, R.id.time_teacher));
        click(t.findViewById(R.id.time_set));
        assertTrue(t.isFinishing());
        assertEquals("李慧芳-郑州-金水区-" + time, text(face, R.id.vip_face_date));
    }

    // V8 rules: each step needs the ones before it, and nothing is confirmed without a teacher,
    // also when the teacher step is saved with none ticked; a new city clears the later steps.
    @Test
    public void serviceSlotSteps() throws Exception {
        login("13900008013", 2);
        VipSetTimeActivity t = Robolectric.buildActivity(VipSetTimeActivity.class).setup().get();
        click(t.findViewById(R.id.time_area_set));
        assertToast("没有选择城市");
        radio(t, R.id.time_city_set, R.id.time_city_list, "洛阳");
        click(t.findViewById(R.id.time_time_set));
        assertToast("没有选择城市或地区");
        radio(t, R.id.time_area_set, R.id.time_area_list, "涧西区");
        radio(t, R.id.time_time_set, R.id.time_time_list, shownTime("2027-01-17T09:30:00+08:00"));
        click(t.findViewById(R.id.time_teacher_set));
        waitUntil("teachers", () -> find(t.findViewById(R.id.time_teacher_list), "陈晓东") != null);
        click(t.findViewById(R.id.time_teacher_set));
        assertEquals("", text(t, R.id.time_teacher));
        click(t.findViewById(R.id.time_set));
        assertToast("没有专家被选定!");
        radio(t, R.id.time_city_set, R.id.time_city_list, "开封");
        assertEquals("", text(t, R.id.time_area));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity tab(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.fragment_navigation)).selectTab(index);
        shadowOf(getMainLooper()).idle();
        // A tab with a message badge opens the message list first; that is not our job.
        while (shadowOf(main).getNextStartedActivity() != null) {
            shadowOf(getMainLooper()).idle();
        }
        return main;
    }

    /** A level-2 user opens the expert hub from the "我的" tab. */
    private static VipFaceActivity hub(String tel) {
        login(tel, 2);
        MainActivity main = tab(4);
        click(main.findViewById(R.id.user_list_ll_face));
        return next(main, VipFaceActivity.class);
    }

    private static VipPersonActivity person(VipFaceActivity face) {
        click(face.findViewById(R.id.vip_face_detail));
        waitUntil("getPerson", () -> shadowOf(face).peekNextStartedActivity() != null);
        return next(face, VipPersonActivity.class);
    }

    /** Waits for the toast of a reply; another screen's reply may toast after it. */
    /**
     * Opens the relatives screen from the hub and waits until it holds the list the server sent:
     * that reply replaces the list, so one coming after a save would drop the saved row again.
     */
    private static VipRelationActivity relations(VipFaceActivity face) {
        click(face.findViewById(R.id.vip_face_relation));
        Intent intent = shadowOf(face).getNextStartedActivity();
        assertEquals(VipRelationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VipRelationActivity> screen = Robolectric.buildActivity(VipRelationActivity.class, intent);
        Object empty = heldRelations(screen.get());
        VipRelationActivity r = screen.setup().get();
        waitUntil("getRelations", () -> heldRelations(r) != empty);
        return r;
    }

    private static Object heldRelations(VipRelationActivity r) {
        return held(r, "userRelations");
    }

    private static void toast(String expected) {
        waitUntil("toast " + expected, () -> ShadowToast.showedToast(expected));
    }

    private static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens a text field, types the value and presses the button again to save it. */
    private static void edit(Activity a, int set, int field, String value) {
        click(a.findViewById(set));
        ((EditText) a.findViewById(field)).setText(value);
        click(a.findViewById(set));
    }

    /** Opens the picker with the button, turns the wheels (-1 leaves one as opened), confirms, saves. */
    private static void choose(Activity a, int set, int first, int second) {
        click(a.findViewById(set));
        pick(a, first, second);
        click(a.findViewById(set));
    }

    private static void pick(Activity a, int first, int second) {
        waitUntil("picker", () -> a.findViewById(R.id.pickerview_submit) != null);
        if (first >= 0) {
            ((WheelView) a.findViewById(R.id.pickerview_options1)).setCurrentItem(first);
        }
        if (second >= 0) {
            ((WheelView) a.findViewById(R.id.pickerview_options2)).setCurrentItem(second);
        }
        click(a.findViewById(R.id.pickerview_submit));
    }

    private static void score(Activity a, String value) {
        DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) a)
                .getSupportFragmentManager().findFragmentByTag("scoreSet");
        ((EditText) dialog.getDialog().findViewById(R.id.score_input)).setText(value);
        shadowOf(getMainLooper()).idle();
    }

    private static void addSubject(VipSubjectScoreActivity s, int subject, String value) {
        click(s.findViewById(R.id.subject_name_set));
        pick(s, subject, -1);
        click(s.findViewById(R.id.subject_score_set));
        score(s, value);
        click(s.findViewById(R.id.subject_set));
    }

    private static void addRelation(VipRelationActivity r, int relation, String job, String tel) {
        click(r.findViewById(R.id.vip_relation_name_set));
        pick(r, relation, -1);
        ((EditText) r.findViewById(R.id.vip_relation_profession)).setText(job);
        ((EditText) r.findViewById(R.id.vip_relation_tel)).setText(tel);
        click(r.findViewById(R.id.vip_relation_set));
    }

    /** Presses the positive button of the delete confirmation. */
    private static void confirm() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A slot time of the server's data as the time list shows it, in this machine's zone. */
    private static String shownTime(String iso) throws java.text.ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(iso));
    }

    /** Opens a step of the slot screen, waits for its list, checks the entry and saves the step. */
    private static void radio(Activity a, int set, int list, String label) {
        click(a.findViewById(set));
        ViewGroup group = a.findViewById(list);
        waitUntil(label, () -> find(group, label) != null);
        find(group, label).performClick();
        click(a.findViewById(set));
    }

    /** The profile that the screen holds as saved. */
    private static UserPerson heldProfile(VipPersonActivity p) {
        return (UserPerson) held(p, "person");
    }

    /** True when every picker button is back to "修改", i.e. its save went through. */
    private static boolean saved(Activity a, int... buttons) {
        for (int b : buttons) {
            if (!"修改".equals(text(a, b))) {
                return false;
            }
        }
        return true;
    }

    private static CompoundButton find(View v, String label) {
        if (v instanceof CompoundButton && label.equals(((CompoundButton) v).getText().toString())) {
            return (CompoundButton) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CompoundButton c = find(((ViewGroup) v).getChildAt(i), label);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycle_list_container);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static int rows(Activity a) {
        return list(a).getChildCount();
    }

    private static View row(Activity a, int i) {
        return list(a).getChildAt(i);
    }
}
