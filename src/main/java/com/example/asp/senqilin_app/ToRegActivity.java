/*
 * Runs a retailer sign-up screen. It collects the shop name, password, contact, address, two bank
 * cards and two photos, checks them in a fixed order, and posts them as one JSON body to the
 * register endpoint. Province and city choices come from a plist asset that onCreate parses on a
 * background thread. The parsed tree stays in the handler field and is walked again on each
 * province selection to rebuild the city spinner. Photos are picked through a content chooser,
 * scaled down by decodePicked and shown in two image views, which asyncHttpClientPost later reads
 * back, JPEG-compresses and Base64-encodes.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles both image views and the submit button, switching on the view id.
 */
public class ToRegActivity extends AppCompatActivity implements View.OnClickListener{
    private Button btn_toreg_submit;//提交按钮
    private EditText etlssname,etlssren,etlssdz,etlss_pwd_str,etlss_pwd_str2,etName1,etName2,etCard1,etCard2,etlss_content_sales,etlss_content_content;//注册信息
    //图片上传部分显示
    private ImageView immendian,imzhizhao;//定义全局变量图片ID
    //提交进度框
    private ProgressDialog pd;
    private ArrayAdapter<String> adapter;
    private Spinner spProvince;
    private Spinner spCity;
    /**
     * Both lists are filled by the parsing thread in key order and read only inside the
     * runOnUiThread block, which pairs them by index.
     */
    private List<String> listProvince = new ArrayList<String>();  //省
    private List<String> listCode = new ArrayList<String>();  //省编码
    /**
     * This is the province adapter's own backing list, so entries appended to it appear once
     * notifyDataSetChanged runs; index 0 is the placeholder added in onCreate.
     */
    ArrayList<SpinnerOption> provinceArr;
    /**
     * Backs only the initial city adapter holding the placeholder; onItemSelected builds a local
     * list and swaps in a new adapter instead of changing this one.
     */
    ArrayList<SpinnerOption> cityArr;
    private String lsstel;//零售商电话号
    /**
     * The handler keeps the parsed plist after onCreate's thread ends, and onItemSelected reads it
     * from here rather than parsing again.
     */
    PListXMLParser parser = new PListXMLParser();
    PListXMLHandler handler = new PListXMLHandler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_reg);
        // Passed in by the caller and sent unchanged under the key lsstel. If the extra is absent
        // the value is null, and JSONObject.put then leaves the key out of the body.
        lsstel = getIntent().getStringExtra("lsstel");//零售商电话号
         //图片上传部分，拿到控件ID
        imzhizhao = (ImageView) findViewById(R.id.ivzhizhao);
        immendian = (ImageView) findViewById(R.id.ivmendian);
 
        //注册信息部分拿到控件ID
        etlssname = (EditText) findViewById(R.id.etlssname);//店名
        etlss_pwd_str = (EditText) findViewById(R.id.etpass);//注册密码
        etlss_pwd_str2 = (EditText) findViewById(R.id.etpass2);//确认密码
        etlssren = (EditText) findViewById(R.id.etlssren);//录入联系人
        etlssdz = (EditText) findViewById(R.id.etlssdz);//门店地址
        etName1 = (EditText) findViewById(R.id.etName1);//第一张银行卡持卡人姓名
        etName2 = (EditText) findViewById(R.id.etName2);//第二张银行卡持卡人姓名
        etCard1 = (EditText) findViewById(R.id.etCard1);//第一张银行卡卡号
        etCard2 = (EditText) findViewById(R.id.etCard2);//第二张银行卡卡号
        etlss_content_sales = (EditText) findViewById(R.id.etlss_content_sales);//主要经营销售品牌
        etlss_content_content = (EditText) findViewById(R.id.etlss_content_content);//门店简介

        //提交按钮拿到控件ID
        btn_toreg_submit  = (Button) findViewById(R.id.btn_toreg_submit);

        spProvince = (Spinner)findViewById(R.id.spprovince);
        spCity = (Spinner) findViewById(R.id.spcity);

        //          都需要注册监听事件
        imzhizhao.setOnClickListener(this);
        immendian.setOnClickListener(this);
        btn_toreg_submit.setOnClickListener(this);

        // Both lists start with the same placeholder, whose value is "0"; asyncHttpClientPost
        // treats a city value of "0" as no city chosen.
        provinceArr = new ArrayList<SpinnerOption>();
        cityArr = new ArrayList<SpinnerOption>();
        SpinnerOption option0 = new SpinnerOption("0","请选择");
        provinceArr.add( option0 );
        cityArr.add( option0 );
        bindSpinnerList(provinceArr);

        // Until a province is picked, the city spinner holds only the placeholder, so cityId reads
        // "0" and submission stops at the city check.
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(this , android.R.layout.simple_spinner_item ,  cityArr);
        // 创建一个数组适配器
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 绑定 Adapter到控件
        spCity.setAdapter(adapter);

        // The whole asset is read and walked off the UI thread; only the final update of the
        // spinner list is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                parser.setHandler(handler);
                try {
                    parser.parse(getAssets().open("city.plist"));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }



                // The tree is read as a root dict of codes, each mapping to a dict keyed by
                // province name. Only keys are taken here; the city level below is left for
                // onItemSelected.
                PList actualPList = ((PListXMLHandler) parser.getHandler()).getPlist();
                Dict root = (Dict) actualPList.getRootElement();

                Map<String, PListObject> codeMap = root.getConfigMap();

                Set<String> keySet = codeMap.keySet();

                Iterator<String> iterator = keySet.iterator();


                while(iterator.hasNext()){
                    String code = iterator.next();
                    listCode.add(code);

                    Dict subRoot = (Dict) codeMap.get(code);

                    Map<String, PListObject> provinceMap = subRoot.getConfigMap();
                    Set<String> keySet2 = provinceMap.keySet();

                    Iterator<String>  iterator2 = keySet2.iterator();
                    while(iterator2.hasNext()){
                        String province = iterator2.next();
                        listProvince.add(province);
                    }


                }
                // Codes and provinces are paired by index. This only lines up if every code's dict
                // holds exactly one province key; any other count shifts the pairs or overruns
                // listProvince. The spinner's list is filled on the UI thread, and told of it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for( int i=0;i < listCode.size();i++ ) {
                            SpinnerOption c = new SpinnerOption( listCode.get(i) ,listProvince.get(i) );

                            // Appends to the list the province adapter wraps, after the
                            // placeholder, so the first real province sits at position 1.
                            provinceArr.add( c );

                        }
                        ((ArrayAdapter) spProvince.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();


    }

    /**
     * Copies a map's keys into a new list in the map's iteration order; an empty map gives an
     * empty list.
     */
    private List<String> getList( Map<String, PListObject> map ){
        List<String> ls = new ArrayList<>();

        Set<String> keySet = map.keySet();

        Iterator<String> iterator = keySet.iterator();
        while(iterator.hasNext()){
            String code = iterator.next();
            ls.add(code);
        }
        return ls;

    }

    //绑定省市下拉框
    private void bindSpinnerList(ArrayList<SpinnerOption> list){

        // The adapter wraps the passed list itself, which is what lets the parsing thread add
        // provinces after the spinner is bound.
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(this , android.R.layout.simple_spinner_item ,  list);
        // 创建一个数组适配器
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 绑定 Adapter到控件
        spProvince.setAdapter(adapter);

        spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // The selected option is matched by its display text, not its code, and only the
                // placeholder text is skipped.
                String provinceName = ((SpinnerOption)spProvince.getSelectedItem()).getText();

                List<String> lsCityCode = new ArrayList<String>();
                List<String> lsCityName = new ArrayList<String>();

                // When the placeholder is selected, the city spinner keeps whatever adapter it
                // already had.
                if( !provinceName.equals( "请选择" )){

                    PList actualPList = ((PListXMLHandler) parser.getHandler()).getPlist();
                    Dict root = (Dict) actualPList.getRootElement();
                    Map<String, PListObject> codeMap = root.getConfigMap();
                    List<String> lsCode = getList( codeMap );

                    // Scans every code's dict for a province key equal to the selected name. For
                    // example, if the name sits under the second code, only that dict's entry is
                    // opened and its cities read.
                    for( int i = 0; i < lsCode.size(); i++ ){

                        Dict  subRoot = (Dict) codeMap.get( lsCode.get(i) );

                        Map<String, PListObject> provinceMap = subRoot.getConfigMap();

                        List<String> lsProvince = getList( provinceMap );

                        for( int j = 0; j < lsProvince.size(); j++ ){
                            if( lsProvince.get( j ).equals( provinceName ) ){

                                Dict subRoot2 = (Dict) provinceMap.get( provinceName );

                                // Each city entry maps a city code key to a plist string holding
                                // the city name. Codes and names go into two lists kept in step by
                                // index.
                                Map<String, PListObject> cityMap = subRoot2.getConfigMap();
                                lsCityCode = getList( cityMap );

                                for( int k = 0; k < lsCityCode.size(); k++ ){
                                    PListObject plName = cityMap.get( lsCityCode.get( k ) );
                                    com.longevitysoft.android.xml.plist.domain.String myString = (com.longevitysoft.android.xml.plist.domain.String) plName;
                                    lsCityName.add( myString.getValue() );

                                }

                            }
                        }


                    }


                    // This local list shadows the field. Each option pairs a city code, later sent
                    // as cityId, with its name, and the new adapter replaces the previous one on
                    // the city spinner.
                    ArrayList<SpinnerOption> cityArr = new ArrayList<SpinnerOption>();
                    for( int i=0;i < lsCityCode.size();i++ ) {
                        SpinnerOption c = new SpinnerOption( lsCityCode.get(i) ,lsCityName.get(i) );
                        cityArr.add( c );
                    }

                    ArrayAdapter<SpinnerOption> adapterCity = new ArrayAdapter<SpinnerOption>(ToRegActivity.this , android.R.layout.simple_spinner_item ,  cityArr);
                    // 创建一个数组适配器
                    adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // 绑定 Adapter到控件
                    spCity.setAdapter(adapterCity);
                }

                parent.setVisibility(View.VISIBLE);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });


    }

    /**
     * Shows a one-button confirmation dialog. The button has no listener, so pressing it only
     * dismisses the dialog.
     */
    private void showMsg(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认");
        builder.setMessage(msg);

        builder.setPositiveButton("是", null);

        builder.show();
    }

    /**
     * Compresses to JPEG at quality 40 and Base64-encodes with the DEFAULT flag, which wraps the
     * output with newline characters. The fixed comparison string in asyncHttpClientPost carries
     * the same breaks, so both must come from these same settings to compare equal.
     */
    public String Bitmap2StrByBase64(Bitmap bit){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG,40,bos);//压缩质量40
        byte[] bytes=bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    //用于处理调用系统相册之后返回的数据，data就是返回的数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled chooser, leaves both images
        // unchanged. Request code 1 fills the licence view and 2 the shop view, matching the codes
        // onClick starts the chooser with.
        if(resultCode == RESULT_OK) {
            if (requestCode == 1) {
                //把文件转换成Uri格式
                Uri uri = data.getData();
                Log.e("uri", uri.toString());
                ContentResolver cr = this.getContentResolver();
                try {
                    // The bitmap is decoded scaled down (see decodePicked). asyncHttpClientPost
                    // later encodes whatever bitmap the view holds.
                    Bitmap bmp = decodePicked(cr, uri);
                    ImageView imageView = (ImageView) findViewById(R.id.ivzhizhao);
                    imageView.setImageBitmap(bmp);
                } catch (IOException e) {
                    Log.e("Exception", e.getMessage(), e);
                }
            }
            if (requestCode == 2) {
                //把文件转换成Uri格式
                Uri uri = data.getData();
                Log.e("uri", uri.toString());
                ContentResolver cr = this.getContentResolver();
                try {
                    Bitmap bmp = decodePicked(cr, uri);
                    ImageView imageView = (ImageView) findViewById(R.id.ivmendian);
                    imageView.setImageBitmap(bmp);
                } catch (IOException e) {
                    Log.e("Exception", e.getMessage(), e);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // 提交前选择图片时进度框尚未创建
        if (pd != null) {
              pd.cancel();
        }
    }

    /**
     * Decodes a picked picture, halved until its longer side is at most 1280 pixels, so that a
     * full-size camera photo does not run out of memory. Both streams are closed.
     */
    private Bitmap decodePicked(ContentResolver cr, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = cr.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        // Worked example: for a 4000 by 3000 photo, 4000/1 and 4000/2 both exceed 1280, so the
        // sample size grows to 4, and 4000/4 = 1000 stops the loop, giving about 1000 by 750. When
        // the bounds cannot be read, the size fields are -1, so the loop never runs and the sample
        // size stays 1.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = cr.openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bmp;
    }

    /**
     * Matches exactly eleven digits, the first being 1 and the second 1 to 9, so a string starting
     * with 10 or holding ten digits fails.
     */
    private boolean isMobile(String mobile) {
        Pattern pattern = Pattern.compile("^[1][1-9][0-9]{9}$"); // 验证手机号
        Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }



    /**
     * Reads both image views and every field, then runs the checks below in order. It stops at the
     * first failing check with a toast, and only when all pass does it show the progress dialog
     * and post.
     */
    public void asyncHttpClientPost() {
        final String baseUrl = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl + "api/Lss/UserRegister";

        //点击提交按钮时获取图片id
        BitmapDrawable mendianDrawable= (BitmapDrawable) immendian.getDrawable();
        BitmapDrawable zhizhaoDrawable = (BitmapDrawable) imzhizhao.getDrawable();
        Bitmap btMendian = mendianDrawable.getBitmap();
        Bitmap btZhizhao = zhizhaoDrawable.getBitmap();
        //base64将二进制转换成字符
        final String lss_img_one = Bitmap2StrByBase64(btZhizhao);
        final String lss_img_two = Bitmap2StrByBase64(btMendian);
        //Base64测试输出
        Log.d("img",lss_img_one);
        Log.d("img2",lss_img_two);

        //点击注册时，获取注册信息
        final String lssname = etlssname.getText().toString();
        final String lssren = etlssren.getText().toString();
        final String lssdz = etlssdz.getText().toString();
        final String lss_pwd_str = etlss_pwd_str.getText().toString();
        final String lss_pwd_str2 = etlss_pwd_str2.getText().toString();
        final String uCard1=etCard1.getText().toString();
        final String uCard2=etCard2.getText().toString();
        final String uName1 = etName1.getText().toString();
        final String uName2 = etName2.getText().toString();
        final String lss_content_sales = etlss_content_sales.getText().toString();
        final String lss_content_content = etlss_content_content.getText().toString();
        final String cityId = ((SpinnerOption)spCity.getSelectedItem()).getValue();
        //空判断
        String img = "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDABQODxIPDRQSEBIXFRQYHjIhHhwcHj0sLiQySUBMS0dA\nRkVQWnNiUFVtVkVGZIhlbXd7gYKBTmCNl4x9lnN+gXz/2wBDARUXFx4aHjshITt8U0ZTfHx8fHx8\nfHx8fHx8fHx8fHx8fHx8fHx8fHx8fHx8fHx8fHx8fHx8fHx8fHx8fHx8fHz/wAARCACuAK4DASIA\nAhEBAxEB/8QAGAABAQEBAQAAAAAAAAAAAAAAAAMEAgb/xAAdEAEAAgMBAQEBAAAAAAAAAAAAAQMC\nEzISUREx/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEA\nAhEDEQA/APV4xOUfx14y+OquVAR8ZfDxl8WAR8ZfDxl8WAR8ZfDxl8WAR8ZfDxl8WAR8ZfDxl8WA\nR8ZfDxl8WAR8ZfDxl8WAR8ZfDxl8WAR8ZfHEzOM/jSz29ApVyonVyoAAAAAAAAAAAA\nAAAAAAAz29NDPb0ClXKidXKgAAAAAAAAAlnnOMu8Z/Y/QdAAAAAAAAM9vTQz29ApVyonVyoAAAAA\nAAADPb1CtfKVvUK18g7AAAAAAAAZ7emhnt6BSrlROrlQAAAAAAAAGe3qFa+UreoVr5B2AAAAAAAA\nz29NDPb0ClXKidXKgAACc2REu5/iU0xM/oOtsG2HGiDRAO9sG2HGiDRAOLM4mYUwsiMUs8PyXeNM\nTH6Cm2DbDjRBogHe2DbDjRBogFccol04ww8uwAAGe3poZ7egUq5UTq5UAAAAAAAABnt6hWvlK3qF\na+QdgAAAAAAAM9vTQz29ApVyonVyoAAAAAAAADPb1CtfKVvUK18g7AAAAAAAAZ7emhnt6BSrlROr\nlQAAAAAAAAELMZmYVwj8xdAAAAAAAAADPb00M9vQKVcqJ1cqAAAAAAAAAAAAAAAAAAAM9vTQz29A\npVyoz15zEO9kgqJbJNkgqJbJNkgqJbJNkgqJbJNkgqJbJNkgqJbJNkgqJbJNkgqJbJNkgqJbJNkg\nqz29O9kpZz+yD//Z\n";
        if(lssname.equals("")){
            Toast.makeText(getApplication(),"请填写零售店店名",Toast.LENGTH_LONG).show();
        }else if(lssren.equals("")){
            Toast.makeText(getApplication(),"请填写联系人",Toast.LENGTH_LONG).show();
        }else if (lss_pwd_str.equals("")){
            Toast.makeText(getApplication(),"请填写密码",Toast.LENGTH_LONG).show();
        }else if (!lss_pwd_str.equals(lss_pwd_str2)){
            Toast.makeText(getApplication(),"两次密码输入不一致",Toast.LENGTH_LONG).show();
        }else if (cityId.equals("0")){
            Toast.makeText(getApplication(),"请选择所在城市",Toast.LENGTH_LONG).show();
        }else if (lssdz.equals("")){
            Toast.makeText(getApplication(),"请填写门店地址",Toast.LENGTH_LONG).show();
        }else if(uName1.equals("")){
            Toast.makeText(getApplication(),"请填写第一张持卡人姓名",Toast.LENGTH_LONG).show();
        }else if(uCard1.equals("")){
            Toast.makeText(getApplication(),"请填写第一张持卡人卡号",Toast.LENGTH_LONG).show();
        }else if(uName2.equals("")){
            Toast.makeText(getApplication(),"请填写第二张持卡人姓名",Toast.LENGTH_LONG).show();
        }else if(uCard2.equals("")){
            Toast.makeText(getApplication(),"请填写第二张持卡人卡号",Toast.LENGTH_LONG).show();
        } else if (lss_img_one.equals(img)){
            Toast.makeText(getApplication(),"请上传营业执照",Toast.LENGTH_LONG).show();
        }else if (lss_img_two.equals(img)){
            Toast.makeText(getApplication(),"请上传门店照片",Toast.LENGTH_LONG).show();
        }else if(uCard1.length()!=19 && uCard1.length()!=16){
            Toast.makeText(getApplication(),"第一张银行卡号格式错误",Toast.LENGTH_LONG).show();
        }else if(!uCard1.startsWith("62284") && !uCard1.startsWith("95599")){
            Toast.makeText(getApplication(),"第一张银行卡号格式错误",Toast.LENGTH_LONG).show();
        }else if(uCard2.length()!=19 && uCard2.length()!=16){
            Toast.makeText(getApplication(),"第二张银行卡号格式错误",Toast.LENGTH_LONG).show();
        }else if(!uCard2.startsWith("62284") && !uCard2.startsWith("95599")){
            Toast.makeText(getApplication(),"第二张银行卡号格式错误",Toast.LENGTH_LONG).show();
        }else if(uCard1.equals(uCard2)){
            Toast.makeText(getApplication(),"两张银行卡卡号不能相同",Toast.LENGTH_LONG).show();
        }
        else {

            // setCancelable(true) lets the back button dismiss the dialog while the request is
            // still running; every response path also cancels it.
            pd = ProgressDialog.show(this,"正在提交...", "请等待...", true, false);
            pd.setCancelable(true);
            pd.show();

            // These keys are the body field names the register endpoint receives. The confirmation
            // password is not sent, because it was only compared above.
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("lssname",lssname);
                jsonObject.put("lssren",lssren);
                jsonObject.put("lssdz",lssdz);
                jsonObject.put("lss_pwd_str",lss_pwd_str);
                jsonObject.put("uCard1",uCard1);
                jsonObject.put("uCard2",uCard2);
                jsonObject.put("uName1",uName1);
                jsonObject.put("uName2",uName2);
                jsonObject.put("lss_content_sales",lss_content_sales);
                jsonObject.put("lss_content_content",lss_content_content);
                jsonObject.put("cityId",cityId);
                jsonObject.put("lsstel",lsstel);
                jsonObject.put("lss_img_one",lss_img_one);
                jsonObject.put("lss_img_two",lss_img_two);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 设置字符控制器实体
            ByteArrayEntity entity = null;
            try {
                // The JSON text is sent as UTF-8 bytes so the Chinese field text is encoded the
                // same way the content type declares.
                entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // header 是响应头
                    // response 返回的数据
                    super.onSuccess(statusCode, headers, response);

                    // Both "message" and "result" are read from the reply. A missing key raises
                    // JSONException, which shows a generic error toast instead.
                    String message = null;
                    try {
                        message = response.getString("message");
                        if (response.getString("result").equals("OK")) {
                            pd.cancel();
                            Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                            Intent intent2 = new Intent();
                            intent2.setClass(ToRegActivity.this, LoginActivity.class);
                            // The login screen is started without finishing this activity, so
                            // pressing back from it returns here.
                            startActivity(intent2);//跳转登录界面
                        } else {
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
                    // Shows the same network-failure toast whatever the status code or error body,
                    // and closes the progress dialog.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
                    pd.cancel();

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Replies that are not JSON are sent to the JSON failure handler with a null
                    // body, so both failure paths behave alike.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        // Request codes 1 and 2 started here are what onActivityResult uses to decide which image
        // view receives the picked picture.
        switch (v.getId()){
            case R.id.ivzhizhao:
                Intent intent = new Intent();
                /*开启Pictures画面Type设定为image*/
                intent.setType("image/*");
                /*使用Intent.ACTION_GET_CONTENT这个Action*/
                intent.putExtra("return-data",true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                /*取得相片后返回本画面*/
                startActivityForResult(intent, 1);
                break;
            case R.id.ivmendian:
                Intent intent2 = new Intent();
                /*开启Pictures画面Type设定为image*/
                intent2.setType("image/*");
                /*使用Intent.ACTION_GET_CONTENT这个Action*/
                intent2.putExtra("return-data",true);
                intent2.setAction(Intent.ACTION_GET_CONTENT);
                /*取得相片后返回本画面*/
                startActivityForResult(intent2, 2);
                break;
            case R.id.btn_toreg_submit:
                asyncHttpClientPost();
                break;
            // Rebuilds the province adapter over the same provinceArr list and sets the selection
            // listener again.
            case R.id.spprovince:
                bindSpinnerList( provinceArr );
                break;
        }
    }


}
