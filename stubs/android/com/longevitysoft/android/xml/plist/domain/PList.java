// Stand-in for PList of the android-xml-plist library (com.longevitysoft.android.xml.plist.domain).
package com.longevitysoft.android.xml.plist.domain;

public class PList {

    private final PListObject root;

    public PList(PListObject root) {
        this.root = root;
    }

    public PListObject getRootElement() {
        return root;
    }
}
