/*
 * Plain immutable holder: the constructor stores the three values once and each getter returns its
 * field unchanged, with no checks, so a null image or title passes straight through.
 */
package jcom.dokoshop.doko.doko;

/**
 * One category row of a shop: its picture, its title and the step2 value its row opens.
 */
public class BannerItem {

    private String image;
    private String title;
    private int step;

    public BannerItem(String image, String title, int step) {
        this.image = image;
        this.title = title;
        this.step = step;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public int getStep() {
        return step;
    }
}
