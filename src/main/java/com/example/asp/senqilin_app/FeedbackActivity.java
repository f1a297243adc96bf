/*
 * Collects a free-text feedback message and posts it as JSON, with the session token read from the
 * application object, to the AddFeedback endpoint under the base URL held in resources. onCreate
 * must run first so the input field, the token and the bottom tab bar are ready before any click
 * reaches onClick. A submit click with text shows a progress dialog and calls asyncHttpClientPost.
 * Its response handler shows a toast and dismisses that dialog in each outcome it handles. The
 * five bottom tabs open the other screens.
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
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener{
    private EditText fb_etFeed;
    private Button fb_btSubmit;
    private ProgressDialog pd;
    private String token;
    private TextView tabStock,tabRebate, tabMine, tabLipei, tabCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        fb_etFeed = (EditText)findViewById(R.id.fb_etFeed);
        fb_btSubmit = (Button)findViewById(R.id.fb_btSubmit);

        // LoginActivity stores the token on the application object with setToken; it is read once
        // here and reused for every submit from this screen.
        Data data = (Data) getApplication();
        token = data.getToken();

        fb_btSubmit.setOnClickListener(this);

        bindView();
        // This screen highlights the customers tab as its current tab.
        tabCustomer.setSelected(true);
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
        // One listener serves the submit button and all five tabs, dispatched on the clicked
        // view's id.
        switch(v.getId()){
            case R.id.fb_btSubmit:
                String result = fb_etFeed.getText().toString();
                // Only an exactly empty string is refused; text made only of spaces is still
                // submitted.
                if(result.equals("")){
                    Toast.makeText(getApplication(),"请填写您的意见",Toast.LENGTH_LONG).show();
                }else{
                    // ProgressDialog.show already displays the dialog, and setCancelable(true)
                    // lets Back dismiss it even though it was created non-cancelable. pd is kept
                    // in a field so the response callbacks can close it.
                    pd = ProgressDialog.show(FeedbackActivity.this, "正在提交...", "请等待...", true, false);
                    pd.setCancelable(true);
                    pd.show();
                    asyncHttpClientPost();
                }
                break;
            case R.id.txt_stockt:
                // Each tab marks itself selected and opens its screen; this activity is not
                // finished, so it stays on the back stack.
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
        }
    }

    /**
     * Builds {"token": ..., "uFeed": ...} from the stored token and the input text, read again
     * here, and posts it as a UTF-8 JSON body. The call returns at once, and the handler below
     * runs when the server answers.
     */
    public void asyncHttpClientPost() {
        String url_head = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = url_head + "api/Lss/AddFeedback";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            String uFeed=fb_etFeed.getText().toString();
            jsonObject.put("uFeed",uFeed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run and the entity is set here.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        client.post(this, url, entity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            Log.d("result", response.toString());
                            // Both result and message must be present; if either is missing,
                            // getString throws and the catch shows a generic error toast instead.
                            String result = response.getString("result");
                            String message = response.getString("message");
                            // Both branches show the server's message and close the dialog; only
                            // the result value differs between them.
                            if (result.equals("OK")) {
                                Toast.makeText(getApplication(), message,Toast.LENGTH_LONG).show();
                                pd.cancel();
                            } else {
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
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failures that arrive as plain text are routed to the JSON overload with
                        // a null body, so both give the same network-error toast and close the
                        // dialog.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
    }
}
