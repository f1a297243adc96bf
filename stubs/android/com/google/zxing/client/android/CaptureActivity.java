// Stand-in for the camera barcode scanner (com.google.zxing.client.android.CaptureActivity): the code the
// camera would read is typed in and returned as the extra "result" with RESULT_OK.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.asp.senqilin_app.R;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText etCode = new EditText(this);
        etCode.setId(R.id.capture_code);
        etCode.setHint("条形码");
        Button btnOk = new Button(this);
        btnOk.setId(R.id.capture_ok);
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Any typed text, even an empty one, goes back as the code, whereas the zxing
                // scanner returns only a code it decoded from the camera.
                intent.putExtra("result", etCode.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        layout.addView(etCode);
        layout.addView(btnOk);
        setContentView(layout);
    }
}
