/*
 * Pair of an integer id and a name, both fixed at construction and exposed only through getters.
 */
package jcom.dokoshop.doko.doko;

public class IdNamePair {

    private int id;
    private String name;


    public IdNamePair(int id, String name) {
        this.id = id;
        this.name = name;
    }


    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
