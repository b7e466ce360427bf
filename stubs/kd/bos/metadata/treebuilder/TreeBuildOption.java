// Stand-in of the platform's base of tree build options: element classes left out, and the classes a tree is limited to.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class TreeBuildOption {
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();

    public void addInvalidClassTypes(Class<?> type) {
        if (type != null) {
            invalidClassTypes.add(type);
        }
    }

    public void addMatchedClassTypes(Class<?> type) {
        if (type != null) {
            matchedClassTypes.add(type);
        }
    }

    public List<Class<?>> getInvalidClassTypes() {
        return invalidClassTypes;
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    /** Whether an element passes: of no left-out class, and of a matched class when any is given. */
    public boolean isValid(Object element) {
        for (Class<?> c : invalidClassTypes) {
            if (c.isInstance(element)) {
                return false;
            }
        }
        if (matchedClassTypes.isEmpty()) {
            return true;
        }
        for (Class<?> c : matchedClassTypes) {
            if (c.isInstance(element)) {
                return true;
            }
        }
        return false;
    }
}
