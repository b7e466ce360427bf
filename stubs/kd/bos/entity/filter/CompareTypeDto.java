// Stand-in of the platform's compare type offered for a filter column: its id (the operator), name, and whether it
// compares with another field.
package kd.bos.entity.filter;

public class CompareTypeDto {
    private String id;
    private String name;
    private boolean fieldCompare;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, String name, boolean fieldCompare) {
        this.id = id;
        this.name = name;
        this.fieldCompare = fieldCompare;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isFieldCompare() {
        return fieldCompare;
    }
}
