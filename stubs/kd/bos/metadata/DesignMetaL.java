// Stand-in of the platform's design row of a metadata in one language: its locale and the texts' XML.
package kd.bos.metadata;

public interface DesignMetaL {
    String getDataXml();

    String getLocaleId();
}
