// Stand-in of the platform's entry grid element, bound to an entry entity by EntryId.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
    private String entryId;
    private boolean showSeq;
    private boolean showSelChexkbox;
    private boolean splitPage;
    private int pageRow;
    private String maxPageRow;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isShowSelChexkbox() {
        return showSelChexkbox;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public String getMaxPageRow() {
        return maxPageRow;
    }

    public void setMaxPageRow(String maxPageRow) {
        this.maxPageRow = maxPageRow;
    }

    private EntryEntity entry;

    /** The bound entry entity, known once the form is indexed with its entity. */
    public EntryEntity getEntry() {
        return entry;
    }

    public void bindEntry(EntryEntity entry) {
        this.entry = entry;
    }
}
