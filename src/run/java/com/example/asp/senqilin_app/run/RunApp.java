package com.example.asp.senqilin_app.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app from the command line: runs {@link LaunchApp} under Robolectric through JUnitCore.
 * Arguments are the steps (see LaunchApp); -Dapp.url=... points R.string.app_url at another server.
 */
public class RunApp {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        System.setProperty("run.steps", String.join("\u0000", args));
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println("run finished in " + result.getRunTime() + " ms, ok=" + result.wasSuccessful());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
