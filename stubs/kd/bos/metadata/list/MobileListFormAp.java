// Stand-in of the platform's mobile list form root element: the list forms it opens with and their show type.
package kd.bos.metadata.list;

public class MobileListFormAp extends ListFormAp {
    private String listFormId;
    private String f7ListFormId;
    private String showType;

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }
}
