// Stand-in for Dict of the android-xml-plist library (com.longevitysoft.android.xml.plist.domain).
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {

    private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

    /** Keys in the file's order. */
    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }
}
