// Stand-in of the platform's compare factory: the comparer of a kind of metadata document.
package kd.bos.metadata.vercompare;

import kd.bos.metadata.vercompare.app.XmlAppMetadata;

public class XmlCompareFactory {
    public static IXmlCompare get(String type) {
        if ("XmlFormMetadata".equals(type)) {
            return new XmlFormMetadata();
        }
        if ("XmlAppMetadata".equals(type)) {
            return new XmlAppMetadata();
        }
        throw new IllegalArgumentException("no compare of " + type);
    }
}
