/*
 * Exercises the rebate screens: the monthly list answered by RewardStatList, the sales and
 * contract rebate details, the contract terms pictures and the application form for signing.
 * Helpers build the server replies: replyList gives one day row plus a signed part chosen by
 * count, sized and stand give table rows, and replySigned gives a contract detail with one tier. A
 * detail screen is reached by clicking a button in the first row of the laid-out list; Robolectric
 * only records the started intent, so the test starts that intent itself. cells reads a table's
 * texts in order, each followed by '|'.
 */
package com.example.asp.senqilin_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class RebateTest extends AppTest {

    /** A RewardStatList value with one day row; COUNT null: an unsigned retailer. */
    void replyList(String total, String count) throws Exception {
        // Only a signed retailer gets a signed row; an unsigned one gets SingnedStatus "0" and an
        // empty contractCount.
        JSONArray signed = new JSONArray();
        if (count != null) signed.put(new JSONObject().put("allBarCount", "3").put("allSignedReward", "18"));
        reply("RewardStatList", "OK", "", new JSONObject().put("SingnedStatus", count == null ? "0" : "1")
                .put("contractCount", count == null ? "" : count).put("allReward", total)
                .put("RewardStatList", new JSONArray().put(new JSONObject().put("allBarCount", "3")
                        .put("allSalesReward", "30").put("rk_short_date", "2025-03-05")))
                .put("SingnedRewardList", signed));
    }

    RewardActivity rewards(String count) throws Exception {
        replyList("99", count);
        RewardActivity a = start(RewardActivity.class);
        served("RewardStatList");
        // The ListView makes its rows only when laid out, and row reads the first one.
        layout(a);
        return a;
    }

    static View row(Activity a, int id) {
        // getChildAt(0) is the first row on screen; it is null, and findViewById throws, when the
        // list was not laid out.
        return ((ListView) a.findViewById(R.id.lvReward)).getChildAt(0).findViewById(id);
    }

    static void pick(Activity a, int id, int year, int month) {
        click(a, id);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // MONTH is 1-based here, while DatePicker months start at 0, so (2025, 1) picks January;
        // the day is always 1.
        d.updateDate(year, month - 1, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button's listener posts to the looper, so the picked month shows only after
        // settling.
        settle();
    }

    /** The texts of a detail screen's table (footList, standhead ...), row after row. */
    static String cells(Activity a, int id) {
        StringBuilder sb = new StringBuilder();
        cells((ViewGroup) a.findViewById(id), sb);
        return sb.toString();
    }

    private static void cells(ViewGroup g, StringBuilder sb) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Any child that is not a TextView is cast to ViewGroup and read depth first, e.g. two
            // rows of two texts give "a|b|c|d|".
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
            else cells((ViewGroup) v, sb);
        }
    }

    static JSONObject sized(String size, int count, int each, String date) throws Exception {
        // All numbers are sent as strings, with the subtotal derived: 3 bars at 8 each give
        // salesReward "24".
        return new JSONObject().put("size", size).put("barCount", "" + count).put("reward", "" + each)
                .put("salesReward", "" + count * each).put("rk_short_date", date);
    }

    static JSONArray stand(String... sizeAmount) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < sizeAmount.length; i += 2) {
            // Size and Amount are taken in pairs; an odd count throws on the last size.
            a.put(new JSONObject().put("Size", sizeAmount[i]).put("Amount", sizeAmount[i + 1]));
        }
        return a;
    }

    void replySigned(JSONObject... rows) throws Exception {
        // One tier of 30 and 20 bars a month with 3 and 5 per bar for sizes 15 and 16;
        // signedRowOpens... expects these in the standards table.
        JSONObject tier = new JSONObject().put("singLevel", "30").put("ContractLevel", "20")
                .put("listStand", stand("15", "3", "16", "5"));
        reply("GetSignedRewardDetail", "OK", "", new JSONObject().put("ListSalesReward", new JSONArray(rows))
                .put("listSignedStandList", new JSONArray().put(tier)).put("SignedLevel", "30")
                .put("ContractLevel", "20"));
    }

    @Test
    public void rebateTabListsThisMonthThenTwoPickedMonths() throws Exception {
        replyList("99", "20");
        MenuActivity menu = start(MenuActivity.class);
        click(menu, R.id.txt_rebate);
        RewardActivity a = start(RewardActivity.class, next(menu, RewardActivity.class));
        served("RewardStatList");
        Calendar c = Calendar.getInstance();
        // The first query's month is not zero-padded (March gives "2025-3"), while picked months
        // are sent as "2025-01".
        String month = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
        JSONObject sent = sent("RewardStatList");
        assertEquals(TOKEN, sent.getString("token"));
        assertEquals(month, sent.getString("sDate"));
        assertEquals(month, sent.getString("eDate"));
        // The total shows with two decimals, then the filter controls, then the day row with its
        // reward and count.
        assertTrue(screen(a).startsWith("待返利到账：\n¥99.00\n当月全部\n起始时间\n至\n截止时间\n查询\n2025-03-05\n"
                + "销售返利\n¥30.00\n销量：3条\n"));

        pick(a, R.id.tvSDate, 2025, 1);
        pick(a, R.id.tvEDate, 2025, 3);
        // The new reply is set before the query, so the second answer reports 7.
        replyList("7", "20");
        click(a, R.id.btnSelect);
        served("RewardStatList", 2);
        assertEquals("2025-01", sent("RewardStatList").getString("sDate"));
        assertEquals("2025-03", sent("RewardStatList").getString("eDate"));
        assertEquals("¥7.00", text(a, R.id.tvallReward));
    }

    @Test
    public void rowRewardButtonOpensTheSalesRebateDetail() throws Exception {
        RewardActivity list = rewards(null);
        row(list, R.id.reward_button).performClick();
        Intent intent = next(list, SaleRewardActivity.class);
        reply("RewardStatDetail", "OK", "", new JSONObject().put("saleStand", stand("15", "5", "16", "8"))
                .put("salesRewardList", new JSONArray().put(sized("16", 3, 8, "2025-03-05"))));
        SaleRewardActivity a = start(SaleRewardActivity.class, intent);
        served("RewardStatDetail");
        // The row's rk_short_date is sent as both the start and the end of the detail query.
        assertEquals("2025-03-05", sent("RewardStatDetail").getString("sDate"));
        assertEquals("2025-03-05", sent("RewardStatDetail").getString("eDate"));
        assertEquals(TOKEN, sent("RewardStatDetail").getString("token"));
        assertEquals("2025-03-05", text(a, R.id.tvdate));
        assertEquals("尺寸|销量|单条奖金|小计|", cells(a, R.id.headList));
        // 3 bars at ¥8.00 each give the ¥24.00 subtotal.
        assertEquals("16寸|3条|¥8.00|¥24.00|", cells(a, R.id.salerewardList));
        assertEquals("尺寸|奖励金额(元/条)|", cells(a, R.id.standhead));
        assertEquals("15寸|¥5.00|16寸|¥8.00|", cells(a, R.id.standlist));
    }

    @Test
    public void signedRowOpensTheContractRebateDetailEachLevelUnderItsLabel() throws Exception {
        RewardActivity list = rewards("20");
        row(list, R.id.signed_button).performClick();
        Intent intent = next(list, SignedRewardActivity.class);
        replySigned(sized("15", 2, 3, "2025-03-05"));
        SignedRewardActivity a = start(SignedRewardActivity.class, intent);
        served("GetSignedRewardDetail");
        assertEquals("2025-03-05", sent("GetSignedRewardDetail").getString("sDate"));
        assertEquals("2025-03-05", sent("GetSignedRewardDetail").getString("eDate"));
        assertEquals("签约等级：30条/月", text(a, R.id.tvmysignedLevel));
        assertEquals("合同等级：20条/月", text(a, R.id.tvmycontractLevel));
        assertEquals("15寸|2条|¥3.00|¥6.00|", cells(a, R.id.salerewardList));
        // The contract table puts the signing and contract levels before the sizes, and shows the
        // amounts as 元/条 without ¥.
        assertEquals("签约等级|合同等级|15寸|16寸|", cells(a, R.id.standhead));
        assertEquals("30条/月|20条/月|3元/条|5元/条|", cells(a, R.id.standlist));
    }

    @Test
    public void unsignedRowShowsTheContractTermsPictures() throws Exception {
        RewardActivity list = rewards(null);
        row(list, R.id.tvlingshou).performClick();
        Intent intent = next(list, SignedStandActivity.class);
        // The picture URLs point at the test server, whose /pic/ path answers with a PNG.
        reply("GetContractTerms", "OK", "", new JSONArray().put(new JSONObject().put("pic", url() + "pic/t1.png"))
                .put(new JSONObject().put("pic", url() + "pic/t2.png")));
        SignedStandActivity a = start(SignedStandActivity.class, intent);
        served("GetContractTerms");
        assertEquals(TOKEN, sent("GetContractTerms").getString("token"));
        // The server counts answers by the last path segment, so the pictures are awaited by their
        // file names.
        served("t1.png");
        served("t2.png");
        ViewGroup pics = (ViewGroup) a.findViewById(R.id.layPic);
        assertEquals(2, pics.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView iv = (ImageView) pics.getChildAt(i);
            // A picture may be set after its answer arrives, so the looper is run until a drawable
            // appears or 5 seconds pass.
            long deadline = System.currentTimeMillis() + 5000;
            while (iv.getDrawable() == null && System.currentTimeMillis() < deadline) settle();
            assertEquals(2, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void unsignedRowAppliesToSignAndReturnsToTheRebates() throws Exception {
        RewardActivity list = rewards(null);
        row(list, R.id.nosigned_button).performClick();
        ToSignedActivity a = start(ToSignedActivity.class, next(list, ToSignedActivity.class));
        // The first six entries match ids and keys by position: name, phone, sales, card name,
        // card number, message.
        String[] form = {"王五", "13912345678", "50", "王五", "6228480000000000000", "希望签约"};
        int[] ids = {R.id.etname, R.id.ettel, R.id.etsales, R.id.etcardname, R.id.etcard, R.id.etmessage};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], form[i]);
        reply("ToApplySigned", "OK", "签约申请已提交", "");
        click(a, R.id.btn_submit);
        served("ToApplySigned");
        String[] keys = {"uName", "uTel", "uSales", "cName", "uCard", "uMessage"};
        for (int i = 0; i < keys.length; i++) assertEquals(form[i], sent("ToApplySigned").getString(keys[i]));
        assertEquals(TOKEN, sent("ToApplySigned").getString("token"));
        assertEquals("签约申请已提交", toast());
        // A successful application returns to the rebate list.
        next(a, RewardActivity.class);
    }

    @Test
    public void signedAndUnsignedRowLayoutsAndThePercentage() throws Exception {
        // 3 bars against a minimum of 40 is 7.5%, shown as 7% with progress 7, so the fraction is
        // cut and not rounded.
        RewardActivity a = rewards("40");
        assertEquals(View.VISIBLE, row(a, R.id.laysignedreward).getVisibility());
        assertEquals(View.GONE, row(a, R.id.laynosigned).getVisibility());
        assertEquals("¥18.00", ((TextView) row(a, R.id.tvallSignedReward)).getText().toString());
        assertEquals("3条", ((TextView) row(a, R.id.tvallBarCount2)).getText().toString());
        assertEquals("月最低售卖40条", ((TextView) row(a, R.id.tvcontractCount)).getText().toString());
        assertEquals("7%", ((TextView) row(a, R.id.tvpercent)).getText().toString());
        assertEquals(7, ((ProgressBar) row(a, R.id.progressBar)).getProgress());

        // A second start with an unsigned reply swaps which of the two row layouts shows.
        a = rewards(null);
        assertEquals(View.GONE, row(a, R.id.laysignedreward).getVisibility());
        assertEquals(View.VISIBLE, row(a, R.id.laynosigned).getVisibility());
    }

    @Test
    public void totalsRowsOfBothDetailTables() throws Exception {
        // Totals: 2 + 3 = 5 bars and 16 + 30 = 46, shown as ¥46.00; tvdate shows the last row's
        // date.
        reply("RewardStatDetail", "OK", "", new JSONObject().put("saleStand", new JSONArray()).put(
                "salesRewardList", new JSONArray().put(sized("16", 2, 8, "2025-03")).put(sized("17", 3, 10, "2025-04"))));
        Activity a = start(SaleRewardActivity.class);
        served("RewardStatDetail");
        assertEquals("合计|5条|--|¥46.00|", cells(a, R.id.footList));
        assertEquals("2025-04", text(a, R.id.tvdate));

        // 2 × 5 + 3 × 6 = 28; the contract table's total is shown as ¥28, without decimals.
        replySigned(sized("16", 2, 5, "2025-03"), sized("17", 3, 6, "2025-04"));
        a = start(SignedRewardActivity.class);
        served("GetSignedRewardDetail");
        assertEquals("合计|5条|--|¥28|", cells(a, R.id.footList));
        assertEquals("2025-04", text(a, R.id.tvdate));
    }

    @Test
    public void monthQueryIsRefusedWithoutBothMonths() throws Exception {
        RewardActivity a = rewards("20");
        // With no month picked the query is refused; then only the end month is picked, and on a
        // new screen only the start month.
        click(a, R.id.btnSelect);
        assertEquals("请选择查询时间", toast());
        pick(a, R.id.tvEDate, 2025, 3);
        // The toast is cleared so the same text proves that a new toast was shown.
        ShadowToast.reset();
        click(a, R.id.btnSelect);
        assertEquals("请选择查询时间", toast());

        // A fresh activity is needed because the old one still holds its end month.
        a = start(RewardActivity.class);
        pick(a, R.id.tvSDate, 2025, 1);
        ShadowToast.reset();
        click(a, R.id.btnSelect);
        assertEquals("请选择查询时间", toast());
    }

    @Test
    public void applyFormChecksInTheirOrder() throws Exception {
        ToSignedActivity a = start(ToSignedActivity.class);
        // Each step fills one more field and expects the next message, so the order is name,
        // phone, phone format, card name, card number, card format. Both "1234567890123456" and
        // the accepted "9559912345678901" have 16 digits, so the card check goes beyond length.
        String[][] steps = {
                {"", "姓名不能为空"}, {"王五", "联系方式不能为空"}, {"10012345678", "手机号码格式错误"},
                {"13912345678", "银行卡姓名不能为空"}, {"王五", "银行卡号不能为空"}, {"62284000", "银行卡号格式错误"},
                {"1234567890123456", "银行卡号格式错误"}};
        // Id 0 types nothing: the first step submits the empty form.
        int[] ids = {0, R.id.etname, R.id.ettel, R.id.ettel, R.id.etcardname, R.id.etcard, R.id.etcard};
        for (int i = 0; i < steps.length; i++) {
            if (ids[i] != 0) type(a, ids[i], steps[i][0]);
            click(a, R.id.btn_submit);
            assertEquals(steps[i][1], toast());
        }
        // No refused step reached the server.
        assertFalse(wasSent("ToApplySigned"));
        type(a, R.id.etcard, "9559912345678901");
        reply("ToApplySigned", "OK", "ok", "");
        click(a, R.id.btn_submit);
        served("ToApplySigned");
        assertEquals("9559912345678901", sent("ToApplySigned").getString("uCard"));
    }

    @Test
    public void nonOkAnswersAreToastedAndStay() throws Exception {
        reply("RewardStatList", "NO", "登录已失效，请重新登录", "");
        RewardActivity list = start(RewardActivity.class);
        served("RewardStatList");
        assertEquals("登录已失效，请重新登录", toast());
        assertNull(((ListView) list.findViewById(R.id.lvReward)).getAdapter());

        reply("GetSignedRewardDetail", "NO", "您尚未签约", "");
        SignedRewardActivity signed = start(SignedRewardActivity.class);
        served("GetSignedRewardDetail");
        assertEquals("您尚未签约", toast());
        assertEquals("", text(signed, R.id.tvmysignedLevel));

        ToSignedActivity a = start(ToSignedActivity.class);
        // Sales and message stay empty, yet the request is sent, so the form does not require
        // them.
        int[] ids = {R.id.etname, R.id.ettel, R.id.etcardname, R.id.etcard};
        String[] form = {"王五", "13912345678", "王五", "6228480000000000000"};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], form[i]);
        reply("ToApplySigned", "NO", "您已提交签约申请，请等待审核", "");
        click(a, R.id.btn_submit);
        served("ToApplySigned");
        assertEquals("您已提交签约申请，请等待审核", toast());
        replyErrorPage("ToApplySigned");
        click(a, R.id.btn_submit);
        served("ToApplySigned", 2);
        failedVisibly();
        // Neither the refusal nor the failed request leaves the form.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
