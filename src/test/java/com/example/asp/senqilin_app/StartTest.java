/*
 * Checks the app's entry point. The application object is a Data, the package launch intent names
 * LoginActivity, and starting that intent shows phone and password EditTexts and a submit button
 * labelled 登录.
 */
package com.example.asp.senqilin_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Data);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = start(LoginActivity.class, launch);
        assertTrue(login.findViewById(R.id.phone) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertEquals("登录", ((Button) login.findViewById(R.id.submit)).getText().toString());
    }
}
