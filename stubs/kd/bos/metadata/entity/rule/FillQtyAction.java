// Stand-in of the platform's rule action that fills a quantity.
package kd.bos.metadata.entity.rule;

public class FillQtyAction {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
