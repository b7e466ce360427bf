// Stand-in of the platform's arguments of an element creating its elements: the container, and the entity and UI
// elements created into it.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.List;

public class CreateUIElementArgs {
    private final AbstractElement container;
    private final List<AbstractElement> entityElements = new ArrayList<>();
    private final List<AbstractElement> uiElemens = new ArrayList<>();

    public CreateUIElementArgs(AbstractElement container) {
        this.container = container;
    }

    public AbstractElement getContainer() {
        return container;
    }

    public List<AbstractElement> getEntityElements() {
        return entityElements;
    }

    public List<AbstractElement> getUiElemens() {
        return uiElemens;
    }
}
