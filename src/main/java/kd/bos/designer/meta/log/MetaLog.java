/*
 * One entry of the metadata change log: the metadata snapshot it stored and that snapshot's version.
 */
package kd.bos.designer.meta.log;

public class MetaLog {

    private String xml;

    private long version;

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
