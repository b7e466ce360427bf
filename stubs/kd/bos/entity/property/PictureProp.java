// Stand-in of the platform's picture property of an entity type.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp(String name) {
        super(name, String.class, null);
    }
}
