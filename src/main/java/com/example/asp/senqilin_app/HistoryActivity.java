/*
 * Lets the user pick a start and an end date for a history query and passes them, with the session
 * token, to SelectHistoryActivity. Both text fields start at today's date in yyyy-MM-dd form.
 * Tapping either field opens a DatePickerDialog whose listener writes the chosen date back and
 * sets the picked flag. The submit case in onClick reads both field texts and either refuses with
 * a toast or starts the query screen. One Calendar is shared by both pickers, so each dialog opens
 * on the last date picked in either.
 */
package com.example.asp.senqilin_app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HistoryActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView hs_tvsdate,hs_tvedate,tabStock,tabRebate, tabMine, tabLipei, tabCustomer;
    private Button hs_btsubmit;
    private String token,date;
    private Calendar calendar;
    /**
     * Set by either date listener and never cleared, so after one pick every later submit goes
     * through.
     */
    private boolean picked;//是否已选过日期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        hs_tvsdate=(TextView)findViewById(R.id.hs_tvsdate);
        hs_tvedate=(TextView)findViewById(R.id.hs_tvedate);
        hs_btsubmit=(Button)findViewById(R.id.hs_btsubmit);

        // The formatted current date is kept in date so the submit check can compare the fields
        // against it; SimpleDateFormat uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        date = formatter.format(curDate);
        // Starts at the current time; both pickers take their initial year, month and day from it.
        calendar = Calendar.getInstance();

        Data data = (Data) getApplication();
        token = data.getToken();

        // Both fields start at today's string; until a date is picked the submit check treats
        // that as "no date chosen".
        hs_tvedate.setText(date);
        hs_tvsdate.setText(date);

        hs_tvsdate.setOnClickListener(this);
        hs_tvedate.setOnClickListener(this);
        hs_btsubmit.setOnClickListener(this);

        bindView();
        // This screen highlights the stock tab, the tab of MenuActivity, whose history entry opens
        // it.
        tabStock.setSelected(true);
    }

    private void bindView() {
        tabStock = (TextView) findViewById(R.id.txt_stockt);
        tabRebate = (TextView) findViewById(R.id.txt_rebate);
        tabMine = (TextView) findViewById(R.id.txt_mine);
        tabLipei = (TextView) findViewById(R.id.txt_lipei);
        tabCustomer = (TextView) findViewById(R.id.txt_customers);

        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock=new Intent();
                intentStock.setClass(this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward=new Intent();
                intentReward.setClass(this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine=new Intent();
                intentMine.setClass(this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim=new Intent();
                intentClaim.setClass(this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom=new Intent();
                intentCustom.setClass(this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            case R.id.hs_tvsdate:
                // The dialog opens at the calendar's current date; startDateSet receives the date
                // the user confirms.
                DatePickerDialog datePickerDialog=new DatePickerDialog(this,startDateSet,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get
                        (Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            case R.id.hs_tvedate:
                DatePickerDialog datePickerDialog2=new DatePickerDialog(this,endDateSet,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get
                        (Calendar.DAY_OF_MONTH));
                datePickerDialog2.show();
                break;
            case R.id.hs_btsubmit:
                String sDate=hs_tvsdate.getText().toString();
                String eDate=hs_tvedate.getText().toString();
                // Submit is refused only while no date was picked and both fields still hold the
                // initial string, so picking today is a query too.
                if(!picked&&sDate.equals(date)&&eDate.equals(date)){
                    Toast.makeText(getApplication(),"请选择查询日期",Toast.LENGTH_LONG).show();
                }else{
                    // The dates are passed exactly as the fields display them, together with the
                    // token read from the application object in onCreate.
                    Intent intent=new Intent();
                    intent.setClass(this,SelectHistoryActivity.class);
                    intent.putExtra("token",token);
                    intent.putExtra("sDate",sDate);
                    intent.putExtra("eDate",eDate);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Writes the chosen date into the shared calendar so the next picker opens on it, then shows
     * it in the start field. Calendar months are zero-based, hence the +1, and the parts are not
     * zero-padded, so month index 2 and day 7 give "-3-7" after the year.
     */
    DatePickerDialog.OnDateSetListener startDateSet=new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR,year);
            calendar.set(Calendar.MONTH,monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            String str=year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
            hs_tvsdate.setText(str);
            picked=true;
        }
    };

    /**
     * Works like startDateSet but fills the end field; it updates the same calendar, so the start
     * picker then opens on this date too.
     */
    DatePickerDialog.OnDateSetListener endDateSet=new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR,year);
            calendar.set(Calendar.MONTH,monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            String str=year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
            hs_tvedate.setText(str);
            picked=true;
        }
    };
}
