/*
 * Runs ImageIndexer on a daemon thread over three queued image documents for site "shop", all
 * older than now. One source file exists, one is missing, and one image name climbs out of its
 * folder. The save root comes from the "shop.image" property, and the test waits until no document
 * is "running".
 */
package eway.crawler.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import eway.crawler.InProcessMongo;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.bson.types.ObjectId;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageIndexerTest extends InProcessMongo {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private BasicDBObject image(long age, String src, String imageName) {
        return new BasicDBObject("site", "shop").append("status", "running")
                .append("time", System.currentTimeMillis() - age).append("folder", "2026/01")
                .append("imageName", imageName).append("src", src);
    }

    @Test
    public void savesQueuedImagesAndMarksFailures() throws Exception {
        File source = temp.newFile("source.png");
        // Three known bytes, so the copy can be compared byte for byte.
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        File images = temp.newFolder("images");
        ObjectId product = new ObjectId();
        // The missing image's product; a failed image is expected to set its product's status to
        // error too.
        db.getCollection("item").insert(new BasicDBObject("_id", product).append("status", "done"));
        DBCollection queue = db.getCollection("image");
        // src values are file URIs of the temporary folder.
        queue.insert(image(900000, source.toURI().toString(), "saved.png"));
        queue.insert(image(800000, new File(temp.getRoot(), "missing.png").toURI().toString(), "lost.png")
                .append("product", product));
        // A name with "../" must end as error and write nothing outside the image's folder.
        queue.insert(image(700000, source.toURI().toString(), "../escaped.png"));

        Properties properties = new Properties();
        properties.setProperty("shop.image", images.getPath() + "/");
        ImageIndexer indexer = new ImageIndexer(db);
        indexer.setProperties(properties);
        Thread worker = new Thread(indexer);
        worker.setDaemon(true);
        worker.start();
        await(() -> queue.count(new BasicDBObject("status", "running")) == 0);

        // The saved file lands at save root + folder + imageName.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(images, "2026/01/saved.png").toPath()));
        assertEquals("done", queue.findOne(new BasicDBObject("imageName", "saved.png")).get("status"));
        assertEquals("error", queue.findOne(new BasicDBObject("imageName", "lost.png")).get("status"));
        assertEquals("error", db.getCollection("item").findOne(product).get("status"));
        assertEquals("error", queue.findOne(new BasicDBObject("imageName", "../escaped.png")).get("status"));
        // images/2026/01/../escaped.png would resolve to this path, so its absence shows nothing
        // was written.
        assertFalse(new File(images, "2026/escaped.png").exists());
    }
}
