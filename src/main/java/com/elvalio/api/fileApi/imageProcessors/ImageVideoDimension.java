/*
 * An immutable width and height pair, both fixed when it is made.
 */
package com.elvalio.api.fileApi.imageProcessors;

public class ImageVideoDimension {
    private final int width;
    private final int height;

    public ImageVideoDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
