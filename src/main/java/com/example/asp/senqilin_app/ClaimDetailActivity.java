/*
 * Shows one warranty claim for the phone number passed in the launching Intent and lets the user
 * validate it with a code and then sign for it. onCreate binds the views, shows a progress dialog
 * and fires the detail request; its callback stores the barcode in bcode and sets which progress
 * rows are visible from the status code. The validate and sign buttons post the same token, phone
 * and bcode fields and, on an "OK" result, update the same rows locally without reloading the
 * detail. All three requests share the single pd field, and each callback cancels whichever dialog
 * is current.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener, this activity, handles the five bottom tabs and both action buttons, so onClick
 * tells them apart by view id.
 */
public class ClaimDetailActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Bottom-bar tabs; they stay null until bindView runs, so nothing may touch them before that
     * call in onCreate.
     */
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer;
    private String tel;
    private  String name;
    /**
     * Claim barcode, set only when the detail request succeeds; the validate request sends it as
     * uTiaoma and the sign request as uCode, so both rely on the detail having loaded first.
     */
    private  String bcode;
    private TextView cb_tvname,cb_tvtel,cb_tvbcode,cb_tvdate,cb_tvtstatus,cd_tvtime1,cd_tvsprogress1,cd_tvtime2,cd_tvsprogress2,cd_tvtimevalidate,cd_tvsprogressvalidate,cd_tvtimesigned,cd_tvsprogressgigned;
    private EditText cd_etcode;
    private Button cd_btsubmit,cd_btSigned;
    /**
     * Session token taken from the Application object and put into every request body.
     */
    private String token;
    /**
     * Shared waiting dialog; each new request replaces it, and callbacks cancel the instance held
     * at the time they run.
     */
    private ProgressDialog pd;
    /**
     * Row containers: layprogress is the review-result row, layvalidate and laysigned the
     * validation and signing rows, and laytextcode and layinputcode hold the code prompt and its
     * input.
     */
    private LinearLayout layprogress,layvalidate,laysigned,laytextcode,layinputcode;
    /**
     * Reads the token and extras, binds views, opens the dialog and starts the detail request. The
     * request is asynchronous, so the lines after it run before any response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_detail);
        // The Application is cast to Data, so the manifest must declare Data as the application
        // class or this cast throws.
        Data data = (Data) getApplication();
        token = data.getToken();
        //获取电话号码
        tel =this.getIntent().getStringExtra("tel");
        //获取用户名
        name =this.getIntent().getStringExtra("name");
        //初始化控件
        cb_tvname = (TextView) findViewById(R.id.cb_tvname);
        // The views are looked up once here and filled later by the request callbacks.
        cb_tvtel = (TextView)findViewById(R.id.cb_tvtel);
        cb_tvbcode = (TextView)findViewById(R.id.cb_tvbcode);
        cb_tvdate = (TextView)findViewById(R.id.cb_tvdate);
        cb_tvtstatus = (TextView)findViewById(R.id.cb_tvtstatus);
        cd_etcode = (EditText)findViewById(R.id.cd_etcode);
        cd_btsubmit = (Button)findViewById(R.id.cd_btsubmit);
        cd_tvtime1 = (TextView)findViewById(R.id.cd_tvtime1);
        cd_tvtime2 = (TextView)findViewById(R.id.cd_tvtime2);
        layprogress = (LinearLayout)findViewById(R.id.layprogress);
        layvalidate = (LinearLayout)findViewById(R.id.layvalidate);
        laysigned = (LinearLayout)findViewById(R.id.laysigned);
        laytextcode =(LinearLayout)findViewById(R.id.laytextcode);
        layinputcode = (LinearLayout)findViewById(R.id.layinputcode);
        cd_tvsprogress1 = (TextView)findViewById(R.id.cd_tvsprogress1);
        cd_tvsprogress2 = (TextView)findViewById(R.id.cd_tvsprogress2);
        cd_tvtimesigned = (TextView)findViewById(R.id.cd_tvtimesigned);
        cd_tvsprogressgigned = (TextView)findViewById(R.id.cd_tvsprogressgigned);
        cd_tvtimevalidate = (TextView)findViewById(R.id.cd_tvtimevalidate);
        cd_tvsprogressvalidate = (TextView)findViewById(R.id.cd_tvsprogressvalidate);
        cd_btSigned = (Button)findViewById(R.id.cd_btSigned);
        //显示请求数据等待框
        pd =ProgressDialog.show(this, "正在提交...", "请等待...", true, false);
        // The dialog can be cancelled with back, which hides it but does not stop the running
        // request.
        pd.setCancelable(true);
        pd.show();
        asyncHttpClientPost();
        // bindView must come before the next line, because tabLipei is null until bindView assigns
        // it.
        bindView();
        tabLipei.setSelected(true);

        //初始化隐藏
        layvalidate.setVisibility(View.GONE);
        // The validation and signing rows start hidden; only a callback that reports status 4 or
        // 6, or a successful validate or sign, shows them again.
        laysigned.setVisibility(View.GONE);
        cd_btsubmit.setOnClickListener(this);
        cd_btSigned.setOnClickListener(this);
    }

    /**
     * 绑定控件（底部栏）
     */
    private void bindView() {
        // Finds each tab view and makes this activity its click listener.
        tabStock = (TextView)findViewById(R.id.txt_stockt);
        tabRebate = (TextView)findViewById(R.id.txt_rebate);
        tabMine = (TextView)findViewById(R.id.txt_mine);
        tabLipei = (TextView) findViewById(R.id.txt_lipei);
        tabCustomer = (TextView)findViewById(R.id.txt_customers);
        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }

    /**
     * Tab clicks mark the tab selected and start the matching screen without finishing this one.
     * Button clicks open a fresh dialog and start their request.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Even the claim tab, which matches this screen, opens ClaimListActivity rather than
            // doing nothing.
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(this,MenuActivity.class);
                this.startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(this,RewardActivity.class);
                this.startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(this,ContactsActivity.class);
                this.startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(this,ClaimListActivity.class);
                this.startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(this,MyStoreActivity.class);
                this.startActivity(intentCustom);
                break;
            // Signing needs no input; it sends the stored bcode and tel.
            case R.id.cd_btSigned:
                pd =ProgressDialog.show(this, "正在签收...", "请等待...", true, false);
                pd.setCancelable(true);
                pd.show();
                asyncHttpClientPostSigned();
                break;
            case R.id.cd_btsubmit:
                // An empty code only shows a toast, and no request is made. A code made of spaces
                // passes this check.
                if(cd_etcode.getText().toString().equals("")){
                    Toast.makeText(getApplication(),"请输入您的验证码",Toast.LENGTH_LONG).show();
                }else{
                    pd =ProgressDialog.show(this, "正在验证...", "请等待...", true, false);
                    pd.setCancelable(true);
                    pd.show();
                    asyncHttpClientPostCode();
                }
                break;
        }
    }
    /**
     * 用户签收（POST）
     */
    public void asyncHttpClientPostSigned(){
        // Posts the signing request to TireReceipt. On "OK" it shows the signing row with today's
        // date and hides the sign button so it cannot be pressed again.
        String baseUrl = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url= baseUrl+"api/Lss/TireReceipt";
        //加入请求体数据
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token",token);
            // The stored barcode goes out under the key uCode here, while the validate request
            // uses uCode for the typed code.
            jsonObject.put("uCode",bcode);
            jsonObject.put("uPhone",tel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            // Java always supports UTF-8, so this catch never runs and entity is always set.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The handler's callbacks run on the main thread, which lets them change views directly.
        client.post(this,url, entity,"application/json", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("response", response.toString());
                    String message = response.getString("message");
                    String result = response.getString("result");
                    if(result.equals("OK")){
                        pd.cancel();
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                        laysigned.setVisibility(View.VISIBLE);
                        //格式化时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                        // The local date is used as the signing time, formatted as a four-digit
                        // year, two-digit month and two-digit day with Chinese unit characters
                        // between them.
                        String date = sdf.format(new Date());
                        cd_tvtimesigned.setText(date);
                        cd_tvsprogressgigned.setText("签收成功");
                        cb_tvtstatus.setText("签收成功");
                        // Hiding the button after a success keeps a second sign request from being
                        // sent for the same claim.
                        cd_btSigned.setVisibility(View.GONE);
                        // Both earlier steps get the same done background, so every finished stage
                        // looks alike once signing is complete.
                        cd_tvsprogress1.setBackgroundResource(R.drawable.lipeiright2);
                        cd_tvsprogressvalidate.setBackgroundResource(R.drawable.lipeiright2);
                    }else{
                        pd.cancel();
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A response without "message" or "result" ends here with a generic error
                    // toast; the dialog is still cancelled.
                    pd.cancel();
                    Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Covers non-2xx replies and network errors. Both overloads end here, so every
                // failure shows the same toast.
                Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure body is dropped and passed on as null, so it goes through the
                // JSON failure path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    /**
     * 验证码输入（POST）
     */
    public void asyncHttpClientPostCode(){
        // Posts the entered code to ValidateCode. On "OK" it shows the validation row dated today
        // and hides the code prompt and input.
        String baseUrl = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url= baseUrl+"api/Lss/ValidateCode";
        // The code is read again at send time; the empty check in onClick ran just before on the
        // same text.
        String code = cd_etcode.getText().toString();
        //加入请求体数据
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token",token);
            jsonObject.put("uCode",code);
            jsonObject.put("uPhone",tel);
            // The barcode here comes from the detail response; the same field goes under a
            // different key in the sign request.
            jsonObject.put("uTiaoma",bcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this,url, entity,"application/json", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("response", response.toString());
                    String message = response.getString("message");
                    String result = response.getString("result");
                    // Only the exact string "OK" counts as success; any other result shows the
                    // server's message as a toast.
                    if(result.equals("OK")){
                        pd.cancel();
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                        layvalidate.setVisibility(View.VISIBLE);
                        //格式化时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                        String date = sdf.format(new Date());
                        cd_tvtimevalidate.setText(date);
                        cd_tvsprogressvalidate.setText("验证成功");
                        cb_tvtstatus.setText("验证成功");
                        // Hiding the code rows means a validated claim cannot be validated again
                        // from this screen.
                        laytextcode.setVisibility(View.GONE);
                        layinputcode.setVisibility(View.GONE);
                        // Marks the review step as done once validation succeeds.
                        cd_tvsprogress1.setBackgroundResource(R.drawable.lipeiright2);
                    }else{
                        pd.cancel();
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    pd.cancel();
                    Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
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
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    /**
     * 获取理赔详情（POST）
     */
    public void asyncHttpClientPost(){
        // Loads the claim detail for tel. The "value" field holds a JSON string that must be
        // parsed again. Its numeric status string decides which rows appear and what the rows and
        // header show.
        String baseUrl = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url= baseUrl+"api/Lss/LssGubaoDetail";
        //加入请求体数据
        JSONObject jsonObject = new JSONObject();
        try {
            // Only phone and token are sent, so the server picks the claim from the phone number
            // alone.
            jsonObject.put("uPhone",tel);
            jsonObject.put("token",token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This callback is the only place that sets bcode and fills the header fields.
        client.post(this,url, entity,"application/json", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result", response.toString());
                    String result = response.getString("result");
                    String message = response.getString("message");
                    if(result.equals("OK")) {
                        // "value" is read as a string and parsed again, so the server must send
                        // nested JSON as text.
                        String value = response.getString("value");
                        //解析返回的数据
                        JSONObject jsonStore = new JSONObject(value);
                        //条码
                        bcode = jsonStore.getString("bcode");
                        //时间
                        String shijian = jsonStore.getString("shijian");
                        //状态
                        String zhuangtai = jsonStore.getString("zhuangtai");
                        //拒绝原因
                        jsonStore.getString("jujue");
                        //审核时间
                        String shenshijian = jsonStore.getString("shenshijian");
                        // Status "0" and "-1" both mean under review, and the review-result row is
                        // hidden. Any status not listed below keeps its raw code, which then shows
                        // in the header status text.
                        if(zhuangtai.equals("0")||zhuangtai.equals("-1")){
                            zhuangtai ="审核中";
                            layprogress.setVisibility(View.GONE);
                        }else if (zhuangtai.equals("2")){
                            zhuangtai ="审核失败";
                            // Failed and approved reviews show the review time and label in the
                            // first row and leave the later rows hidden.
                            cd_tvtime1.setText(shenshijian);
                            cd_tvsprogress1.setText(zhuangtai);
                        }else if (zhuangtai.equals("3")){
                            zhuangtai ="审核成功";
                            cd_tvtime1.setText(shenshijian);
                            cd_tvsprogress1.setText(zhuangtai);
                        }else if (zhuangtai.equals("4")){
                            zhuangtai ="验证成功";
                            // Status 4 shows the validation row, for example with ValidateDate
                            // from the nested TireReceipt JSON, and labels the first row as
                            // approved, since validation follows approval.
                            layvalidate.setVisibility(View.VISIBLE);
                            //签收信息解析
                            String TireReceipt = jsonStore.getString("TireReceipt");
                            // TireReceipt is another JSON string nested inside value; a missing
                            // key throws JSONException, which the catch below turns into an error
                            // toast.
                            JSONObject jTrie = new JSONObject(TireReceipt);
                            //验证时间
                            String ValidateDate = jTrie.getString("ValidateDate");
                            cd_tvtimevalidate.setText(ValidateDate);
                            cd_tvsprogressvalidate.setText(zhuangtai);
                            cb_tvtstatus.setText("验证成功");
                            cd_tvtime1.setText(shenshijian);
                            cd_tvsprogress1.setText("审核成功");
                            laytextcode.setVisibility(View.GONE);
                            layinputcode.setVisibility(View.GONE);
                            cd_tvsprogress1.setBackgroundResource(R.drawable.lipeiright2);
                        } else if(zhuangtai.equals("6")){
                            // Status 6 fills both the validation and signing rows from TireReceipt
                            // and hides the code input and the sign button.
                            zhuangtai ="签收成功";
                            laysigned.setVisibility(View.VISIBLE);
                            layvalidate.setVisibility(View.VISIBLE);
                            //签收信息解析
                            String tireProduct = jsonStore.getString("TireReceipt");
                            JSONObject jsonTrie = new JSONObject(tireProduct);
                            //验证时间
                            String ValidateDate = jsonTrie.getString("ValidateDate");
                            //签收时间
                            String SignedDate = jsonTrie.getString("SignedDate");
                            cd_tvtimevalidate.setText(ValidateDate);
                            cd_tvsprogressvalidate.setText("验证成功");
                            cd_tvtimesigned.setText(SignedDate);
                            cd_tvsprogressgigned.setText(zhuangtai);
                            cb_tvtstatus.setText("签收成功");
                            cd_tvtime1.setText(shenshijian);
                            cd_tvsprogress1.setText("审核成功");
                            laytextcode.setVisibility(View.GONE);
                            layinputcode.setVisibility(View.GONE);
                            cd_btSigned.setVisibility(View.GONE);
                            cd_tvsprogress1.setBackgroundResource(R.drawable.lipeiright2);
                            cd_tvsprogressvalidate.setBackgroundResource(R.drawable.lipeiright2);
                        }
                        // These run for every status after the branches above, so the header
                        // always ends up with name, tel, barcode and submit time.
                        cb_tvname.setText(name);
                        cb_tvtel.setText("电话："+ tel);
                        cb_tvbcode.setText("条码："+ bcode);
                        cb_tvdate.setText(shijian);
                        // This overwrites the status text set in the branches. Each branch has
                        // already turned zhuangtai into the same label, so the result does not
                        // change.
                        cb_tvtstatus.setText(zhuangtai);
                        cd_tvtime2.setText(shijian);
                        // The submit row always shows the submit time with the under-review label,
                        // whatever the current status is.
                        cd_tvsprogress2.setText("审核中");
                        pd.cancel();
                    }else{
                        // With a result other than "OK", the header and rows keep their layout
                        // defaults and only the server message appears.
                        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                } catch (JSONException e) {
                    // A JSON error while parsing leaves any views changed before it as they are.
                    Toast.makeText(getApplication(), "出现错误", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    pd.cancel();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The dialog closes on failure as well, so the screen never stays blocked behind
                // it.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends the string-body failure through the JSON overload, so both kinds of
                // failure are handled alike.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
