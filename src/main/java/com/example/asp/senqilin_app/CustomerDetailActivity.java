/*
 * Shows one customer's details for the user id passed in the intent extra "uid". onCreate reads
 * the token from the Data application object, looks up the header views, shows a progress dialog
 * and posts token and uid as JSON. On an OK reply the handler fills the uname, chepai, shouji and
 * shijian text views from the returned object. It then parses that object's sqlapp field into
 * barcode rows, held in the shared data field and shown through MyAdapter. The bottom tabs start
 * the other screens, with the mine tab highlighted here.
 */
package com.example.asp.senqilin_app;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Rows for lvBcode, each with keys barcode, invstd and pattern. It stays null until a reply is
     * parsed, and the adapter is only created after it is set.
     */
    private List<Map<String, Object>> data;
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer, tvName, tvChepai, tvDianhua, tvShijian;
    private ListView lvBcode;
    private MyAdapter adapter;
    /**
     * uid comes from the starting intent. If the extra is absent it is null, and JSONObject.put
     * then leaves it out of the body.
     */
    private String token, uid;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        // The cast requires the running Application to be a Data instance. Both token and uid must
        // be set before asyncHttpClientPost builds the body.
        Data data = (Data)getApplication();
        token = data.getToken();
        uid = getIntent().getStringExtra("uid");
        // The header views are looked up before the request starts, so they exist by the time the
        // response handler writes to them.
        tvName = (TextView)findViewById(R.id.tvName);
        tvChepai = (TextView)findViewById(R.id.tvChepai);
        tvDianhua = (TextView)findViewById(R.id.tvDianhua);
        tvShijian = (TextView)findViewById(R.id.tvShijian);
        lvBcode = (ListView)findViewById(R.id.lvBcode);
        pd  = ProgressDialog.show(CustomerDetailActivity.this, "正在获取...", "请等待...", true, false);
        // Overrides the non-cancelable flag given to show, so Back closes the dialog while the
        // request itself keeps running.
        pd.setCancelable(true);
        pd.show();
        asyncHttpClientPost();
        bindView();
        // tabMine is assigned in bindView, so this call must come after it.
        tabMine.setSelected(true);
    }

    /**
     * 绑定视图
     */
    private void bindView(){
        tabStock = (TextView)this.findViewById(R.id.txt_stockt);
        tabRebate = (TextView)this.findViewById(R.id.txt_rebate);
        tabMine = (TextView)this.findViewById(R.id.txt_mine);
        tabLipei = (TextView)this.findViewById(R.id.txt_lipei);
        tabCustomer= (TextView)this.findViewById(R.id.txt_customers);

        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }


    /**
     * Each tab starts its screen by explicit intent without extras. Tapping mine therefore leaves
     * this screen for ContactsActivity, even though mine is the highlighted tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(CustomerDetailActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(CustomerDetailActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(CustomerDetailActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(CustomerDetailActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(CustomerDetailActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            default:
                break;
        }
    }

    /**
     * Posts {"token", "uid"} as UTF-8 JSON to app_url + "api/Lss/LssUsersSig" and fills both the
     * header and the barcode list from one reply object.
     */
    public void asyncHttpClientPost(){
        String app_url = getResources().getString(R.string.app_url);
        AsyncHttpClient client=new AsyncHttpClient();
        String url = app_url + "api/Lss/LssUsersSig";
        JSONObject jsonObject = new JSONObject();
        ByteArrayEntity entity = null;
        try {
            jsonObject.put("token",token);
            jsonObject.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // UTF-8 is a standard charset on every platform, so the catch below is not expected to
            // run.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The timeout is in milliseconds: 100000 ms allows 100 seconds each for connecting and for
        // waiting on the response.
        client.setTimeout(100000);
        client.post(CustomerDetailActivity.this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result", response.toString());
                    // result and message must both be present, or getString throws and the catch
                    // shows the generic error toast.
                    String result = response.getString("result");
                    String message = response.getString("message");
                    if (result.equals("OK")) {
                        String value = response.getString("value");
                        // Unlike the claim list, value here holds one JSON object rather than an
                        // array, and each of the five fields read next is required.
                        JSONObject objUser = new JSONObject(value);
                        String uname = objUser.getString("uname");
                        String Shouji = objUser.getString("shouji");
                        String Chepai = objUser.getString("chepai");
                        String Shijian = objUser.getString("shijian");
                        // sqlapp is itself JSON array text, parsed further down into the barcode
                        // rows.
                        String sqlapp = objUser.getString("sqlapp");
                        // Keeps only the date before "T", for example "YYYY-MM-DDThh:mm:ss"
                        // becomes "YYYY-MM-DD". A value with no "T" is shown as it is.
                        if (Shijian.contains("T")) {
                            Shijian =  Shijian.substring(0, Shijian.indexOf("T"));
                        }
                        // The header is filled before the barcode array is parsed. If sqlapp is
                        // malformed, the header still shows while no adapter is set and the error
                        // toast appears.
                        tvName.setText(uname);
                        tvShijian.setText(Shijian);
                        tvChepai.setText(Chepai);
                        tvDianhua.setText(Shouji);
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        JSONArray arrBcode = new JSONArray(sqlapp);
                        // Every entry needs barcode, invstd and pattern; a single missing key
                        // aborts the whole list through the catch.
                        for (int i = 0; i < arrBcode.length(); i++) {
                            JSONObject objBcode = arrBcode.getJSONObject(i);
                            String barCode = objBcode.getString("barcode");
                            String invStd = objBcode.getString("invstd");
                            String pattern = objBcode.getString("pattern");
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("barcode", barCode);
                            map.put("invstd", invStd);
                            map.put("pattern", pattern);
                            list.add(map);
                        }
                        // Set before the adapter is created, because getCount reads data.size()
                        // right away.
                        data = list;
                        adapter = new MyAdapter(CustomerDetailActivity.this);
                        lvBcode.setAdapter(adapter);
                        pd.cancel();
                    }else {
                        // A non-OK result shows the server's message text unchanged.
                        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplication(), "出现错误", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    pd.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Shows the network toast and closes the dialog. The String overload below
                // forwards here, so text error bodies behave the same way.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The (JSONObject) cast selects this overload over the handler's JSONArray
                // variant, which a bare null would make ambiguous.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Inner class that reads the activity's data list. Rows are display-only, and no click
     * listener is attached.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater=null;
        private MyAdapter(Context context){
            mInflater=LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            //How many items are in the data set represented by this Adapter.
            //在此适配器中所代表的数据集中的条目数
            return data.size();
        }
        @Override
        public Object getItem(int position) {
            //获取数据集中与指定索引对应的数据项（此处直接返回索引）
            return position;
        }
        @Override
        public long getItemId(int position) {
            //Get the row id associated with the specified position in the list.
            //获取在列表中与指定索引对应的行id
            return position;
        }

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            //Get a View that displays the data at the specified position in the data set.
            //获取一个在数据集中指定索引的视图来显示数据
            ViewHolder holder = null;
            //如果缓存convertView为空，则需要创建View
            if(convertView == null){
                // A new row inflates bcode_list once and keeps its three text views in a tagged
                // holder; a recycled row takes them back from the tag.
                holder=new ViewHolder();
                //根据自定义的Item布局加载布局
                convertView = mInflater.inflate(R.layout.bcode_list, null);
                holder.tvTiaoma = (TextView)convertView.findViewById(R.id.tvTiaoma);
                holder.tvGuige = (TextView)convertView.findViewById(R.id.tvGuige);
                holder.tvHuawen = (TextView)convertView.findViewById(R.id.tvHuawen);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // All three texts are rewritten on every bind, so a recycled row never keeps a
            // previous position's values.
            holder.tvTiaoma.setText((String) data.get(position).get("barcode"));
            holder.tvGuige.setText((String) data.get(position).get("invstd"));
            holder.tvHuawen.setText((String) data.get(position).get("pattern"));
            return convertView;
        }
    }

    /**
     * Caches the three child views of one bcode_list row.
     */
    static class ViewHolder{
        public TextView tvTiaoma;
        public TextView tvGuige;
        public TextView tvHuawen;
    }
}
