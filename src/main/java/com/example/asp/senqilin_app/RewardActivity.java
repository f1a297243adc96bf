/*
 * Shows reward statistics for a month range as a list under a bottom tab bar. onCreate takes the
 * token from the Data application object, shows a progress dialog and requests the list at once;
 * btnSelect repeats the request with months picked through selectMonthTime. A successful reply is
 * parsed into one map per day in the shared data field, then a new MyAdapter is built over it.
 * MyAdapter fills each row from data and wires row buttons to detail screens, passing the row's
 * date as both ends of the range.
 */
package com.example.asp.senqilin_app;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView lvReward;
    private TextView tvCurDate;
    private TextView tvSDate;
    private TextView tabMine;
    private TextView tabCustomer;
    private TextView tabRebate;
    private TextView tabLipei;
    private TextView tabStock;
    private TextView tvEDate;
    private TextView tvallReward;
    /**
     * Reassigned on each btnSelect click; callbacks cancel whichever dialog the field holds when
     * the reply arrives.
     */
    private ProgressDialog pd;
    private Button btnSelect;

    private MyAdapter adapter;
    /**
     * Filled only by a successful reply; MyAdapter reads the field directly, which is why the
     * adapter is built only after it is set.
     */
    private List<Map<String, Object>> data;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        // The Application object is cast to Data; the token it holds is sent with every request.
        Data data = (Data) getApplication();
        token = data.getToken();

        tvCurDate = (TextView) findViewById(R.id.tvCurDate);
        //起始日期
        tvSDate = (TextView) findViewById(R.id.tvSDate);
        //结束日期
        tvEDate = (TextView) findViewById(R.id.tvEDate);
        lvReward = (ListView) findViewById(R.id.lvReward);
        btnSelect = (Button) findViewById(R.id.btnSelect);
        tvallReward=(TextView)findViewById(R.id.tvallReward);

        // tvCurDate has no case in onClick, so its clicks reach only the default branch.
        tvCurDate.setOnClickListener(this);
        tvSDate.setOnClickListener(this);
        tvEDate.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
//底部Tab
        bindView();
        // Marks the rebate tab as current; bindView must run first because it looks up tabRebate.
        tabRebate.setSelected(true);

        //加载进度条
        pd = ProgressDialog.show(this, "正在获取...", "请等待...", true, false);
        pd.setCancelable(true);
        pd.show();

        asyncHttpClientPost();

    }

    /**
     * Builds {"token","sDate","eDate"} from the three date fields and posts it to
     * api/Lss/RewardStatList; called from onCreate and from btnSelect.
     */
    public void asyncHttpClientPost() {
        String baseUrl=getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl+"api/Lss/RewardStatList";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            //起始日期
            String curdate = tvCurDate.getText().toString();
            String sdate = tvSDate.getText().toString();
            //结束日期
            String edate = tvEDate.getText().toString();

            // && binds tighter than ||, so this runs when both current-date and start fields hold
            // their placeholder text, or whenever the end field does; then the current month is
            // used for both bounds. MONTH is zero-based, hence +1, and it is not padded: MONTH 2
            // gives "3", where the picker writes "03".
            if(curdate.equals("当月全部")&&sdate.equals("起始时间")||edate.equals("截止时间")) {
                Calendar calendar = Calendar.getInstance();
                String year = Integer.toString(calendar.get(Calendar.YEAR));
                String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
                sdate = year + "-" + month;
                edate = year + "-" + month;
            }
            jsonObject.put("sDate", sdate);
            jsonObject.put("eDate", edate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result",response.toString());
                    String result = response.getString("result");
                    String message = response.getString("message");
                    if(result.equals("OK")){
                        // "value" is itself a JSON string holding the totals and both arrays, so
                        // it is parsed a second time.
                        String value = response.getString("value");
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        JSONObject jsonStore = new JSONObject(value);

                        String SingnedStatus = jsonStore.getString("SingnedStatus");
                        String contractCount =jsonStore.getString("contractCount");
                        String allReward = jsonStore.getString("allReward");
                        String RewardStatList = jsonStore.getString("RewardStatList");
                        String SingnedReward = jsonStore.getString("SingnedRewardList");//晾晒返点
                        // ".00" is appended to the raw string, e.g. "120" shows as "¥120.00".
                        tvallReward.setText("¥"+allReward+".00");//待返点到账总价
                        JSONArray arrRewardStatList = new JSONArray(RewardStatList);
                        JSONArray arrSingnedReward = new JSONArray(SingnedReward);

                         // One row per RewardStatList entry; day fields come from the entry, while
                         // SingnedStatus, contractCount and allReward are copied into every row.
                         for(int i=0; i<arrRewardStatList.length(); i++){
                            JSONObject objRewardStatList = arrRewardStatList.getJSONObject(i);
                             String allBarCount = objRewardStatList.getString("allBarCount");//单日总晾晒条数
                             String allSalesReward = objRewardStatList.getString("allSalesReward");//单日总销售返点
                             String rk_short_date = objRewardStatList.getString("rk_short_date");//单日日期
                             String allBarCount2 = "";			//单日总签收条数
                             String allSignedReward = "";//签收总返点
                            // A non-empty signed list is read at the same index i, so a signed
                            // list shorter than the stat list makes getJSONObject throw and ends
                            // in the error toast; an empty one leaves both signed fields as "",
                            // which getView treats as no signed data.
                            if (arrSingnedReward.length() > 0) {
                                JSONObject objSingnedReward = arrSingnedReward.getJSONObject(i);
                                allBarCount2 = objSingnedReward.getString("allBarCount");
                                allSignedReward = objSingnedReward.getString("allSignedReward");
                            }

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("SingnedStatus", SingnedStatus);
                            map.put("contractCount", contractCount);
                            map.put("allReward", allReward);//本月总返点
                            map.put("allBarCount", allBarCount);//单日晾晒条数
                            map.put("allSalesReward", allSalesReward);//总销售返点
                            map.put("rk_short_date", rk_short_date);//单日日期
                            map.put("allBarCount2", allBarCount2);//单日签收条数
                            map.put("allSignedReward", allSignedReward);//签收总返点
                            list.add(map);
                        }

                        // The list must be in place before the adapter is created, since getCount
                        // and getView read this field.
                        data = list;
                        adapter = new MyAdapter(RewardActivity.this);
                        lvReward.setAdapter(adapter);
                        pd.cancel();

                    }else {
                        // A non-"OK" result shows the server message and leaves any earlier list
                        // on screen.
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    pd.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Delegates so both failure variants show the same toast and close the dialog.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * 日期选择
     *
     * @param datetype
     */
    private void selectMonthTime(final String datetype) {
        // Seeds the MonPickerDialog with today; the chosen month is written as "yyyy-MM" into the
        // start field for "sdate" or the end field for "edate", and any other datetype changes
        // nothing.
        final Calendar calendar = Calendar.getInstance();
        /**
         * 月份选择
         */
        new MonPickerDialog(RewardActivity.this, DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);                  //year是DataPick的years值
                        calendar.set(Calendar.DAY_OF_MONTH, 1);             //先设为1日，免得月末日期滚入下个月
                        calendar.set(Calendar.MONTH, monthOfYear);          //monthOfYear是DataPick的monthOfYear值
                        String date = DateUtil.clanderTodatetime(calendar,"yyyy-MM");

                       if (datetype.equals("sdate")) {
                            tvSDate.setText(date);
                        } else if (datetype.equals("edate")) {
                            tvEDate.setText(date);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Row adapter over the activity's data field; rows are recycled, with their view lookups
     * cached in a ViewHolder kept as the view tag.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.reward_list, null);

                holder.tvrk_short_date = (TextView) convertView
                        .findViewById(R.id.tvrk_short_date);

                holder.tvallSalesReward = (TextView) convertView
                        .findViewById(R.id.tvallSalesReward);

                holder.tvallBarCount = (TextView) convertView
                        .findViewById(R.id.tvallBarCount);

                holder.tvallSignedReward = (TextView) convertView
                        .findViewById(R.id.tvallSignedReward);

                holder.tvpercent = (TextView) convertView
                        .findViewById(R.id.tvpercent);

                holder.tvallBarCount2 = (TextView) convertView
                        .findViewById(R.id.tvallBarCount2);

                holder.tvcontractCount = (TextView) convertView
                        .findViewById(R.id.tvcontractCount);

                holder.tvallReward = (TextView) convertView
                        .findViewById(R.id.tvallReward);

                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

                holder.reward_button = (LinearLayout) convertView
                        .findViewById(R.id.reward_button);
                holder.signed_button = (LinearLayout) convertView
                        .findViewById(R.id.signed_button);

                holder.laysignedreward = (LinearLayout) convertView
                        .findViewById(R.id.laysignedreward);

                holder.laynosigned=(LinearLayout)convertView
                        .findViewById(R.id.laynosigned);
                holder.tvlingshou=(TextView)convertView.findViewById(R.id.tvlingshou);
                holder.nosigned_button=(LinearLayout)convertView.findViewById(R.id.nosigned_button);

                // Storing the holder as the tag lets recycled views skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String allSalesReward = (String) data.get(position).get("allSalesReward");
            String allSignedReward = (String) data.get(position).get("allSignedReward");
            String allBarCount = (String) data.get(position).get("allBarCount");
            String allBarCount2 = (String) data.get(position).get("allBarCount2");
            String contractCount = (String) data.get(position).get("contractCount");
            final String allReward = (String) data.get(position).get("allReward");
            final String short_date = (String) data.get(position).get("rk_short_date");
            holder.tvrk_short_date.setText(short_date);

            holder.tvallSalesReward.setText("¥" + allSalesReward + ".00");
            holder.tvallBarCount.setText("销量：" + allBarCount + "条");
            holder.tvallReward.setText("¥" + allReward + ".00");

            // A row with an empty signed count or contract count hides the signed layout and
            // offers the pending-sign actions; otherwise it shows signed figures and hides the
            // pending layout.
            if (allBarCount2.equals("") || contractCount.equals(""))
            {
                holder.laysignedreward.setVisibility(View.GONE);
                // Sends taps to the activity's onClick, which opens SignedStandActivity with the
                // start and end field values rather than this row's date.
                holder.tvlingshou.setOnClickListener(RewardActivity.this);
                holder.nosigned_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intentSignedButton = new Intent();
                        intentSignedButton.setClass(RewardActivity.this, ToSignedActivity.class);
                        startActivity(intentSignedButton);
                    }
                });
            }
            else {

                holder.tvallSignedReward.setText("¥"+ allSignedReward+".00");
                holder.tvallBarCount2.setText(allBarCount2 + "条");
                holder.tvcontractCount.setText("月最低售卖" + contractCount + "条");

                // Signed count over monthly minimum as a truncated percentage: 37 of 120 gives
                // 30.83, shown as 30. Counts above the minimum exceed 100, e.g. 150 of 100 gives
                // 150, and setProgress clamps that to the bar's max.
                int per = (int) ((Double.parseDouble(allBarCount2) / Double.parseDouble(contractCount)) * 100);
                holder.tvpercent.setText(String.valueOf(per)+ "%");
                holder.progressBar.setProgress(per);
                holder.laynosigned.setVisibility(View.GONE);
                holder.signed_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentSigned = new Intent();
                        // The same date as both bounds limits the detail screen to this row's day.
                        intentSigned.putExtra("sDate", short_date);
                        intentSigned.putExtra("eDate", short_date);
                        intentSigned.setClass(RewardActivity.this, SignedRewardActivity.class);
                        startActivity(intentSigned);


                    }
                });
            }

            // Set on every row whichever branch ran, replacing the listener a recycled view
            // carried.
            holder.reward_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentSale = new Intent();
                    intentSale.putExtra("sDate", short_date);
                    intentSale.putExtra("eDate", short_date);
                    intentSale.setClass(RewardActivity.this, SaleRewardActivity.class);
                    startActivity(intentSale);

                }
            });


            return convertView;

        }
    }

    /**
     * Static, so it holds no reference to the activity; one instance per inflated row view.
     */
    static class ViewHolder {
        public TextView tvrk_short_date;	//日期
        public TextView tvallSalesReward;	//销售返点
        public TextView tvallBarCount2;		//签收条数
        public TextView tvallSignedReward;	//签收返点
        public TextView tvcontractCount;	//月最低售卖
        public TextView tvallBarCount;		//销量
        public TextView tvpercent;			//百分比
        public TextView tvallReward;		//总计
        public ProgressBar progressBar;		//进度条

        public LinearLayout reward_button;	//销售返点
        public LinearLayout signed_button;	//签收返点
        public LinearLayout laysignedreward;	//签收返点布局
        public LinearLayout laynosigned;	//待签收布局
        public LinearLayout nosigned_button;    //待签点击
        public TextView tvlingshou;     //待签收领售卖
    }

    /**
     * Binds the five bottom tabs to the shared onClick; must run before onCreate selects
     * tabRebate.
     */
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

        String sdate = tvSDate.getText().toString();
        String edate = tvEDate.getText().toString();

        switch (v.getId()) {
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(RewardActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;

            case R.id.txt_rebate:     //返点
                tabRebate.setSelected(true);

                Intent intentReward = new Intent();
                // Starts another RewardActivity, which goes through onCreate again with a fresh
                // dialog and request.
                intentReward.setClass(RewardActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;

            case R.id.txt_mine:     //我的
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(RewardActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;

            case R.id.txt_lipei:
                tabLipei.setSelected(true);

                Intent intentClaim = new Intent();
                intentClaim.setClass(RewardActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;

            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(RewardActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;

            case R.id.tvSDate:			//起始时间
                selectMonthTime("sdate");
                break;
            case R.id.tvEDate:			//截止时间
                selectMonthTime("edate");
                break;
            case R.id.btnSelect:
                // The dialog is shown before validation and cancelled at once if either field
                // still holds its placeholder.
                pd = ProgressDialog.show(this, "正在获取...", "请等待...", true, false);
                pd.setCancelable(true);
                pd.show();
                // Unlike the fallback in asyncHttpClientPost, searching requires both months to be
                // chosen explicitly.
                if (sdate.equals("起始时间") || edate.equals("截止时间")){
                    Toast.makeText(getApplication(), "请选择查询时间", Toast.LENGTH_LONG).show();
                    pd.cancel();
                }
                else {
                    asyncHttpClientPost();
                }

                break;
            // Has no break, so control falls into default, which only breaks.
            case R.id.tvlingshou:
                Intent intentLingshou = new Intent();
                intentLingshou.putExtra("sDate", sdate);
                intentLingshou.putExtra("eDate", edate);
                intentLingshou.setClass(RewardActivity.this, SignedStandActivity.class);
                startActivity(intentLingshou);


            default:
                break;
        }
    }
}
