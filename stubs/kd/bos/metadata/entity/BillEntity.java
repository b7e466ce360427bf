// Stand-in of the platform's bill entity element: business control, link settings and default pages.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private BusinessControl businessControl = new BusinessControl();
    private LinkSet linkSet;
    private String defaultPageSetting;

    public BusinessControl getBusinessControl() {
        return businessControl;
    }

    public void setBusinessControl(BusinessControl businessControl) {
        this.businessControl = businessControl == null ? new BusinessControl() : businessControl;
    }

    public LinkSet getLinkSet() {
        return linkSet;
    }

    public void setLinkSet(LinkSet linkSet) {
        this.linkSet = linkSet;
    }

    public String getDefaultPageSetting() {
        return defaultPageSetting;
    }

    public void setDefaultPageSetting(String defaultPageSetting) {
        this.defaultPageSetting = defaultPageSetting;
    }
}
