/*
 * Runs forever as a download worker. Each pass claims the oldest image document marked "running"
 * whose time is more than five minutes old, copies its src URL into a file under the folder
 * configured for its site, and marks it "done". A claim rewrites the time to now, so the image is
 * skipped for five minutes, and one whose attempt ended without a status update comes back after
 * that. A failed download marks both the image and the item named by its "product" field as
 * "error". setProperties must be called before run.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class ImageIndexer extends DBCrawlerCollection implements Runnable {

    CrawlerDataAccess crawlerDataAccess;
    Properties properties;

    public ImageIndexer(DB db) {
        crawlerDataAccess = new CrawlerDataAccess(db);
        crawlerDataAccess.initColletion();
    }

    public void run() {
        while (true) {
            DBObject image = dequeImages();
            if (image == null) {
                System.out.println("Cho de dop nay: @@");
                // 15 * 60 * 1000 ms gives a 15-minute pause when nothing can be claimed.
                waitTime(15 * 60 * 1000);
            } else {
                try {
                    downloadImage(image);
                } catch (Exception e) {
                    // Status "error" no longer matches the "running" filter in dequeImages, so the
                    // image is not retried.
                    BasicDBObject stateError = new BasicDBObject("time",
                            System.currentTimeMillis()).append("status",
                                    "error").append("exception", e.getMessage());
                    crawlerDataAccess.getImageCollection(collection_type).update(
                            new BasicDBObject("_id", image.get("_id")),
                            new BasicDBObject("$set", stateError), false, false);
                    crawlerDataAccess.getItemCollection(collection_type).update(
                            new BasicDBObject("_id", image.get("product")),
                            new BasicDBObject("$set", stateError), false, false);
                    e.printStackTrace();
                }
            }
        }
    }

    private DBObject dequeImages() {
        BasicDBObject whereQuery = new BasicDBObject("status", "running").append(
                "time", new BasicDBObject("$lt", getTargetTime()));
        BasicDBObject sortQuery = new BasicDBObject("time", 1);
        BasicDBObject updateQuery = new BasicDBObject("$set",
                new BasicDBObject("time", System.currentTimeMillis()));
        // findAndModify finds, sorts and updates in one atomic server operation, so two workers
        // cannot claim the same document.
        return crawlerDataAccess.getImageCollection(collection_type).findAndModify(whereQuery,
                sortQuery, updateQuery);
    }

    private long getTargetTime() {
        return (System.currentTimeMillis() - (60 * 5 * 1000));
    }

    public void waitTime(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }

    private void downloadImage(DBObject item) throws Exception {
        String PRE_FOLDER = properties.getProperty(item.get("site") + ".image");
        String imageUrl = (String) item.get("src");
        // Spaces become %20 and every "/.." is deleted, so ".../a/../b.jpg" is fetched as
        // ".../a/b.jpg".
        imageUrl = imageUrl.replaceAll(" ", "%20");
        imageUrl = imageUrl.replaceAll("\\/\\.\\.", "");
        String folder = (String) item.get("folder");
        // An empty folder string makes charAt throw; otherwise a trailing "/" is ensured so folder
        // and imageName join into one path.
        char endFolder = folder.charAt(folder.length() - 1);
        if (endFolder != '/') {
            folder = folder + '/';
        }

        String imageName = (String) item.get("imageName");
        File f = new File(PRE_FOLDER + folder);
        if (!f.exists()) {
            f.mkdirs();
        }
        URL url = new URL(imageUrl);

        File file = new File(PRE_FOLDER + folder + imageName);
        // Rejects an imageName such as "../x.jpg" that resolves outside the target folder; the
        // IOException reaches run and is recorded as an error.
        if (!isInsideFolder(f, file)) {
            throw new IOException("Invalid image name: " + imageName);
        }

        // The input stream opens first, so an unreachable URL fails before any file is created.
        // Both streams close even on failure, and an existing file is overwritten.
        try (InputStream is = url.openStream(); OutputStream os = new FileOutputStream(file)) {
            byte[] b = new byte[2048];
            int length;

            while ((length = is.read(b)) != -1) {
                os.write(b, 0, length);
            }
            System.out.println("Download i--> " + imageName + " To " + PRE_FOLDER + folder);
        }

        // Only the image document is set to "done" here; the product item is updated only on
        // failure.
        BasicDBObject stateDone = new BasicDBObject("time", System.currentTimeMillis()).append("status",
                "done");

        crawlerDataAccess.getImageCollection(collection_type).update(
                new BasicDBObject("_id", item.get("_id")),
                new BasicDBObject("$set", stateDone), false, false);
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    private static boolean isInsideFolder(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling folder that shares the prefix, such as
        // ".../imgs2" for ".../imgs", from passing the check.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
