/*
 * Checks CommonIndexCrawler against pages served from stubs/site, with root prefixing every page
 * link. Three categories for site "sample" all point to the same shirts listing. The test drives
 * dequeueCategory and indexItems directly instead of starting the thread, so the order of the
 * claims is fixed.
 */
package eway.crawler.core;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eway.crawler.InProcessMongo;
import eway.crawler.config.ConfigurationUtils;
import eway.crawler.run.RunIndex;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Test;

import standin.StandInLauncher;

public class CommonIndexCrawlerTest extends InProcessMongo {

    @Test
    public void indexesEveryPageOfEachCategory() throws Exception {
        String root = StandInLauncher.serveSite(new File("stubs/site"));
        DBCollection categories = db.getCollection("category");
        List<ObjectId> ids = Arrays.asList(new ObjectId(), new ObjectId(), new ObjectId());
        for (int i = 0; i < ids.size(); i++) {
            // Times 900000 ms in the past plus i, so dequeue, sorting by time, claims the ids in
            // order 0, 1, 2.
            categories.insert(new BasicDBObject("_id", ids.get(i)).append("site", "sample")
                    .append("link", root + "/category/shirts/").append("status", "running")
                    .append("time", System.currentTimeMillis() - 900000 + i));
        }
        CommonIndexCrawler crawler = new CommonIndexCrawler("sample", db);
        crawler.setIndexConfiguration(ConfigurationUtils.loadAllConfig("xpathConfig/sample/index").get("sample"));
        // Static and shared: true makes the worker store the links it finds.
        RunIndex.isRun = true;
        DBObject first = crawler.dequeueCategory();
        crawler.indexItems(first);
        crawler.indexItems(crawler.dequeueCategory());

        DBCollection items = db.getCollection("item");
        for (ObjectId id : ids.subList(0, 2)) {
            assertEquals("done", categories.findOne(id).get("status"));
            for (String item : new String[] {"red-shirt", "blue-shirt"}) {
                DBObject stored = items.findOne(new BasicDBObject("category", id)
                        .append("link", root + "/item/" + item + ".html"));
                assertEquals("sample", stored.get("site"));
                assertEquals("running", stored.get("status"));
            }
        }
        // Two item links for each of the two indexed categories: the same link under another
        // category is stored as a separate document, giving 2 × 2 = 4.
        assertEquals(4, items.count());

        // With isRun false the third category still ends as done, yet no item is stored, so the
        // count stays 4.
        RunIndex.isRun = false;
        crawler.indexItems(crawler.dequeueCategory());
        assertEquals(4, items.count());
        assertEquals("done", categories.findOne(ids.get(2)).get("status"));
    }
}
