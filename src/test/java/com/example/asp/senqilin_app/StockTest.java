/*
 * Covers the stock screens reached from MenuActivity: stock in and out by scanned barcode, the
 * stock query and history forms, and the two table screens they open. scan plays the scanner by
 * answering the activity's request for result. pick drives the latest date dialog. row and table
 * build the JSON answers that the table screens get through reply. menuOpens chains start, tap, an
 * optional scan and the next started activity, so each test begins on the screen the menu really
 * opened, with the intent that screen built.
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

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class StockTest extends AppTest {

    /** Checks that A asked the scanner with REQUEST and hands CODE back (null: the scanner closed without one). */
    static void scan(Activity a, int request, String code) {
        // The request code tells which scan this was: 1 for stock in and for the rescan button, 2
        // for stock out. The second queue call drops the same start from the plain
        // started-activity list.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(request, asked.requestCode);
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(asked.intent, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? null : new Intent().putExtra("result", code));
        settle();
    }

    static void pick(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so the 1-based month is lowered by one before OK is
        // pressed.
        d.updateDate(year, month - 1, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Counts travel as strings. stockRatio is x and date is d, so an asserted 0.25 or 2025-03 can
     * only come from the screen's own sales/stock division and from short_date.
     */
    static JSONObject row(String spec, String pattern, int in, int out) throws Exception {
        return new JSONObject().put("sPec", spec).put("pattern", pattern).put("barcount", "" + in)
                .put("monSales", "" + out).put("stockRatio", "x").put("date", "d").put("short_date", "2025-03");
    }

    static JSONObject table(JSONObject... rows) throws Exception {
        return new JSONObject().put("allcount", "" + rows.length).put("allsales", "0")
                .put("storeList", new JSONArray(rows)).put("storeCKList", new JSONArray());
    }

    /**
     * A request of 0 means the menu item opens its screen directly, with no scan.
     */
    static <T extends Activity> T menuOpens(int id, Class<T> cls, int request, String code) {
        MenuActivity menu = start(MenuActivity.class);
        click(menu, id);
        if (request > 0) scan(menu, request, code);
        return start(cls, next(menu, cls));
    }

    /**
     * The screen sends the scanned code with the token as soon as it opens. The reply's message is
     * empty, so the shown success text comes from the screen itself. Its submit button rescans
     * with request 1 and sends the new code as a second call.
     */
    void capture(int menuId, Class<? extends Activity> cls, int request, String name, String done) throws Exception {
        reply(name, "OK", "", "");
        Activity a = menuOpens(menuId, cls, request, "2009000001");
        served(name);
        assertEquals(TOKEN, sent(name).getString("token"));
        assertEquals("2009000001", sent(name).getString("uCode"));
        assertEquals("条码：2009000001" + done, text(a, R.id.tvResult));
        click(a, R.id.btn_submit);
        scan(a, 1, "2009000002");
        served(name, 2);
        assertEquals("2009000002", sent(name).getString("uCode"));
        assertEquals("条码：2009000002" + done, text(a, R.id.tvResult));
    }

    @Test
    public void stockInSendsEachScannedCode() throws Exception {
        capture(R.id.ruku, CaptureResultActivity.class, 1, "InStore", "入库成功");
    }

    @Test
    public void stockOutSendsEachScannedCode() throws Exception {
        capture(R.id.chuku, CaptureChukuRActivity.class, 2, "OutStore", "出库成功");
    }

    @Test
    public void stockQueryShowsTheTable() throws Exception {
        Activity store = menuOpens(R.id.kucun, StoreActivity.class, 0, null);
        click(store, R.id.chkDate);
        click(store, R.id.tvDate);
        pick(2025, 3, 9);
        // Picking 9 March shows only the month, zero-padded: 2025-03.
        assertEquals("2025-03", text(store, R.id.tvDate));
        click(store, R.id.chkType);
        type(store, R.id.etType, "205/55R16");
        click(store, R.id.btnSelect);
        reply("SelectStore", "OK", "", table(row("205/55R16", "SP01", 4, 1)));
        Activity result = start(SelectStoreActivity.class, next(store, SelectStoreActivity.class));
        served("SelectStore");
        JSONObject q = sent("SelectStore");
        // Pattern is unticked, so uPattern goes out empty, and the first page is 1.
        assertEquals("2025-03|205/55R16||1|" + TOKEN, q.getString("uDate") + "|" + q.getString("uSpec") + "|"
                + q.getString("uPattern") + "|" + q.getString("uPage") + "|" + q.getString("token"));
        String s = screen(result);
        // Shown in order: the month, the row count, the column titles, then per row the date,
        // spec, pattern, stock, sales and sales/stock, 1/4 = 0.25.
        assertTrue(s, s.contains("2025-03\n共1条\n日期\n规格\n花纹\n库存\n月销量\n销存比\n"
                + "2025-03\n205/55R16\nSP01\n4\n1\n0.25\n"));
    }

    @Test
    public void stockHistoryShowsTheTable() throws Exception {
        Activity history = menuOpens(R.id.lishi, HistoryActivity.class, 0, null);
        click(history, R.id.hs_tvsdate);
        pick(2025, 1, 5);
        click(history, R.id.hs_tvedate);
        pick(2025, 3, 31);
        click(history, R.id.hs_btsubmit);
        reply("HistoryStore", "OK", "", table(row("205/55R16", "SP01", 4, 1)));
        Activity result = start(SelectHistoryActivity.class, next(history, SelectHistoryActivity.class));
        served("HistoryStore");
        JSONObject q = sent("HistoryStore");
        // History sends full dates as y-M-d without zero padding: 2025-1-5.
        assertEquals("2025-1-5|2025-3-31|1|" + TOKEN, q.getString("sDate") + "|" + q.getString("eDate") + "|"
                + q.getString("uPage") + "|" + q.getString("token"));
        String s = screen(result);
        // History adds a balance column, in minus out: 4 - 1 = 3.
        assertTrue(s, s.contains("共1条\n月份\n规格\n花纹\n入库\n出库\n结余\n销存比\n"
                + "2025-03\n205/55R16\nSP01\n4\n1\n3\n0.25\n"));
    }

    @Test
    public void aScanWithoutResultOpensAndSendsNothing() throws Exception {
        MenuActivity menu = start(MenuActivity.class);
        click(menu, R.id.ruku);
        // Cancelled scans from the menu open no screen.
        scan(menu, 1, null);
        click(menu, R.id.chuku);
        scan(menu, 2, null);
        assertNull(shadowOf(menu).getNextStartedActivity());
        reply("InStore", "OK", "", "");
        Activity capture = start(CaptureResultActivity.class, new Intent().putExtra("result", "2009000001"));
        served("InStore");
        // With a NO answer waiting, the rescan is cancelled. Half a second later the first code's
        // success still shows, so the cancelled rescan changed nothing on screen.
        reply("InStore", "NO", "again", "");
        click(capture, R.id.btn_submit);
        scan(capture, 1, null);
        Thread.sleep(500);
        settle();
        assertEquals("条码：2009000001入库成功", text(capture, R.id.tvResult));
    }

    /**
     * Ticks the boxes, searches, then unticks them, so each call starts with every box clear. It
     * returns the date, type and pattern extras of the opened screen, or null when nothing opened.
     */
    String[] query(StoreActivity store, int... boxes) {
        for (int id : boxes) click(store, id);
        click(store, R.id.btnSelect);
        for (int id : boxes) click(store, id);
        Intent i = shadowOf(store).getNextStartedActivity();
        return i == null ? null : new String[]{i.getStringExtra("date"), i.getStringExtra("type"),
                i.getStringExtra("pattern")};
    }

    @Test
    public void storeSendsOnlyTheCheckedCriteria() throws Exception {
        StoreActivity store = start(StoreActivity.class);
        type(store, R.id.etType, "T");
        type(store, R.id.etPattern, "P");
        // With no box ticked, nothing opens and a toast asks for a criterion, although both text
        // fields hold text.
        assertNull(query(store));
        assertEquals("请选择查询条件", toast());
        // Only ticked criteria carry their text. The others are empty strings, not the typed
        // value.
        assertEquals("[, , P]", Arrays.toString(query(store, R.id.chkPattern)));
        assertEquals("[, T, ]", Arrays.toString(query(store, R.id.chkType)));
        assertEquals("[, T, P]", Arrays.toString(query(store, R.id.chkType, R.id.chkPattern)));
        Calendar c = Calendar.getInstance();
        // With chkDate ticked but no date picked, the date is the current month with no zero
        // padding (year then -3 in March), unlike a picked month.
        String month = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
        assertEquals("[" + month + ", , ]", Arrays.toString(query(store, R.id.chkDate)));
        click(store, R.id.tvDate);
        pick(2025, 11, 30);
        assertEquals("[2025-11, , P]", Arrays.toString(query(store, R.id.chkDate, R.id.chkPattern)));
        assertEquals("[2025-11, T, ]", Arrays.toString(query(store, R.id.chkDate, R.id.chkType)));
        assertEquals("[2025-11, T, P]", Arrays.toString(
                query(store, R.id.chkDate, R.id.chkType, R.id.chkPattern)));
    }

    @Test
    public void historyRefusesUnchangedDates() throws Exception {
        HistoryActivity history = start(HistoryActivity.class);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Both fields start at today as yyyy-MM-dd, and submitting them unchanged is refused.
        assertEquals(today, text(history, R.id.hs_tvsdate));
        click(history, R.id.hs_btsubmit);
        assertEquals("请选择查询日期", toast());
        assertNull(shadowOf(history).getNextStartedActivity());
        click(history, R.id.hs_tvedate);
        pick(2025, 12, 1);
        click(history, R.id.hs_btsubmit);
        Intent i = next(history, SelectHistoryActivity.class);
        // Changing only the end date is enough. The start keeps today's padded text, while the
        // picked end is unpadded, 2025-12-1.
        assertEquals(today + "|2025-12-1", i.getStringExtra("sDate") + "|" + i.getStringExtra("eDate"));
    }

    @Test
    public void tablesComputeRatioAndBalance() throws Exception {
        JSONObject rows = table(row("A", "a", 0, 2), row("B", "b", 0, 0), row("C", "c", 3, 3));
        reply("SelectStore", "OK", "", rows);
        Activity store = start(SelectStoreActivity.class);
        served("SelectStore");
        String s = screen(store);
        // Ratios are plain double division: 2 sold of 0 stock shows Infinity, 0 of 0 shows NaN,
        // and 3 of 3 shows 1.0.
        assertTrue(s, s.contains("A\na\n0\n2\nInfinity\n2025-03\nB\nb\n0\n0\nNaN\n2025-03\nC\nc\n3\n3\n1.0\n"));
        reply("HistoryStore", "OK", "", rows);
        Activity history = start(SelectHistoryActivity.class);
        served("HistoryStore");
        s = screen(history);
        // The balance can go negative: 0 in and 2 out gives -2.
        assertTrue(s, s.contains("A\na\n0\n2\n-2\nInfinity\n2025-03\nB\nb\n0\n0\n0\nNaN\n2025-03\nC\nc\n3\n3\n0\n1.0\n"));
    }

    @Test
    public void aRefusedOrFailedAnswerIsShown() throws Exception {
        reply("InStore", "NO", "条码2009000001已入库", "");
        Activity in = start(CaptureResultActivity.class, new Intent().putExtra("result", "2009000001"));
        served("InStore");
        // A NO answer's message is shown both in the result text and as a toast.
        assertEquals("条码2009000001已入库", text(in, R.id.tvResult));
        assertEquals("条码2009000001已入库", toast());
        // No answer is set for OutStore, so the network toast follows.
        start(CaptureChukuRActivity.class, new Intent().putExtra("result", "2001000001"));
        served("OutStore");
        assertEquals("请求失败，请检查网络", toast());
        reply("SelectStore", "NO", "令牌无效", "");
        Activity store = start(SelectStoreActivity.class);
        served("SelectStore");
        assertEquals("令牌无效", toast());
        // A refused query shows no table, not even its 共 count line.
        assertFalse(screen(store).contains("共"));
        start(SelectHistoryActivity.class);
        served("HistoryStore");
        assertEquals("请求失败，请检查网络", toast());
        replyErrorPage("HistoryStore");
        start(SelectHistoryActivity.class);
        served("HistoryStore", 2);
        failedVisibly();
    }
}
