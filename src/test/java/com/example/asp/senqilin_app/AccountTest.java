/*
 * Robolectric tests of the login, store and account screens, built on AppTest's helpers. Each test
 * sets replies for named backend calls, drives a screen by typing and clicking, and waits until
 * the request has been served. It then checks the JSON that was sent, the toasts, the screen text
 * and the next activity started. The helpers here read the Data application, measure loaded
 * pictures and reach sub-screens through the store tab.
 */
package com.example.asp.senqilin_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppTest {
    /**
     * The application under test is a Data instance, which holds the token.
     */
    static Data data() {
        return (Data) RuntimeEnvironment.getApplication();
    }

    /**
     * Width in pixels of the bitmap an ImageView shows; this throws if the view shows no
     * BitmapDrawable.
     */
    static int width(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** Opens the store screen as the tab does, clicks ROW and returns the intent it started. */
    static Intent fromStore(int row, Class<?> cls) {
        Activity store = start(MyStoreActivity.class);
        click(store, row);
        return next(store, cls);
    }

    /**
     * Fills both fields and submits, so blank, wrong and valid values all go through the same
     * path.
     */
    static void login(Activity a, String phone, String pass) {
        type(a, R.id.phone, phone);
        type(a, R.id.password, pass);
        click(a, R.id.submit);
    }

    @Test
    public void logInOpensTheMenu() throws Exception {
        // replyRaw sets the whole body because a login reply carries token at top level, beside
        // value.
        replyRaw("UserLogin", new JSONObject().put("result", "OK").put("message", "登录成功")
                .put("value", "审核成功").put("token", "new-token"));
        Activity a = start(LoginActivity.class);
        login(a, "13800000001", "123456");
        served("UserLogin");
        assertEquals("13800000001", sent("UserLogin").getString("lsstel"));
        assertEquals("123456", sent("UserLogin").getString("lss_pwd_str"));
        assertEquals("new-token", data().getToken());
        next(a, MenuActivity.class);
    }

    @Test
    public void logInToastsEmptyFieldsFailuresAndRefusals() throws Exception {
        Activity a = start(LoginActivity.class);
        // A phone made only of spaces counts as empty, so the toast appears and no request goes
        // out.
        login(a, " ", "");
        assertEquals("请输入您的手机号和密码", toast());
        assertFalse(wasSent("UserLogin"));
        // No reply has been set yet, so this call ends in the network-failure toast.
        login(a, "13800000001", "bad");
        served("UserLogin");
        assertEquals("请求失败，请检查网络", toast());
        // A NO result shows the server's message; the second argument of served counts the
        // UserLogin requests so far.
        reply("UserLogin", "NO", "手机号或密码错误", "");
        click(a, R.id.submit);
        served("UserLogin", 2);
        assertEquals("手机号或密码错误", toast());
        // OK alone is not enough: a value other than 审核成功 is toasted as it is, and no screen
        // opens.
        reply("UserLogin", "OK", "登录成功", "审核中");
        click(a, R.id.submit);
        served("UserLogin", 3);
        assertEquals("审核中", toast());
        // An empty token is refused with 登录出现错误, and the earlier TOKEN stays on the application.
        replyRaw("UserLogin", new JSONObject().put("result", "OK").put("message", "").put("value", "审核成功")
                .put("token", ""));
        click(a, R.id.submit);
        served("UserLogin", 4);
        assertEquals("登录出现错误", toast());
        assertEquals(TOKEN, data().getToken());
        // None of the attempts led to another screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void myStoreAndItsBasicInfo() throws Exception {
        // Picture URLs point at the test server through url(); the test waits for two.png before
        // it checks the head picture.
        reply("UserFullGet", "OK", "", new JSONObject().put("lssren", "张伟").put("lssname", "晨光轮胎店")
                .put("lsstel", "13800000001").put("cityId", "320500").put("lssdz", "中山路88号")
                .put("lss_content_sales", "轿车轮胎").put("lss_content_content", "老店")
                .put("lss_img_one", url() + "pic/one.png").put("lss_img_two", url() + "pic/two.png"));
        Activity store = start(MyStoreActivity.class);
        served("two.png");
        assertEquals(TOKEN, sent("UserFullGet").getString("token"));
        assertEquals("晨光轮胎店\n张伟\n13800000001", text(store, R.id.tvStoreName) + "\n"
                + text(store, R.id.tvName) + "\n" + text(store, R.id.tvShouji));
        // A width of 2 is what the test expects once the served picture has been decoded into the
        // view.
        assertEquals(2, width(store, R.id.bi_ivHead));
        click(store, R.id.laybasicinfo);
        // The info screen starts from the intent the store row produced and requests both pictures
        // itself, bringing two.png to its second request.
        Activity info = start(BasicInfoActivity.class, next(store, BasicInfoActivity.class));
        served("one.png");
        served("two.png", 2);
        // The city is shown as the sent code 320500, not as a name.
        assertTrue(screen(info).contains("晨光轮胎店\n联系人\n张伟\n手机号\n13800000001\n城市\n320500\n地址\n中山路88号\n"
                + "主营品牌\n轿车轮胎\n门店简介\n老店\n"));
        assertEquals(2, width(info, R.id.bi_ivzhizhao));
        assertEquals(2, width(info, R.id.bi_ivmendian));
        assertEquals(2, width(info, R.id.bi_ivHead));
    }

    @Test
    public void noticesListed() throws Exception {
        // Two notices, each with a title, content, date and department.
        reply("GetNotice", "OK", "", new JSONArray()
                .put(new JSONObject().put("Notice_Title", "促销通知").put("Notice_Content", "返点上调")
                        .put("Notice_Date", "2024-05-02").put("Notice_Department", "市场部"))
                .put(new JSONObject().put("Notice_Title", "升级公告").put("Notice_Content", "周日升级")
                        .put("Notice_Date", "2024-04-01").put("Notice_Department", "信息部")));
        Activity a = start(NoticeActivity.class, fromStore(R.id.laynotice, NoticeActivity.class));
        served("GetNotice");
        assertEquals(TOKEN, sent("GetNotice").getString("token"));
        // The first page is requested as the string 1.
        assertEquals("1", sent("GetNotice").getString("uPage"));
        // Each notice's date appears twice in its row's text.
        assertTrue(screen(a).contains("促销通知\n2024-05-02\n返点上调\n市场部\n2024-05-02\n"
                + "升级公告\n2024-04-01\n周日升级\n信息部\n2024-04-01\n"));
    }

    @Test
    public void feedbackSent() throws Exception {
        Activity a = start(FeedbackActivity.class, fromStore(R.id.layfeed, FeedbackActivity.class));
        // Empty feedback is stopped on the device with a toast, before any request is sent.
        click(a, R.id.fb_btSubmit);
        assertEquals("请填写您的意见", toast());
        type(a, R.id.fb_etFeed, "很好用");
        // With an error-page reply the call fails, and failedVisibly checks that the user was
        // told.
        replyErrorPage("AddFeedback");
        click(a, R.id.fb_btSubmit);
        served("AddFeedback");
        failedVisibly();
        reply("AddFeedback", "OK", "反馈已提交，谢谢！", "");
        click(a, R.id.fb_btSubmit);
        served("AddFeedback", 2);
        assertEquals("反馈已提交，谢谢！", toast());
        assertEquals(TOKEN, sent("AddFeedback").getString("token"));
        assertEquals("很好用", sent("AddFeedback").getString("uFeed"));
    }

    @Test
    public void changePasswordThenLogIn() throws Exception {
        // The store's password row opens RegActivity with type pass, so changing the password
        // first passes the SMS step.
        Intent i = fromStore(R.id.laypass, RegActivity.class);
        assertEquals("pass", i.getStringExtra("type"));
        Activity reg = start(RegActivity.class, i);
        // The SMS code arrives in the message field, and the test then types the same 654321.
        reply("UserPhoneSms", "OK", "654321", "");
        type(reg, R.id.etPhone, "13800000001");
        click(reg, R.id.btnGetCode);
        served("UserPhoneSms");
        assertEquals("13800000001", sent("UserPhoneSms").getString("lsstel"));
        type(reg, R.id.etCode, "654321");
        click(reg, R.id.btnSubmit);
        // Submitting the matching code opens ChangePassActivity.
        Activity a = start(ChangePassActivity.class, next(reg, ChangePassActivity.class));
        reply("ChangeLoginPassword", "OK", "密码修改成功，请重新登录", "");
        type(a, R.id.etpass, "abc123");
        type(a, R.id.etpass2, "abc123");
        click(a, R.id.cp_btsubmit);
        served("ChangeLoginPassword");
        assertEquals("abc123", sent("ChangeLoginPassword").getString("lss_pwd_str"));
        assertEquals(TOKEN, sent("ChangeLoginPassword").getString("token"));
        assertEquals("密码修改成功，请重新登录", toast());
        // After a successful change the user is sent back to log in.
        next(a, LoginActivity.class);
    }

    @Test
    public void changePasswordChecksAndRefusals() throws Exception {
        Activity a = start(ChangePassActivity.class);
        // The checks run in order, empty first and then mismatch, and each shows a toast without
        // sending a request.
        click(a, R.id.cp_btsubmit);
        assertEquals("请填写您要修改的密码", toast());
        type(a, R.id.etpass, "abc");
        type(a, R.id.etpass2, "abd");
        click(a, R.id.cp_btsubmit);
        assertEquals("两次输入的密码不一致", toast());
        assertFalse(wasSent("ChangeLoginPassword"));
        // Once the passwords match the request goes out; with no reply set, it ends in the network
        // toast.
        type(a, R.id.etpass2, "abc");
        click(a, R.id.cp_btsubmit);
        served("ChangeLoginPassword");
        assertEquals("请求失败，请检查网络", toast());
        reply("ChangeLoginPassword", "NO", "登录已失效，请重新登录", "");
        click(a, R.id.cp_btsubmit);
        served("ChangeLoginPassword", 2);
        assertEquals("登录已失效，请重新登录", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aboutShown() throws Exception {
        Activity a = start(AboutActivity.class, fromStore(R.id.layabout, AboutActivity.class));
        // The about screen keeps txt_customers selected, the same tab the store screen is reached
        // from.
        assertTrue(screen(a).contains("版本 1.0"));
        assertTrue(a.findViewById(R.id.txt_customers).isSelected());
    }

    @Test
    public void logOutOpensTheLoginScreen() throws Exception {
        // The log-out row opens LoginActivity, whose submit button reads 登录.
        Activity a = start(LoginActivity.class, fromStore(R.id.laylogout, LoginActivity.class));
        assertEquals("登录", text(a, R.id.submit));
    }
}
