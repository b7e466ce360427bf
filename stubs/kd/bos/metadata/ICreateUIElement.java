// Stand-in of the platform's interface of a palette element that creates its own entity and UI elements.
package kd.bos.metadata;

public interface ICreateUIElement {
    void createUIElements(CreateUIElementArgs args);
}
