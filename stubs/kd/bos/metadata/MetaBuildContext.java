// Stand-in of the platform's build context of a metadata: new page, copied page, extension page.
package kd.bos.metadata;

public class MetaBuildContext {
    private boolean newPage;
    private boolean copyPage;
    private boolean extPage;

    public boolean isNewPage() {
        return newPage;
    }

    public void setNewPage(boolean newPage) {
        this.newPage = newPage;
    }

    public boolean isCopyPage() {
        return copyPage;
    }

    public void setCopyPage(boolean copyPage) {
        this.copyPage = copyPage;
    }

    public boolean isExtPage() {
        return extPage;
    }

    public void setExtPage(boolean extPage) {
        this.extPage = extPage;
    }

}
