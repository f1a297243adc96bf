package com.example.asp.senqilin_app.run;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.example.asp.senqilin_app.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shadow (for the start and the tests) that re-points R.string.app_url (e.g. at a local server on a random port)
 * without touching app code, which keeps calling getResources().getString(R.string.app_url).
 * Enable with @Config(shadows = AppUrlOverride.class); the URL comes from {@link #set(String)},
 * else from the system property app.url, else the compiled resource value is used.
 */
@Implements(Resources.class)
public class AppUrlOverride extends ShadowResources {
    private static volatile String url;

    public static void set(String newUrl) {
        url = newUrl;
    }

    @RealObject private Resources realResources;

    @Implementation
    protected CharSequence getText(int id) {
        if (id == R.string.app_url) {
            String u = url != null ? url : System.getProperty("app.url");
            if (u != null) {
                return u;
            }
        }
        return reflector(ResourcesReflector.class, realResources).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }
}
