// Stand-in of the platform's list box item: id and text.
package kd.bos.entity;

public class ListboxItem {
    private String id;
    private String text;

    public ListboxItem() {
    }

    public ListboxItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setContent(String content) {
        this.text = content;
    }
}
