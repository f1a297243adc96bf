/*
 * Shows the claim list for the signed-in user. onCreate reads the token from the Data application
 * object, shows a progress dialog and posts the token as JSON to the list endpoint. The response
 * handler turns each returned record into a name/tel/status map and stores the list in the shared
 * data field. Only after that does it attach MyAdapter, which reads the same field to draw rows.
 * Tapping a row opens ClaimDetailActivity with the token, phone and name, and the bottom tabs
 * start the other screens, with the claims tab highlighted here.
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
import android.widget.LinearLayout;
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

public class ClaimListActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Rows for the list, one map per record with keys name, tel and status. It stays null until a
     * successful reply, and MyAdapter is only created after it has been assigned.
     */
    private List<Map<String, Object>> data;
    private ListView lvClaim;
    private MyAdapter adapter;
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer;
    private String token;
    /**
     * Shown while the request runs and cancelled on each path of the response handler shown below.
     */
    private ProgressDialog pd;

    /**
     * The request is asynchronous, so starting it before bindView does not race the tab setup; the
     * reply is handled later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_list);
        lvClaim = (ListView) findViewById(R.id.lvClaim);
        // The cast requires the running Application to be a Data instance. The token must be read
        // before asyncHttpClientPost, which puts it in the request body.
        Data data = (Data)getApplication();
        token = data.getToken();
        pd  = ProgressDialog.show(ClaimListActivity.this, "正在获取...", "请等待...", true, false);
        // Overrides the non-cancelable flag passed to show, so Back can dismiss the dialog while
        // the request keeps running.
        pd.setCancelable(true);
        pd.show();
        asyncHttpClientPost();
        bindView();
        // Must come after bindView, because tabLipei is null until bindView looks it up.
        tabLipei.setSelected(true);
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
     * Marks the tapped tab selected and starts its screen with an explicit intent that carries no
     * extras.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(ClaimListActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(ClaimListActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(ClaimListActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                // The claims tab starts this same screen again; a new instance sends a fresh
                // request from its onCreate.
                Intent intentClaim = new Intent();
                intentClaim.setClass(ClaimListActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(ClaimListActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            default:
                break;
        }
    }

    /**
     * Posts {"token": token} as a UTF-8 JSON body to app_url + "api/Lss/LssGubaoList" and fills
     * the list from the reply. Because the parts are simply concatenated, app_url must end with
     * "/" for the path to join correctly.
     */
    public void asyncHttpClientPost() {
        String app_url = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = app_url + "api/Lss/LssGubaoList";
        JSONObject jsonObject = new JSONObject();
        ByteArrayEntity entity = null;
        try {
            // A null token makes put drop the key, so the body is then sent as {}.
            jsonObject.put("token", token);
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
        // The handler delivers its callbacks on the thread that created it, here the UI thread,
        // which lets them touch the list and the dialog.
        client.post(ClaimListActivity.this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result", response.toString());
                    // Both result and message are required. getString throws JSONException when
                    // either is missing, which lands in the catch below and shows the generic
                    // error toast.
                    String result = response.getString("result");
                    String message = response.getString("message");
                    if (result.equals("OK")) {
                        String value = response.getString("value");
                        // value carries the records as JSON array text. It is parsed with new
                        // JSONArray, so a value that is not an array also ends up in the catch.
                        JSONArray arrStore = new JSONArray(value);
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        for (int i = 0; i < arrStore.length(); i++) {
                            JSONObject jsonStore = arrStore.getJSONObject(i);
                            // Every record needs userName, shouji and status. One record missing
                            // any of them aborts the whole list, so even the rows parsed before it
                            // are not shown.
                            String name = jsonStore.getString("userName");
                            String tel = jsonStore.getString("shouji");
                            String status = jsonStore.getString("status");
                            // Known status codes become display labels: "0" and "-1" share the
                            // first label, while "2", "3", "4" and "6" each get their own. Any
                            // other code, such as "1" or "5", falls through and is shown as the
                            // raw string.
                            if (status.equals("0") || status.equals("-1")) {
                                status = "审核中";
                            } else if (status.equals("2")){
                                status = "审核失败";
                            } else if (status.equals("3")) {
                                status = "审核成功";
                            } else if (status.equals("4")) {
                                status = "验证成功";
                            } else if (status.equals("6")) {
                                status = "已签收";
                            }
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("name", name);
                            map.put("tel", tel);
                            map.put("status", status);
                            list.add(map);
                        }
                        // Assigned before the adapter is built, because getCount reads data.size()
                        // as soon as the ListView asks for rows.
                        data = list;
                        adapter = new MyAdapter(ClaimListActivity.this);
                        lvClaim.setAdapter(adapter);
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
                // Reached for failed requests. The String overload below forwards here, so
                // plain-text error bodies get the same toast and also close the dialog.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The (JSONObject) cast picks this overload over the handler's JSONArray variant,
                // which a bare null argument would make ambiguous.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Inner class so it can read the activity's data and token fields and start activities; it
     * holds no rows of its own.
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

        public View getView(final int position, View convertView, ViewGroup parent) {
            //Get a View that displays the data at the specified position in the data set.
            //获取一个在数据集中指定索引的视图来显示数据
            ViewHolder holder = null;
            //如果缓存convertView为空，则需要创建View
            if(convertView == null){
                // Child views are looked up only for a freshly inflated row. The holder is stored
                // as the tag, so recycled rows skip findViewById.
                holder=new ViewHolder();
                //根据自定义的Item布局加载布局
                convertView = mInflater.inflate(R.layout.claim_list, null);
                holder.name = (TextView)convertView.findViewById(R.id.cl_tvname);
                holder.tel = (TextView)convertView.findViewById(R.id.cl_tvtel);
                holder.status = (TextView)convertView.findViewById(R.id.cl_tvstatus);
                holder.laylist = (LinearLayout)convertView.findViewById(R.id.laylist);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            //设置资源
            final String tel = (String) data.get(position).get("tel");
            final String name = (String) data.get(position).get("name");
            holder.name.setText((String) data.get(position).get("name"));
            holder.tel.setText("电话：" + tel);
            holder.status.setText((String) data.get(position).get("status"));
            // The listener is set again on every bind, replacing the one from a previous position,
            // so a recycled row opens the record it now shows.
            holder.laylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The intent carries only the token, the row's phone and its name to
                    // ClaimDetailActivity.
                    intent.putExtra("token",token);
                    intent.putExtra("tel", tel);
                    intent.putExtra("name", name);
                    intent.setClass(ClaimListActivity.this, ClaimDetailActivity.class);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Static because it only caches the child views of one claim_list row.
     */
    static class ViewHolder{
        public TextView name;
        public TextView tel;
        public TextView status;
        public LinearLayout laylist;
    }
}
