package jcom.dokoshop.doko.doko;

/**
 * Plain holder with no checks. Unset ints stay 0 and unset strings stay null.
 */
public class ProductInfo {

    /**
     * Every field is written only through its setter. Values are stored exactly as passed.
     */
    private int id;
    private String title;
    private int count;
    private String pic;
    private String desc;
    private int price;
    private int stock;
    private int sold;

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

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPic() {
        return pic;
    }

    public void setSold(int sold) {
        this.sold = sold;
    }

    public String getDesc() {
        return desc;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getStock() {
        return stock;
    }

    public int getSold() {
        return sold;
    }
}
