/*
 * Drives the claim and customer screens against the local server of AppTest: each test sets the
 * replies for named requests, starts an activity (from the menu, a list row or directly), waits
 * with served until the server has answered, and then checks the request bodies, the texts on
 * screen and which layouts are visible. The field details is one running count shared by detail
 * and customer, because served waits for a total number of answers per request name. This keeps
 * the count right only while a test uses just one of the two helpers. shown turns several
 * visibilities into one string of 1 and 0 so that they compare in one assertion.
 */
package com.example.asp.senqilin_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClaimsTest extends AppTest {
    /**
     * Answers already awaited for LssGubaoDetail or LssUsersSig in this test; it starts at 0 for
     * each test because JUnit makes a new instance per test.
     */
    private int details;

    /** The N-th view (0 = first) with this id on the laid-out screen. */
    static View nth(Activity a, int id, int n) {
        // Matches are collected depth first, a parent before its children, so after layout the
        // list rows come in screen order; found.get(n) throws when fewer than n + 1 views carry
        // the id.
        List<View> found = new ArrayList<>();
        find(layout(a), id, found);
        return found.get(n);
    }

    private static void find(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /**
     * Takes keys and values in pairs, so all values are strings; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static JSONObject row(String... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    /** ClaimDetailActivity opened as a list row opens it, its detail answered with STATUS. */
    ClaimDetailActivity detail(String status) throws Exception {
        // TireReceipt is sent as the JSON text of a nested object, not as an object, because row
        // stores only strings; the detail screen reads ValidateDate and SignedDate from that text.
        reply("LssGubaoDetail", "OK", "", row("bcode", "2001000018", "shijian", "2025-03-01", "zhuangtai", status,
                "jujue", "", "shenshijian", "2025-03-03", "TireReceipt",
                row("ValidateDate", "2025-03-05", "SignedDate", "2025-03-07").toString()));
        // Puts the same extras (token, tel, name) that the list row passes, as
        // claimsTabListsClaimsAndARowOpensItsDetail checks.
        ClaimDetailActivity d = start(ClaimDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ClaimDetailActivity.class).putExtra("token", TOKEN).putExtra("tel", "13900000003").putExtra("name", "刘洋"));
        // Each call waits for one more answer than the last: the third detail in a test waits
        // until LssGubaoDetail has been answered 3 times in all.
        served("LssGubaoDetail", ++details);
        return d;
    }

    /** The body last sent to NAME holds exactly these keys and values. */
    void assertSent(String name, String... kv) throws Exception {
        JSONObject o = sent(name);
        // The key count makes any extra key in the body fail, e.g. four arguments require exactly
        // 2 keys; the body's text is the failure message.
        assertEquals(o.toString(), kv.length / 2, o.length());
        for (int i = 0; i < kv.length; i += 2) assertEquals(kv[i], kv[i + 1], o.getString(kv[i]));
    }

    static String shown(Activity a, int... ids) {
        String s = "";
        // For instance, ids that are visible, gone and visible give "101".
        for (int id : ids) s += a.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        return s;
    }

    CustomerDetailActivity customer(Intent intent, String date) throws Exception {
        // sqlapp carries the tyre list as JSON array text, in the same way that TireReceipt is
        // sent in detail.
        reply("LssUsersSig", "OK", "", row("uname", "孙丽", "shouji", "13900000006", "chepai", "苏A67890", "shijian", date,
                "sqlapp", new JSONArray().put(row("barcode", "2001000021", "invstd", "205/55R16", "pattern", "SP01")).toString()));
        CustomerDetailActivity c = start(CustomerDetailActivity.class, intent);
        served("LssUsersSig", ++details);
        return c;
    }

    @Test
    public void claimsTabListsClaimsAndARowOpensItsDetail() throws Exception {
        reply("LssGubaoList", "OK", "", new JSONArray().put(row("userName", "王强", "shouji", "13900000001", "status", "0"))
                .put(row("userName", "刘洋", "shouji", "13900000003", "status", "3")));
        MenuActivity menu = start(MenuActivity.class);
        click(menu, R.id.txt_lipei);
        ClaimListActivity list = start(ClaimListActivity.class, next(menu, ClaimListActivity.class));
        served("LssGubaoList");
        assertEquals(TOKEN, sent("LssGubaoList").getString("token"));
        String s = screen(list);
        // Status "0" is labelled 审核中 and "3" is labelled 审核成功.
        assertTrue(s, s.contains("王强\n电话：13900000001\n审核中\n刘洋\n电话：13900000003\n审核成功\n"));
        // Index 1 is the second row, 刘洋, whose tel and name must reach the detail intent.
        nth(list, R.id.laylist, 1).performClick();
        Intent i = next(list, ClaimDetailActivity.class);
        assertEquals("13900000003", i.getStringExtra("tel"));
        assertEquals("刘洋", i.getStringExtra("name"));
    }

    @Test
    public void passedClaimIsValidatedWithTheCodeThenSigned() throws Exception {
        ClaimDetailActivity d = detail("3");
        // The tel extra is sent as uPhone, with no other key.
        assertSent("LssGubaoDetail", "token", TOKEN, "uPhone", "13900000003");
        assertEquals("刘洋 电话：13900000003 条码：2001000018 审核成功", text(d, R.id.cb_tvname) + " "
                + text(d, R.id.cb_tvtel) + " " + text(d, R.id.cb_tvbcode) + " " + text(d, R.id.cb_tvtstatus));
        type(d, R.id.cd_etcode, "100003");
        reply("ValidateCode", "OK", "验证成功", "");
        click(d, R.id.cd_btsubmit);
        served("ValidateCode");
        assertSent("ValidateCode", "token", TOKEN, "uPhone", "13900000003", "uCode", "100003", "uTiaoma", "2001000018");
        // The expected validation time is today's date, so the screen takes it from the device
        // clock after success, not from the server.
        String today = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
        assertEquals("验证成功 " + today, text(d, R.id.cb_tvtstatus) + " " + text(d, R.id.cd_tvtimevalidate));
        // After validation the progress to validate shows, the code input hides and the sign
        // button shows.
        assertEquals("101", shown(d, R.id.layvalidate, R.id.layinputcode, R.id.cd_btSigned));
        reply("TireReceipt", "OK", "签收成功", "");
        click(d, R.id.cd_btSigned);
        served("TireReceipt");
        assertSent("TireReceipt", "token", TOKEN, "uPhone", "13900000003", "uCode", "2001000018");
        assertEquals("签收成功 签收成功 " + today, toast() + " " + text(d, R.id.cb_tvtstatus) + " " + text(d, R.id.cd_tvtimesigned));
        // After signing, the signed step shows and the sign button hides.
        assertEquals("10", shown(d, R.id.laysigned, R.id.cd_btSigned));
    }

    @Test
    public void statusCodesShowTheirLabelsAndStepsInListAndDetail() throws Exception {
        JSONArray rows = new JSONArray();
        // The codes include -1 and the unknown 5: the list labels -1 like 0, and shows 5 as the
        // bare code.
        for (String st : "0 -1 2 3 4 6 5".split(" ")) rows.put(row("userName", "u", "shouji", "1", "status", st));
        reply("LssGubaoList", "OK", "", rows);
        ClaimListActivity list = start(ClaimListActivity.class);
        served("LssGubaoList");
        String labels = "";
        for (int i = 0; i < 7; i++) labels += ((TextView) nth(list, R.id.cl_tvstatus, i)).getText() + ",";
        assertEquals("审核中,审核中,审核失败,审核成功,验证成功,已签收,5,", labels);
        // Each entry is code|status|progress text|time|visibility of progress, validate, signed,
        // code input and sign button|validate time|signed time; for "4" the validate step shows
        // with ValidateDate 2025-03-05 and only the sign button is left to act on.
        String[] want = {"0|审核中|||00011||", "2|审核失败|审核失败|2025-03-03|10011||",
                "3|审核成功|审核成功|2025-03-03|10011||", "4|验证成功|审核成功|2025-03-03|11001|2025-03-05|",
                "6|签收成功|审核成功|2025-03-03|11100|2025-03-05|2025-03-07"};
        for (String w : want) {
            // Each code in want has a single digit, so the first character is the code.
            String st = w.substring(0, 1);
            ClaimDetailActivity d = detail(st);
            assertEquals(w, st + "|" + text(d, R.id.cb_tvtstatus) + "|" + text(d, R.id.cd_tvsprogress1) + "|"
                    + text(d, R.id.cd_tvtime1) + "|" + shown(d, R.id.layprogress, R.id.layvalidate, R.id.laysigned,
                    R.id.layinputcode, R.id.cd_btSigned) + "|" + text(d, R.id.cd_tvtimevalidate) + "|"
                    + text(d, R.id.cd_tvtimesigned));
        }
    }

    @Test
    public void emptyCodeIsRefusedAndAWrongCodeAnsweredNo() throws Exception {
        ClaimDetailActivity d = detail("3");
        click(d, R.id.cd_btsubmit);
        // No request is made, so the test cannot wait with served and runs the looper instead.
        settle();
        assertEquals("请输入您的验证码", toast());
        assertFalse(wasSent("ValidateCode"));
        type(d, R.id.cd_etcode, "999999");
        reply("ValidateCode", "NO", "验证码错误", null);
        click(d, R.id.cd_btsubmit);
        served("ValidateCode");
        // A NO answer keeps the status and leaves the validate step hidden, with the input and
        // submit still shown for another try.
        assertEquals("验证码错误 审核成功 011", toast() + " " + text(d, R.id.cb_tvtstatus) + " "
                + shown(d, R.id.layvalidate, R.id.layinputcode, R.id.cd_btsubmit));
    }

    @Test
    public void customersTabListsCustomersAndARowShowsTheirTyres() throws Exception {
        reply("LssUsersList", "OK", "", new JSONArray().put(row("uid", "1", "uname", "王强", "shouji", "13900000001",
                "chepai", "苏A12345")).put(row("uid", "6", "uname", "孙丽", "shouji", "13900000006", "chepai", "苏A67890")));
        MenuActivity menu = start(MenuActivity.class);
        click(menu, R.id.txt_mine);
        ContactsActivity list = start(ContactsActivity.class, next(menu, ContactsActivity.class));
        served("LssUsersList");
        assertEquals(TOKEN, sent("LssUsersList").getString("token"));
        String s = screen(list);
        assertTrue(s, s.contains("王强\n电话：13900000001\n车牌：苏A12345\n孙丽\n电话：13900000006\n车牌：苏A67890\n"));
        nth(list, R.id.laycontacts, 1).performClick();
        CustomerDetailActivity c = customer(next(list, CustomerDetailActivity.class), "2025-03-01T09:30:00");
        // uid 6 comes from the second row that was clicked.
        assertSent("LssUsersSig", "token", TOKEN, "uid", "6");
        s = screen(c);
        assertTrue(s, s.contains("孙丽\n车牌\n苏A67890\n电话\n13900000006\n"));
        assertTrue(s, s.contains("2001000021\n205/55R16\nSP01\n"));
    }

    @Test
    public void customerDateIsCutAtTAndOneWithoutTKept() throws Exception {
        // The same intent serves three starts; the counts awaited rise to 1, 2 and 3.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerDetailActivity.class).putExtra("uid", "6");
        assertEquals("2025-03-01", text(customer(i, "2025-03-01T09:30:00"), R.id.tvShijian));
        assertEquals("", text(customer(i, ""), R.id.tvShijian));
        assertEquals("2025-03-01", text(customer(i, "2025-03-01"), R.id.tvShijian));
    }

    @Test
    public void refusedAndFailedRequestsAreToasted() throws Exception {
        reply("LssGubaoList", "NO", "登录已过期", null);
        ClaimListActivity list = start(ClaimListActivity.class);
        served("LssGubaoList");
        assertEquals("登录已过期", toast());
        // A refused list gets no adapter, so no rows are shown.
        assertNull(((ListView) list.findViewById(R.id.lvClaim)).getAdapter());
        replyErrorPage("LssGubaoList");
        start(ClaimListActivity.class);
        // The first start already got one answer, so the second start waits for a total of 2.
        served("LssGubaoList", 2);
        failedVisibly();
        // No LssUsersList reply is set, so the server answers HTTP 500 with {} and the network
        // toast shows.
        start(ContactsActivity.class);
        served("LssUsersList");
        assertEquals("请求失败，请检查网络", toast());
        ClaimDetailActivity d = detail("3");
        reply("TireReceipt", "NO", "该理赔尚未验证，不能签收", null);
        click(d, R.id.cd_btSigned);
        served("TireReceipt");
        // The refusal keeps the signed step hidden and the sign button shown.
        assertEquals("该理赔尚未验证，不能签收 审核成功 01", toast() + " " + text(d, R.id.cb_tvtstatus) + " "
                + shown(d, R.id.laysigned, R.id.cd_btSigned));
        replyErrorPage("TireReceipt");
        click(d, R.id.cd_btSigned);
        served("TireReceipt", 2);
        failedVisibly();
        reply("LssUsersSig", "NO", "没有该客户", null);
        // Starting with no uid extra still sends the request, and the refusal message is toasted.
        start(CustomerDetailActivity.class);
        served("LssUsersSig");
        assertEquals("没有该客户", toast());
        replyErrorPage("LssUsersSig");
        start(CustomerDetailActivity.class);
        served("LssUsersSig", 2);
        failedVisibly();
    }
}
