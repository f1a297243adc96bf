// Stand-in for the plist handler of the android-xml-plist library (com.longevitysoft.android.xml.plist):
// holds the PList that PListXMLParser built.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {

    PList plist;

    public PList getPlist() {
        return plist;
    }
}
