/*
 * Mutable product record with the same fields as ProductDetail plus a name: id, title, count, pic,
 * name, price and bazarPrice, each with a getter and a setter. Values default to 0 or null until
 * set, and no setter checks its input.
 */
package jcom.dokoshop.doko.doko;

public class ProductInfo {

    private int id;
    private String title;
    private int count;
    private String pic;
    /**
     * The one field ProductDetail lacks; it is set independently of title.
     */
    private String name;
    private int price;
    private int bazarPrice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getTitle() {
        return title;
    }

    public void setBazarPrice(int bazarPrice) {
        this.bazarPrice = bazarPrice;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public String getName() {
        return name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getBazarPrice() {
        return bazarPrice;
    }

    public int getPrice() {
        return price;
    }
}
