/*
 * Screen for choosing stock query filters (a month, a pattern text and a type text) and for moving
 * to five other screens from a bottom tab row. onCreate reads a token from the application object,
 * binds the views and marks the stock tab as selected; onClick then routes every tap by view id.
 * Tapping the date text opens a month picker that writes the chosen month into tvDate, and the
 * query button later reads that text back. The three checkboxes decide which filters are forwarded
 * to SelectStoreActivity together with the token.
 */
package com.example.asp.senqilin_app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StoreActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView tabStock;
    private TextView tabRebate;
    private TextView tabMine;
    private TextView tabLipei;
    private TextView tabCustomer;
    private TextView topBar;
    private Calendar calendar;
    private Button btnSelect;
    private TextView tvDate;
    private CheckBox chkDate;
    private CheckBox chkPattern;
    private CheckBox chkType;
    private EditText etPattern;
    private EditText etType;
    /**
     * Read once in onCreate and forwarded unchanged as the "token" extra of each query.
     */
    private String token;
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        getWindow().setTitle("即时库存查询");
        // The cast only works if the manifest makes Data the application class; otherwise it
        // throws ClassCastException at startup.
        Data data = (Data) getApplication();
        token = data.getToken();

        calendar = Calendar.getInstance();
        // Must run before the setSelected call below, because the tab fields stay null until
        // bindView assigns them.
        bindView();

        // 设置当前底部Tab选中
        tabStock.setSelected(true);
    }

    /**
     * Looks up every view used later and sends taps on the five tabs, the date text and the query
     * button to this activity's onClick; the checkboxes and edit texts are only read, never
     * listened to.
     */
    private void bindView() {
        tabStock = (TextView) findViewById(R.id.txt_stockt);
        tabRebate = (TextView) findViewById(R.id.txt_rebate);
        tabMine = (TextView) findViewById(R.id.txt_mine);
        tabLipei = (TextView) findViewById(R.id.txt_lipei);
        tabCustomer = (TextView) findViewById(R.id.txt_customers);
        tvDate = (TextView) findViewById(R.id.tvDate);
        btnSelect = (Button) findViewById(R.id.btnSelect);
        chkDate = (CheckBox) findViewById(R.id.chkDate);
        chkPattern = (CheckBox) findViewById(R.id.chkPattern);
        chkType = (CheckBox) findViewById(R.id.chkType);
        etType = (EditText) findViewById(R.id.etType);
        etPattern = (EditText) findViewById(R.id.etPattern);
        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
        tvDate.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
    }

    /**
     * Clears the selected state of all five tabs, so that a following setSelected(true) leaves
     * exactly one tab highlighted.
     */
    public void selected() {
        tabStock.setSelected(false);
        tabRebate.setSelected(false);
        tabMine.setSelected(false);
        tabLipei.setSelected(false);
        tabCustomer.setSelected(false);
    }

    /**
     * Builds a one-button dialog; the null listener means the button just closes the dialog.
     */
    private void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认");
        builder.setMessage(msg);
        builder.setPositiveButton("是", null);
        builder.show();
    }

    @Override
    public void onClick(View v) {

        // Each tab case marks its tab selected and starts the target screen without finishing this
        // one, so Back returns here.
        switch (v.getId()) {
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            case R.id.btnSelect:
                String date = "";
                String type = "";
                String pattern = "";
                // Seven of the eight checkbox combinations are handled; the branches differ only
                // in which of date, pattern and type they fill, and any filter that is not checked
                // keeps its empty string.
                if(chkDate.isChecked() && !chkPattern.isChecked() && !chkType.isChecked()) {
                    // The cast assumes the TextView holds a String; any other CharSequence would
                    // throw ClassCastException.
                    date = (String)tvDate.getText();
                    if(date.equals("当月全部")){
                        Calendar c = Calendar.getInstance();
                        String year = Integer.toString(c.get(Calendar.YEAR));
                        // Calendar.MONTH counts from 0, hence the +1; no zero padding is added, so
                        // month index 2 gives "3", unlike the two-digit month that the picker
                        // writes.
                        String month = Integer.toString(c.get(Calendar.MONTH) + 1);
                        date = year+"-"+month;
                    }else {
                        // Parsing and then formatting again pads a one-digit month to two digits
                        // and drops any text after the month; if parsing fails, the stack trace is
                        // printed and date keeps the raw text.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                        try {
                            Date d = format.parse(date);
                            date = format.format(d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }else if(chkDate.isChecked() && chkPattern.isChecked() && !chkType.isChecked()) {
                    date = (String)tvDate.getText();
                    if(date.equals("当月全部")){
                        Calendar c = Calendar.getInstance();
                        String year = Integer.toString(c.get(Calendar.YEAR));
                        String month = Integer.toString(c.get(Calendar.MONTH) + 1);
                        date = year+"-"+month;
                    }else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                        try {
                            Date d = format.parse(date);
                            date = format.format(d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The pattern is read as typed, so an empty field is sent as an empty string
                    // even though its box is checked.
                    pattern = etPattern.getText().toString();
                }else if(chkDate.isChecked() && !chkPattern.isChecked() && chkType.isChecked()) {
                    date = (String)tvDate.getText();
                    if(date.equals("当月全部")){
                        Calendar c = Calendar.getInstance();
                        String year = Integer.toString(c.get(Calendar.YEAR));
                        String month = Integer.toString(c.get(Calendar.MONTH) + 1);
                        date = year+"-"+month;
                    }else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                        try {
                            Date d = format.parse(date);
                            date = format.format(d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    type = etType.getText().toString();
                }else if(chkDate.isChecked() && chkPattern.isChecked() && chkType.isChecked()) {
                    date = (String)tvDate.getText();
                    if(date.equals("当月全部")){
                        Calendar c = Calendar.getInstance();
                        String year = Integer.toString(c.get(Calendar.YEAR));
                        String month = Integer.toString(c.get(Calendar.MONTH) + 1);
                        date = year+"-"+month;
                    }else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                        try {
                            Date d = format.parse(date);
                            date = format.format(d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    type = etType.getText().toString();
                    pattern = etPattern.getText().toString();
                }else if(!chkDate.isChecked() && chkPattern.isChecked() && chkType.isChecked()) {
                    type = etType.getText().toString();
                    pattern = etPattern.getText().toString();
                }else if(!chkDate.isChecked() && chkPattern.isChecked() && !chkType.isChecked()) {
                    pattern = etPattern.getText().toString();
                }else if(!chkDate.isChecked() && !chkPattern.isChecked() && chkType.isChecked()) {
                    type = etType.getText().toString();
                }else {
                    // With no box checked, the toast is shown and nothing is opened.
                    Toast.makeText(getApplication(), "请选择查询条件", Toast.LENGTH_LONG).show();
                    break;
                }
                // All four extras are always put, so a filter that was not chosen arrives as an
                // empty string rather than being absent.
                Intent intent2 = new Intent();
                intent2.putExtra("token",token);
                intent2.putExtra("date",date);
                intent2.putExtra("type",type);
                intent2.putExtra("pattern",pattern);
                intent2.setClass(this, SelectStoreActivity.class);
                startActivity(intent2);
                break;
            // Opens the month picker; its result only changes tvDate, and nothing is queried until
            // the button is pressed.
            case R.id.tvDate:
                selectMonthTime();
                break;
            default:
                break;
        }

    }

    /**
     * The local calendar hides the field of the same name; it supplies today's year, month and day
     * as the picker's start values and is changed later inside the callback.
     */
    private void selectMonthTime() {
        final Calendar calendar = Calendar.getInstance();
        MonPickerDialog dialog = new MonPickerDialog(StoreActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                // The day is set to the 1st first, so that today's 31st does not roll a shorter
                // month into the next. The day is dropped by the "yyyy-MM" pattern.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, monthOfYear);
                // Once a month is written here, the text no longer equals "当月全部", so the query
                // button uses the parse branch instead of the current-month shortcut.
                String date = DateUtil.clanderTodatetime(calendar, "yyyy-MM");
                tvDate.setText(date);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }
}
