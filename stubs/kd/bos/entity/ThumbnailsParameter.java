// Stand-in of the platform's thumbnail size of a picture column.
package kd.bos.entity;

public class ThumbnailsParameter {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
