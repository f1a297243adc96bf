// Stand-in for the plist XML parser of the android-xml-plist library (com.longevitysoft.android.xml.plist),
// served by no registry; the parsing is handed on to dd-plist.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /** Parses the stream into the handler's PList; dict key order is kept as in the file. */
    public void parse(InputStream is) throws IllegalStateException, IOException {
        if (handler == null) {
            throw new IllegalStateException("handler is null");
        }
        NSObject root;
        try {
            root = PropertyListParser.parse(is);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        handler.plist = new PList(convert(root));
    }

    private static PListObject convert(NSObject o) {
        if (o instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> e : ((NSDictionary) o).entrySet()) {
                dict.getConfigMap().put(e.getKey(), convert(e.getValue()));
            }
            return dict;
        }
        if (o instanceof NSString) {
            return new com.longevitysoft.android.xml.plist.domain.String(((NSString) o).getContent());
        }
        return new PListObject();
    }
}
