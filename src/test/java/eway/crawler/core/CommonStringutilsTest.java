/*
 * Pins the string helpers used to name and place downloaded images. Slugs fold accents and
 * punctuation into lower-case words joined by hyphens, file names get their extension rules, and
 * dated folders take a number from a static counter that wraps.
 */
package eway.crawler.core;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CommonStringutilsTest {

    @Test
    public void slugsAndExtensions() {
        assertEquals("red-shirt", CommonStringutils.formatSlug(" Red  Shirt! "));
        assertEquals("ao-so-mi-do-ua", CommonStringutils.formatSlug("Áo sơ mi ĐỎ - Ưa"));
        assertEquals(".png", CommonStringutils.getExtentionFile("h/jpgs/a.png"));
        assertEquals(".PNG", CommonStringutils.getExtentionFile("a.PNG"));
        // An extension outside the accepted ones falls back to ".jpg", while ".PNG" keeps its
        // case.
        assertEquals(".jpg", CommonStringutils.getExtentionFile("a.webp"));
    }

    @Test
    public void imageNames() {
        assertEquals("ao-do-2.png", CommonStringutils.getImageNameFromUrl("Áo Đỏ", "http://x/a.PNG", 2));
        // An empty title falls back to the URL's file name, lowercased with the quote dropped.
        assertEquals("my.jpg", CommonStringutils.getImageNameFromUrl("", "http://x/\"My.JPG", 1));
        assertEquals("ao-do.gif", CommonStringutils.getImageNameFromUrl("Áo Đỏ", "http://x/a.gif"));
        // With a null title, renameFile turns the hyphen and parentheses into underscores.
        assertEquals("my_photo_1.jpg", CommonStringutils.getImageNameFromUrl(null, "http://x/my-photo(1).jpg"));
        assertEquals("my_photo_1.jpg", CommonStringutils.renameFile(" my-photo(1).jpg "));
        assertEquals("", CommonStringutils.getFileName("http://x/dir/"));
    }

    @Test
    public void datedFolderAndItsCounterWrap() {
        String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // Static and shared, so it is set right before each call; 7 shows as "0007", and the last
        // segment starts with the file name's first letter.
        CommonStringutils.SUB_FOLDER_COUNT = 7;
        assertEquals("base/" + day + "/0007/s000/", CommonStringutils.makeImageFolder("base/", "shirt.jpg"));
        // One below the maximum shows as "0999", after which the counter wraps to 0.
        CommonStringutils.SUB_FOLDER_COUNT = CommonStringutils.MAX_SUBFOLDER - 1;
        assertEquals("base/" + day + "/0999/a000/", CommonStringutils.makeImageFolder("base/", "a.jpg"));
        assertEquals(0, CommonStringutils.SUB_FOLDER_COUNT);
    }
}
