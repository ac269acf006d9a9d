/*
 * An immutable mode, width and height triple that ScaleModelHelper.parse builds from the stored
 * server list, later looked up by mode through toMap.
 */
package model;

/**
 * A thumbnail size that the file server offers under a mode number.
 */
public class ScaleModel {

    private final int mode;
    private final int width;
    private final int height;

    public ScaleModel(int mode, int width, int height) {
        this.mode = mode;
        this.width = width;
        this.height = height;
    }

    public int getMode() {
        return mode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
