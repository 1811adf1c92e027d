/*
 * Wraps a local image file; a null file makes ImagePagerAdapter show a placeholder instead.
 */
package de.lorvenix.gba.component.imageupload;

import java.io.File;

public class ImageItem {

    private File localImageFile;

    public ImageItem(File localImageFile) {
        this.localImageFile = localImageFile;
    }

    public File getLocalImageFile() {
        return localImageFile;
    }
}
