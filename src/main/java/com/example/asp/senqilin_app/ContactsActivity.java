/*
 * Shows the logged-in user's customers. onCreate reads the token from the application object,
 * shows a progress dialog and posts the token as JSON to api/Lss/LssUsersList. The success
 * callback turns the returned value array into maps under the keys uid, name, tel and chepai,
 * stores them in data and attaches a new MyAdapter, which reads that shared list for every row.
 * Tapping a row opens CustomerDetailActivity with the token and that row's uid, and the five
 * bottom tabs each start another screen. The success and failure callbacks shown each cancel the
 * progress dialog.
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

/**
 * 我的客户列表，点击一行打开客户详情.
 */
public class ContactsActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Rows as maps keyed uid, name, tel and chepai. This stays null until the first OK response,
     * and MyAdapter reads it only after it has been set.
     */
    private List<Map<String, Object>> data;
    private ListView lvContacts;
    private MyAdapter adapter;
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer;
    /**
     * Login token taken from the application object, sent with the list request and passed on to
     * the detail screen.
     */
    private String token;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        lvContacts = (ListView) findViewById(R.id.lvContacts);
        // The cast needs the running application to be a Data instance, otherwise it throws
        // ClassCastException.
        Data data = (Data)getApplication();
        token = data.getToken();
        // Created indeterminate and not cancelable, then made cancelable so the user can dismiss
        // it while the request runs.
        pd  = ProgressDialog.show(ContactsActivity.this, "正在获取...", "请等待...", true, false);
        pd.setCancelable(true);
        pd.show();
        // The post returns at once and the list is filled later in its callback, so binding the
        // tabs afterwards still happens before any response.
        asyncHttpClientPost();
        bindView();
        // Marks this screen's own tab as current; bindView must run first or tabMine is still
        // null.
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

        // All five tabs share this activity's onClick, which tells them apart by view id.
        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case selects the tapped tab and starts its screen without finishing this one. The
        // txt_mine case starts a new ContactsActivity, which loads the list again.
        switch (v.getId()){
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(ContactsActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(ContactsActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(ContactsActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(ContactsActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(ContactsActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            default:
                break;
        }
    }

    /**
     * 获取客户列表 {"token": ...}，value 为 [{uid, uname, shouji, chepai}].
     */
    public void asyncHttpClientPost() {
        // The path is appended with no separator, so app_url must end with a slash.
        String app_url = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = app_url + "api/Lss/LssUsersList";
        JSONObject jsonObject = new JSONObject();
        ByteArrayEntity entity = null;
        try {
            // put only fails for a null name or a non-finite number. A null token is simply left
            // out of the object.
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // UTF-8 is always supported, so entity is set here in practice.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(ContactsActivity.this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result", response.toString());
                    // A missing result or message makes getString throw, which lands in the catch
                    // below and shows the generic error toast.
                    String result = response.getString("result");
                    String message = response.getString("message");
                    // Only the exact string OK counts as success; any other result shows the
                    // server's message instead.
                    if (result.equals("OK")) {
                        // value is read as a string and parsed again, so it may arrive as a JSON
                        // array or as a string holding one; an empty array gives an empty list.
                        String value = response.getString("value");
                        JSONArray arrUser = new JSONArray(value);
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        // The server fields uname and shouji are stored under name and tel, the
                        // keys getView reads. If one entry lacks any of the four fields, the whole
                        // parse ends in the catch.
                        for (int i = 0; i < arrUser.length(); i++) {
                            JSONObject jsonUser = arrUser.getJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("uid", jsonUser.getString("uid"));
                            map.put("name", jsonUser.getString("uname"));
                            map.put("tel", jsonUser.getString("shouji"));
                            map.put("chepai", jsonUser.getString("chepai"));
                            list.add(map);
                        }
                        // data is replaced only after the whole array has parsed, and a new
                        // adapter is set rather than refreshing the old one.
                        data = list;
                        adapter = new MyAdapter(ContactsActivity.this);
                        lvContacts.setAdapter(adapter);
                        pd.cancel();
                    }else {
                        // The server refused the request: its message is shown and the list keeps
                        // whatever it showed before.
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
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Covers HTTP errors and network failures, whether they came with a JSON body or
                // with none.
                Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON error body is passed on to the JSON variant with a null body, so both
                // show the same toast; the cast selects that overload.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Inner, non-static class, so it reads the activity's data and token fields directly.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater=null;
        /**
         * Private, so only ContactsActivity creates it, and it does so only after data is set.
         */
        private MyAdapter(Context context){
            mInflater=LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // This would throw if data were still null; the order in the success callback prevents
            // that.
            return data.size();
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row keeps its ViewHolder in the tag, so the four findViewById calls run
            // once per inflated row.
            if(convertView == null){
                holder=new ViewHolder();
                // Inflated with a null parent, so the row root's layout params from XML are not
                // applied.
                convertView = mInflater.inflate(R.layout.contacts_list, null);
                holder.name = (TextView)convertView.findViewById(R.id.ct_tvname);
                holder.tel = (TextView)convertView.findViewById(R.id.ct_tvtel);
                holder.chepai = (TextView)convertView.findViewById(R.id.ct_tvchepai);
                holder.laycontacts = (LinearLayout)convertView.findViewById(R.id.laycontacts);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // The listener is set again on every bind, so a recycled row opens the uid of the
            // position it now shows.
            final String uid = (String) data.get(position).get("uid");
            holder.name.setText((String) data.get(position).get("name"));
            // Values get fixed prefixes; for example, tel 13800000001 is shown as 电话：13800000001.
            holder.tel.setText("电话：" + data.get(position).get("tel"));
            holder.chepai.setText("车牌：" + data.get(position).get("chepai"));
            holder.laycontacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The detail screen receives the token through the intent, not from the
                    // application object.
                    intent.putExtra("token",token);
                    intent.putExtra("uid", uid);
                    intent.setClass(ContactsActivity.this, CustomerDetailActivity.class);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Static because it only holds a row's four views and needs no reference to the activity.
     */
    static class ViewHolder{
        public TextView name;
        public TextView tel;
        public TextView chepai;
        public LinearLayout laycontacts;
    }
}
