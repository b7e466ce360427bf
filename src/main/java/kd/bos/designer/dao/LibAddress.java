/*
 * Where the metadata files of a subsystem are exported: the subsystem's number and the folder of
 * its library. An empty folder means none has been chosen yet.
 */
package kd.bos.designer.dao;

public class LibAddress {
    private String subSystem;
    private String libAddress;

    public LibAddress() {
    }

    public LibAddress(String subSystem, String libAddress) {
        this.subSystem = subSystem;
        this.libAddress = libAddress;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public String getLibAddress() {
        return libAddress;
    }

    public void setLibAddress(String libAddress) {
        this.libAddress = libAddress;
    }
}
