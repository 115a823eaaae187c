/*
 * Mutable product record filled through setters: id, pic, title, two separate prices (bazarPrice
 * and price) and count, each with a getter. Fields default to 0 or null until set, and no setter
 * checks its value.
 */
package jcom.dokoshop.doko.doko;

public class ProductDetail {

    private int id;
    private String pic;
    private String title;
    /**
     * Kept apart from price; nothing here relates the two.
     */
    private int bazarPrice;
    private int price;
    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPic() {
        return pic;
    }

    public void setBazarPrice(int bazarPrice) {
        this.bazarPrice = bazarPrice;
    }

    public String getTitle() {
        return title;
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
