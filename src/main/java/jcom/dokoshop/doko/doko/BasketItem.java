/*
 * Plain data holder for one basket line, filled through setters and read by BasketAdapter to draw
 * a row and to delete the line by id.
 */
package jcom.dokoshop.doko.doko;

import android.app.Activity;

public class BasketItem {

    private int id;
    private String imageUrl;
    private String title;
    private int dokoPrice;
    private int bazarPrice;
    private int count;
    /**
     * BasketAdapter treats an empty string as no color and hides the color row.
     */
    private String color;
    /**
     * Public so the caller can attach its screen. The delete confirmation dialog is built on it,
     * so it must be set before delete is tapped.
     */
    public Activity activity;

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBazarPrice(int bazarPrice) {
        this.bazarPrice = bazarPrice;
    }


    public void setColor(String color) {
        this.color = color;
    }

    public void setDokoPrice(int dokoPrice) {
        this.dokoPrice = dokoPrice;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getImageUrl() {

        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getBazarPrice() {
        return bazarPrice;
    }

    public int getDokoPrice() {
        return dokoPrice;
    }

    public String getColor() {
        return color;
    }

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }
}
