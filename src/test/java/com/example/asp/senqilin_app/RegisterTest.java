/*
 * Drives shop registration under Robolectric. RegActivity checks the phone number and the SMS
 * code. ToRegActivity then collects the shop form and pictures. The tests check which fields reach
 * each backend call and which toast each action leaves. The helpers wrap the base test's start,
 * click, type and settle steps: toReg waits for the province list, select picks a spinner entry by
 * its text, pick feeds a generated PNG through the content picker, and submit returns only the
 * toast of its own click. A call's answer is set with reply before the action that sends it. Where
 * no answer is set, the tests expect the network-failure toast.
 */
package com.example.asp.senqilin_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import javax.imageio.ImageIO;

public class RegisterTest extends AppTest {
    /**
     * Holds the PNG files that pick writes. JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** ToRegActivity as RegActivity starts it, once its province list is filled. */
    static Activity toReg(Intent i) throws Exception {
        // The province list fills only after start, so the loop settles until it holds 35 entries,
        // the count provinceThenCitySpinners asserts, or until 10 seconds pass. On timeout it
        // still returns, and later count checks fail instead.
        Activity a = start(ToRegActivity.class, i);
        long deadline = System.currentTimeMillis() + 10000;
        while (spinner(a, R.id.spprovince).getAdapter().getCount() < 35 && System.currentTimeMillis() < deadline) {
            settle();
        }
        return a;
    }

    static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    static SpinnerOption selected(Activity a, int id) {
        return (SpinnerOption) spinner(a, id).getSelectedItem();
    }

    /**
     * Every item whose text matches is selected, so the last match wins, and an unknown text
     * leaves the selection as it was. layout and settle let the selection handling run, such as
     * refilling the city spinner, before the next step.
     */
    static void select(Activity a, int id, String text) {
        Spinner s = spinner(a, id);
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (s.getAdapter().getItem(i).toString().equals(text)) s.setSelection(i);
        }
        layout(a);
        settle();
    }

    /** Taps the picture view and hands back a W x H PNG as the picker would; gives the shown picture's width. */
    int pick(Activity a, int id, int w, int h) throws Exception {
        File f = tmp.newFile();
        // An all-black image of exactly w by h pixels, so any width read later can be traced to
        // these numbers.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        click(a, id);
        // The tap must have started a picker for result with ACTION_GET_CONTENT. The next call
        // drops the same start from the plain started-activity queue, so later next() checks do
        // not see it.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // This is the width of the bitmap the view shows, which can be scaled: 4000x3000 comes
        // back as 1000 in formChecksInOrderThenRefusal.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
        return d.getBitmap().getWidth();
    }

    int sentWidth(String key) throws Exception {
        // The MIME decoder skips line breaks inside the Base64 text. Reading the width checks the
        // picture that was uploaded, not only the one shown.
        byte[] b = Base64.getMimeDecoder().decode(sent("UserRegister").getString(key));
        return ImageIO.read(new ByteArrayInputStream(b)).getWidth();
    }

    static String submit(Activity a, int id) {
        // Resetting the shadow toasts first means toast() reports only what this click raised,
        // once settle has let posted work finish.
        ShadowToast.reset();
        click(a, id);
        settle();
        return toast();
    }

    static String getCode(Activity a, String phone) {
        type(a, R.id.etPhone, phone);
        return submit(a, R.id.btnGetCode);
    }

    static String checkCode(Activity a, String phone, String code) {
        type(a, R.id.etPhone, phone);
        type(a, R.id.etCode, code);
        return submit(a, R.id.btnSubmit);
    }

    @Test
    public void registerFromTheLoginLink() throws Exception {
        // The whole path runs from the login link through code, form and pictures to the return to
        // the login screen.
        Activity login = start(LoginActivity.class);
        click(login, R.id.reg);
        Activity reg = start(RegActivity.class, next(login, RegActivity.class));
        // The answer's message carries the code the user must type back, 246810 here.
        reply("UserPhoneReg", "OK", "246810", null);
        getCode(reg, "13800000009");
        served("UserPhoneReg");
        assertEquals("13800000009", sent("UserPhoneReg").getString("lsstel"));
        checkCode(reg, "13800000009", "246810");
        Intent form = next(reg, ToRegActivity.class);
        // After the right code, the form opens with the verified phone as extra lsstel, which
        // later goes out with the registration.
        assertEquals("13800000009", form.getStringExtra("lsstel"));
        Activity a = toReg(form);
        // ids, in and the later keys are parallel arrays: in[i] is typed into ids[i] and must
        // arrive under keys[i]. Both password fields map to lss_pwd_str.
        int[] ids = {R.id.etlssname, R.id.etlssren, R.id.etpass, R.id.etpass2, R.id.etlssdz, R.id.etName1,
                R.id.etCard1, R.id.etName2, R.id.etCard2, R.id.etlss_content_sales, R.id.etlss_content_content};
        String[] in = {"新店", "李四", "p1", "p1", "人民路1号", "李四", "6228400000000000001", "王五",
                "9559900000000002", "轿车轮胎", "新开"};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], in[i]);
        select(a, R.id.spprovince, "江苏省");
        select(a, R.id.spcity, "苏州市");
        assertEquals(30, pick(a, R.id.ivzhizhao, 30, 20));
        assertEquals(20, pick(a, R.id.ivmendian, 20, 30));
        reply("UserRegister", "OK", "注册成功，请等待审核", null);
        click(a, R.id.btn_toreg_submit);
        served("UserRegister");
        JSONObject s = sent("UserRegister");
        String[] keys = {"lssname", "lssren", "lss_pwd_str", "lss_pwd_str", "lssdz", "uName1", "uCard1", "uName2",
                "uCard2", "lss_content_sales", "lss_content_content"};
        for (int i = 0; i < keys.length; i++) assertEquals(in[i], s.getString(keys[i]));
        // Province and city are chosen by name, but the request carries the city's code, 320500
        // for 苏州市.
        assertEquals("320500", s.getString("cityId"));
        assertEquals("13800000009", s.getString("lsstel"));
        assertEquals(30, sentWidth("lss_img_one"));
        assertEquals(20, sentWidth("lss_img_two"));
        assertEquals("注册成功，请等待审核", toast());
        next(a, LoginActivity.class);
    }

    @Test
    public void phoneFormatAndCodeForBothTypes() throws Exception {
        Activity a = start(RegActivity.class, intent(RegActivity.class).putExtra("type", "reg"));
        // Phone checks come before any request. A blank phone, 10 digits, an 11-digit number
        // starting with 10, and 12 digits are all refused, and checking a code before one was sent
        // says the code is wrong.
        assertEquals("请输入您的手机号", getCode(a, " "));
        assertEquals("请输入正确的手机号", getCode(a, "1380000001"));
        assertEquals("请输入正确的手机号", getCode(a, "10800000001"));
        assertEquals("请输入您的手机号和验证码", checkCode(a, "13800000009", ""));
        assertEquals("请输入正确的手机号", checkCode(a, "138000000091", "1"));
        assertEquals("验证码错误", checkCode(a, "13800000009", "123456"));
        assertFalse(wasSent("UserPhoneReg"));
        // No answer is set, so the request goes out and ends in the network toast.
        getCode(a, "13800000001");
        served("UserPhoneReg");
        assertEquals("请求失败，请检查网络", toast());
        reply("UserPhoneReg", "NO", "该手机号已注册", null);
        getCode(a, "13800000001");
        served("UserPhoneReg", 2);
        assertEquals("该手机号已注册", toast());
        reply("UserPhoneReg", "OK", "111111", null);
        getCode(a, "13800000009");
        served("UserPhoneReg", 3);
        // The code is tied to the phone it was sent to. The right code with another phone still
        // fails, and no screen opens.
        assertEquals("验证码错误", checkCode(a, "13800000009", "111112"));
        assertEquals("验证码错误", checkCode(a, "13800000008", "111111"));
        assertNull(shadowOf(a).getNextStartedActivity());
        checkCode(a, "13800000009", "111111");
        next(a, ToRegActivity.class);
        // Type pass asks UserPhoneSms for the code. On the right code it opens ChangePassActivity
        // with the token passed through instead of the registration form.
        Activity b = start(RegActivity.class, intent(RegActivity.class).putExtra("type", "pass")
                .putExtra("token", TOKEN));
        reply("UserPhoneSms", "OK", "222222", null);
        getCode(b, "13800000001");
        served("UserPhoneSms");
        // 111111 was valid only for the other screen's request, so it is refused here.
        assertEquals("验证码错误", checkCode(b, "13800000001", "111111"));
        checkCode(b, "13800000001", "222222");
        assertEquals(TOKEN, next(b, ChangePassActivity.class).getStringExtra("token"));
    }

    @Test
    public void formChecksInOrderThenRefusal() throws Exception {
        Activity a = toReg(intent(ToRegActivity.class).putExtra("lsstel", "13800000009"));
        assertEquals("请填写零售店店名", submit(a, R.id.btn_toreg_submit));
        // The array holds triples of field, value and the toast the next submit must show. Each
        // step satisfies one check and exposes the next, which pins the order of the form's
        // checks. Card 1 is refused at 17 digits and also as 1234567890123456, while
        // 9559900000000000 passes, so 16 digits alone are not enough. Two equal valid cards are
        // refused last.
        Object[] walk = {R.id.etlssname, "新店", "请填写联系人", R.id.etlssren, "李四", "请填写密码",
                R.id.etpass, "p1", "两次密码输入不一致", R.id.etpass2, "p1", "请选择所在城市",
                R.id.spprovince, "北京市", "请填写门店地址", R.id.etlssdz, "路1号", "请填写第一张持卡人姓名",
                R.id.etName1, "李四", "请填写第一张持卡人卡号", R.id.etCard1, "62284000000000000", "请填写第二张持卡人姓名",
                R.id.etName2, "王五", "请填写第二张持卡人卡号", R.id.etCard2, "1", "第一张银行卡号格式错误",
                R.id.etCard1, "1234567890123456", "第一张银行卡号格式错误",
                R.id.etCard1, "9559900000000000", "第二张银行卡号格式错误",
                R.id.etCard2, "1234567890123456789", "第二张银行卡号格式错误",
                R.id.etCard2, "9559900000000000", "两张银行卡卡号不能相同"};
        for (int i = 0; i < walk.length; i += 3) {
            int id = (Integer) walk[i];
            if (id == R.id.spprovince) select(a, id, (String) walk[i + 1]);
            else type(a, id, (String) walk[i + 1]);
            // The typed value doubles as the assertion message, so a failure names the step.
            assertEquals(walk[i + 1].toString(), walk[i + 2], submit(a, R.id.btn_toreg_submit));
        }
        assertFalse(wasSent("UserRegister"));
        // Only the ivzhizhao picture is picked, yet the request is still sent below, so no check
        // requires the second picture.
        assertEquals(1000, pick(a, R.id.ivzhizhao, 4000, 3000));
        type(a, R.id.etCard2, "6228400000000000001");
        click(a, R.id.btn_toreg_submit);
        served("UserRegister");
        // Picking only 北京市 sends 110100, because choosing a province selects its first city.
        assertEquals("110100", sent("UserRegister").getString("cityId"));
        assertEquals("请求失败，请检查网络", toast());
        reply("UserRegister", "NO", "该手机号已注册", null);
        click(a, R.id.btn_toreg_submit);
        served("UserRegister", 2);
        assertEquals("该手机号已注册", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void provinceThenCitySpinners() throws Exception {
        Activity a = toReg(intent(ToRegActivity.class).putExtra("lsstel", "13800000009"));
        Spinner p = spinner(a, R.id.spprovince), c = spinner(a, R.id.spcity);
        assertEquals(35, p.getAdapter().getCount());
        assertEquals(35, p.getCount());
        SpinnerOption first = (SpinnerOption) p.getAdapter().getItem(1);
        assertEquals("110000 北京市", first.getValue() + " " + first);
        // Before any province is chosen, the selected city has value 0.
        assertEquals("0", selected(a, R.id.spcity).getValue());
        select(a, R.id.spprovince, "江苏省");
        // 江苏省 gives 13 cities, and its first, 320100, is selected without a tap.
        assertEquals(13, c.getAdapter().getCount());
        assertEquals("320100", selected(a, R.id.spcity).getValue());
        select(a, R.id.spcity, "苏州市");
        assertEquals("320500", selected(a, R.id.spcity).getValue());
        select(a, R.id.spprovince, "北京市");
        assertEquals(1, c.getAdapter().getCount());
        assertEquals("110100 北京市", selected(a, R.id.spcity).getValue() + " " + selected(a, R.id.spcity));
        // Selecting 请选择 does not clear the city: its value stays 110100.
        select(a, R.id.spprovince, "请选择");
        assertEquals("110100", selected(a, R.id.spcity).getValue());
    }
}
