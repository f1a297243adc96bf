// Stand-in for PListObject of the android-xml-plist library (com.longevitysoft.android.xml.plist.domain):
// base type of plist values.
package com.longevitysoft.android.xml.plist.domain;

public class PListObject {
}
