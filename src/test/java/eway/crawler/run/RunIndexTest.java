package eway.crawler.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import eway.crawler.InProcessMongo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.bson.types.ObjectId;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInLauncher;

public class RunIndexTest extends InProcessMongo {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startsTheThreeWorkersFromTheSettings() throws Exception {
        // Seeded links are built on the returned loopback root, so every crawl request reaches the
        // stub folder.
        String root = StandInLauncher.serveSite(new File("stubs/site"));
        // 900000 ms puts the seeded times fifteen minutes in the past.
        long old = System.currentTimeMillis() - 900000;
        ObjectId category = new ObjectId();
        ObjectId item = new ObjectId();
        ObjectId image = new ObjectId();
        db.getCollection("category").insert(new BasicDBObject("_id", category).append("site", "sample")
                .append("link", root + "/category/shirts/").append("status", "running").append("time", old));
        DBCollection items = db.getCollection("item");
        items.insert(new BasicDBObject("_id", item).append("site", "sample").append("status", "running")
                .append("link", root + "/item/blue-shirt.html").append("time", old));
        DBCollection images = db.getCollection("image");
        images.insert(new BasicDBObject("_id", image).append("site", "sample").append("status", "running")
                .append("src", root + "/images/main.png").append("folder", "f").append("imageName", "m.png")
                .append("time", old));

        Properties settings = new Properties();
        settings.setProperty("mongo.host", server.getLocalAddress().getHostString());
        settings.setProperty("mongo.port", String.valueOf(server.getLocalAddress().getPort()));
        settings.setProperty("mongo.db", "crawler");
        settings.setProperty("site", "sample");
        // The trailing separator makes folder f and name m.png resolve inside the temporary root.
        settings.setProperty("sample.image", temp.getRoot().getPath() + "/");
        settings.setProperty("run", "true");
        File file = temp.newFile("crawler.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        RunIndex.main(new String[] {file.getPath()});

        await(() -> "done".equals(db.getCollection("category").findOne(category).get("status"))
                && "done".equals(items.findOne(item).get("status"))
                && "done".equals(images.findOne(image).get("status")));
        // Only one item is seeded, so the run must have added two more.
        assertEquals(3, items.count());
        // The title field is filled by the crawl itself, not by the seed.
        assertEquals("Blue Shirt", items.findOne(item).get("message_title"));
        assertTrue(new File(temp.getRoot(), "f/m.png").isFile());
    }
}
