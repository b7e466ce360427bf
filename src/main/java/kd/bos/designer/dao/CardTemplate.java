/*
 * Template of cards: a form root, whose language, size, colour and style the card preview reads, and a main entity.
 */
package kd.bos.designer.dao;

public class CardTemplate extends AbstractFormTemplate {
    public CardTemplate(String modelType) {
        super(modelType);
    }
}
