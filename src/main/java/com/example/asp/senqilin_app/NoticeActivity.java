/*
 * Shows the first page of store notices in a list. onCreate reads the token, shows a progress
 * dialog and posts the token and page "1" to the GetNotice endpoint, then wires the same five-tab
 * bar as the store screen. When the reply says OK, the success callback turns each element of the
 * "value" array into a map of display strings. It then replaces the data field with that list and
 * sets a fresh MyAdapter on lvNotice. MyAdapter reads rows straight from the outer data field and
 * binds them to list_item rows through cached ViewHolder objects, so data must be assigned before
 * any adapter exists.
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

import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class NoticeActivity extends AppCompatActivity implements View.OnClickListener {
    //数据
    private List<Map<String,Object>> data;
    /**
     * The list the adapter is set on. The data field stays null until the first OK reply, and an
     * adapter is created only after data has been assigned.
     */
    private ListView lvNotice;
    //扩展的中间列表
    private PullToRefreshListView pListView;
    /**
     * Rebuilt on every OK reply rather than notified of changes, since the handler swaps in a
     * whole new list.
     */
    private MyAdapter adapter;
    //网络请求用的加载条
    private ProgressDialog pd;
    //用户的唯一标识
    private String token;
    //标签栏
    private TextView tabStock,tabRebate,tabMine,tabLipei,tabCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        lvNotice=(ListView)findViewById(R.id.lvNotice);

        // This local variable shadows the data field; it holds the application object cast to Data
        // and is used only to read the token.
        Data data=(Data)getApplication();
        token=data.getToken();

        // Shown before the request starts; every success, error and failure branch of the handler
        // cancels it.
        pd = ProgressDialog.show(this, "正在获取...", "请等待...",true,false);
        pd.setCancelable(true);
        pd.show();

        // Safe to call before bindView, because the callbacks touch only lvNotice and the dialog,
        // never the tab views.
        asyncHttpClientPost();
        bindView();
        // Must follow bindView, because tabCustomer is null until bindView assigns it.
        tabCustomer.setSelected(true);
    }
    /**
     * Finds the five tab views and registers this activity as their click listener.
     */
    private void bindView(){
        tabStock = (TextView)findViewById(R.id.txt_stockt);
        tabRebate=(TextView)findViewById(R.id.txt_rebate);
        tabMine=(TextView)findViewById(R.id.txt_mine);
        tabLipei=(TextView)findViewById(R.id.txt_lipei);
        tabCustomer=(TextView)findViewById(R.id.txt_customers);
        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }
    /**
     * Same tab handling as the store screen: each case selects the tapped tab and starts its
     * activity, and the customers tab opens MyStoreActivity. Clicks from any other view match no
     * case and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock=new Intent();
                intentStock.setClass(this,MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward=new Intent();
                intentReward.setClass(this,RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine=new Intent();
                intentMine.setClass(this,ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim=new Intent();
                intentClaim.setClass(this,ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom=new Intent();
                intentCustom.setClass(this,MyStoreActivity.class);
                startActivity(intentCustom);
                break;
        }
    }
    /**
     * Posts {"token": token, "uPage": "1"} as UTF-8 JSON to app_url followed by api/Lss/GetNotice.
     * The page number is a fixed string, so only the first page is requested.
     */
    public void asyncHttpClientPost() {
        String baseUrl=getResources().getString(R.string.app_url);
        // 创建AsyncHttpClient对象
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl+"api/Lss/GetNotice";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("uPage", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ByteArrayEntity entity = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this, url, entity, "application/json",
                new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            Log.d("result",response.toString());
                            String result=response.getString("result");
                            String message=response.getString("message");
                            // Only the exact string OK counts as success; any other result shows
                            // the server's message as a toast.
                            if (result.equals("OK")) {
                                String value = response.getString("value");
                                // value is a JSON string holding an array, so it is parsed a
                                // second time. An empty array yields an empty list and the view
                                // shows no rows.
                                JSONArray arrStore = new JSONArray(value);
                                String Notice_Title, Notice_Content,Notice_Date,Notice_Department;
                                List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
                                // Each notice must carry all four keys. A missing key makes
                                // getString throw, the whole reply falls to the catch, and no new
                                // rows are shown.
                                for (int i=0;i<arrStore.length();i++){
                                    JSONObject jsonStore=arrStore.getJSONObject(i);
                                    Notice_Title=jsonStore.getString("Notice_Title");
                                    Notice_Content=jsonStore.getString("Notice_Content");
                                    Notice_Date=jsonStore.getString("Notice_Date");
                                    Notice_Department=jsonStore.getString("Notice_Department");

                                    // sdate and date both carry Notice_Date, so each row shows the
                                    // same date in tvSDate and in tvDate.
                                    final Map<String, Object> map = new HashMap<String,Object>();
                                    map.put("sdate",Notice_Date);
                                    map.put("title", Notice_Title);
                                    map.put("content",Notice_Content);
                                    map.put("department",Notice_Department);
                                    map.put("date",Notice_Date);
                                    list.add(map);
                                }

                                // data is assigned before the adapter is created because getCount
                                // and getView read the field directly. A later OK reply replaces
                                // both the list and the adapter.
                                data=list;
                                adapter=new MyAdapter(NoticeActivity.this);
                                lvNotice.setAdapter(adapter);

                                pd.cancel();
                            }
                            else{
                                Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                                pd.cancel();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            pd.cancel();
                        }
                    }

                    // Handles HTTP errors and connection failures whose body parsed as a JSON
                    // object or was absent, showing a network-error toast and closing the dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                    // Non-JSON error bodies are routed to the JSON-object overload with a null
                    // response; the cast picks that overload over the JSONArray one.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
    }
    //对ListView的适配
    public class MyAdapter extends BaseAdapter {
        /**
         * MyAdapter is an inner, non-static class so its methods can read the activity's data
         * field; this inflater creates the list_item rows.
         */
        private LayoutInflater mInflater = null;
        private MyAdapter(Context context){
            //根据context上下文加载布局，这里的是NoticeActivity本身
            mInflater = LayoutInflater.from(context);
        }
        /**
         * The row count is the size of the outer data list, which is non-null whenever this
         * adapter exists, because the handler assigns data first.
         */
        @Override
        public int getCount() {
            //How many items are in the data set represented by this Adapter.
            //在此适配器中所代表的数据集中的条目数
            return data.size();
        }
        /**
         * Returns the boxed position, not the row map; a caller wanting the row has to index data
         * itself.
         */
        @Override
        public Object getItem(int position) {
            //返回的是索引本身
            return position;
        }
        @Override
        public long getItemId(int position) {
            //Get the row id associated with the specified position in the list.
            //取在列表中与指定索引对应的行id
            return position;
        }
        //Get a View that displays the data at the specified position in the data set.
        //获取一个在数据集中指定索引的视图来显示数据
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView brings its ViewHolder from the tag, so findViewById runs only
            // when a row is first inflated. All five texts are overwritten below, so a recycled
            // row shows nothing from its old position.
            ViewHolder holder;
            //如果缓存convertView为空，则需要创建View
            if(convertView == null){
                holder = new ViewHolder();
                //根据自定义的Item布局加载布局
                convertView = mInflater.inflate(R.layout.list_item, null);
                holder.sdate=(TextView)convertView.findViewById(R.id.tvSDate);
                holder.title=(TextView)convertView.findViewById(R.id.tvTitle);
                holder.content=(TextView)convertView.findViewById(R.id.tvContent);
                holder.department=(TextView)convertView.findViewById(R.id.tvDepartment);
                holder.date=(TextView)convertView.findViewById(R.id.tvDate);

                //将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            // Every map value was stored as a String by the handler, so these casts hold.
            holder.title.setText((String)data.get(position).get("title"));
            holder.sdate.setText((String)data.get(position).get("sdate"));
            holder.content.setText((String)data.get(position).get("content"));
            holder.department.setText((String)data.get(position).get("department"));
            holder.date.setText((String)data.get(position).get("date"));

            return convertView;
        }
    }
    /**
     * Static nested holder for the five text views of one list_item row, kept as that row's tag.
     */
    static class ViewHolder{
        public TextView title;
        public TextView sdate;
        public TextView content;
        public TextView department;
        public TextView date;

    }
}
