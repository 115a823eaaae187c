/*
 * Holds one advice text, which AdviceAdapter reads when it binds a row.
 */
package jcom.dokoshop.doko.doko;

public class AdviceItem {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
