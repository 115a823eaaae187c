package jcom.dokoshop.doko.doko;

/**
 * Plain holder with no checks. Until its setter is called, each int is 0 and each string null.
 */
public class ProductDetail {

    private int id;
    private String name;
    private String image;
    private int type;
    private int sortOrder;
    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getType() {
        return type;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
