/*
 * Data holder for a category: public id, name and order, plus a step id.
 */
package jcom.dokoshop.doko.doko;

public class CategoryItem {

    public int id;
    public String name;
    public int order;
    private int stepId;

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

}
