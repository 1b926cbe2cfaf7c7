/*
 * Static helpers that derive file names and dated storage folders for downloaded images. A name is
 * either a slug of the given title plus an image extension found in the URL, or the URL's last
 * path segment with quotes removed, and every name is lowercased. makeImageFolder spreads files
 * over numbered subfolders using the static counter SUB_FOLDER_COUNT, which all callers in the
 * process share.
 */
package eway.crawler.core;

import com.galaxy.framework.util.StringUtil;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CommonStringutils {

    public static int SUB_FOLDER_COUNT = 0;
    public static final int MAX_SUBFOLDER = 1000;
    public static final String FILE_SPLASH = "/";

    public static String getImageNameFromUrl(String title, String src, int count) {
        String imageName;
        if (title != null && !title.equals("")) {
            // With a title, the name is slug, count and extension: a title that slugs to
            // "red-shirt", count 3 and a URL ending in ".PNG" give "red-shirt-3.png" after the
            // final lowercasing.
            imageName = formatSlug(title) + "-" + count;
            String extention = getExtentionFile(src);
            imageName += extention;
        } else {
            // Unlike the two-argument overload, this branch ignores count and does not pass the
            // name through renameFile.
            imageName = getFileName(src);
            imageName = imageName.replace("\"", "");
        }
        imageName = imageName.toLowerCase();
        return imageName;
    }

    public static String getImageNameFromUrl(String title, String src) {
        String imageName;
        if (title != null && !title.equals("")) {
            imageName = formatSlug(title);
            String extention = getExtentionFile(src);
            imageName += extention;
        } else {
            imageName = getFileName(src);
            imageName = imageName.replace("\"", "");
            imageName = renameFile(imageName);
        }
        imageName = imageName.toLowerCase();
        return imageName;
    }

    /**
     * Always builds the name from the title, with no fallback to the URL's file name.
     */
    public static String getImageNameTeeshope(String title, String src) {
        String extention = getExtentionFile(src);
        String imageName = formatSlug(title);
        imageName += extention;
        imageName = imageName.toLowerCase();

        return imageName;
    }

    /**
     * The last "jpg", "png", "gif" or "bmp" in the string wins, keeping its case, and ".jpg" is
     * returned when none is found. "h/jpgs/a.png" gives ".png", and "a.PNG" gives ".PNG".
     */
    public static String getExtentionFile(String relURL) {
        String rs = ".jpg";
        Pattern p = Pattern.compile("jpg|png|gif|bmp", Pattern.CASE_INSENSITIVE
                | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);
        Matcher m = p.matcher(relURL);
        while (m.find()) {
            int index = m.start();
            // Taking exactly three characters works because every alternative in the pattern is
            // three letters long.
            rs = "." + relURL.substring(index, index + 3);

        }

        return rs;
    }

    /**
     * After clearHornUnicode, whitespace runs become "-", other characters outside letters, digits
     * and "-" are dropped and dash runs collapse, so at most one dash is left at each end to
     * strip. "Big  Sale!" coming back unchanged from clearHornUnicode turns into "big-sale".
     */
    public static String formatSlug(String input) {
        String slug = StringUtil.clearHornUnicode(input);
        slug = slug.trim();
        slug = slug.replaceAll("\\s+", "-");
        slug = slug.replaceAll("[^a-zA-Z0-9-]", "");
        slug = slug.replaceAll("-+", "-");
        if (slug.startsWith("-")) {
            slug = slug.substring(1);
        }
        if (slug.endsWith("-")) {
            slug = slug.substring(0, slug.length() - 1);
        }

        slug = slug.toLowerCase();

        return slug;
    }

    /**
     * Punctuation before the extension becomes spaces and runs of spaces become "_". For example,
     * "my-photo(1).jpg" becomes "my_photo_1.jpg".
     */
    public static String renameFile(String name) {
        name = name.trim();
        name = stripAccents(name);
        // The extension keeps its dot and starts at the last "."; a name without a dot gets an
        // empty extension, so nothing is cut off.
        String extention = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
        name = name.substring(0, name.length() - extention.length());

        name = name.replaceAll("'", " ");
        name = name.replaceAll(":", " ");
        name = name.replaceAll("-", " ");
        name = name.replaceAll("\\.", " ");
        name = name.replaceAll("/.", " ");
        name = name.replaceAll("_", " ");
        name = name.replaceAll("&", " ");
        try {
            name = name.replaceAll("[\\(]+", " ");
            name = name.replaceAll("[\\)]+", " ");
            name = name.replaceAll("[\\?]+", " ");
            name = name.replaceAll("[\\!]+", " ");
            name = name.replaceAll("%20", " ");
            name = name.replaceAll("%", " ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        name = name.trim();
        Pattern p = Pattern.compile("[  ]+");
        Matcher m = p.matcher(name);
        name = m.replaceAll("_");

        return name + extention;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which are then removed;
     * đ and Đ do not decompose, so they are mapped by hand.
     */
    public static String stripAccents(String text) {
        // Bo dau tieng viet
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        text = text.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        text = text.replaceAll("đ", "d");
        text = text.replaceAll("Đ", "D");
        return text;
    }

    /**
     * A URL without "/" is returned whole, and one ending in "/" gives an empty string.
     */
    public static String getFileName(String url) {
        int pos1 = url.lastIndexOf("/");
        return url.substring(pos1 + 1);
    }

    /**
     * Builds BASE_DIR + yyyy/MM/dd/ + four-digit counter + "/" + the first letter of imageName
     * right-padded with "0" to four characters + "/", so BASE_DIR must end with a separator.
     * Counter 7 and name "shirt.png" give ".../0007/s000/", and an empty imageName makes charAt
     * throw.
     */
    public static String makeImageFolder(String BASE_DIR, String imageName) {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        String header = StringUtils.rightPad(
                String.valueOf(imageName.charAt(0)), 4, "0");
        String subFolder = StringUtils.leftPad(
                String.valueOf(SUB_FOLDER_COUNT), 4, "0");
        StringBuilder currentDir = new StringBuilder();

        currentDir.append(BASE_DIR).append(year).append(FILE_SPLASH)
                .append((month < 10) ? "0" + month : month).append(FILE_SPLASH)
                .append((day < 10) ? "0" + day : day).append(FILE_SPLASH)
                .append(subFolder).append(FILE_SPLASH).append(header)
                .append(FILE_SPLASH);

        // The counter advances on every call and returns to 0 at MAX_SUBFOLDER, so consecutive
        // images land in different subfolders 0000 to 0999.
        SUB_FOLDER_COUNT++;
        if (SUB_FOLDER_COUNT >= MAX_SUBFOLDER)
            SUB_FOLDER_COUNT = 0;

        return currentDir.toString();
    }

    /**
     * Same dated path as makeImageFolder without the counter and letter levels, and it leaves the
     * counter untouched.
     */
    public static String makeTeeshopeImageFolder(String BASE_DIR) {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);


        StringBuilder currentDir = new StringBuilder();

        currentDir.append(BASE_DIR).append(year).append(FILE_SPLASH)
                .append((month < 10) ? "0" + month : month).append(FILE_SPLASH)
                .append((day < 10) ? "0" + day : day).append(FILE_SPLASH);


        return currentDir.toString();
    }

    /**
     * Prints the file name getFileName extracts from a sample image URL.
     */
    public static void main(String[] args) {
        String src = "http://img.websosanh.vn/merchant/yes24_vn.png";
        System.out.println(getFileName(src));
    }
}
