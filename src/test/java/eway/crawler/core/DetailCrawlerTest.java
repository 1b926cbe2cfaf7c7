/*
 * Runs DetailCrawler on its own thread against stubs/site and an in-memory database, then checks
 * each field the handlers write on the item and the side documents in image, merchant, provins and
 * districts. Two items are queued: one page loads and one is missing. The test waits until neither
 * item is "running", so both final statuses are in place before anything is read.
 */
package eway.crawler.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eway.crawler.InProcessMongo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.Test;

import standin.StandInLauncher;

public class DetailCrawlerTest extends InProcessMongo {

    @Test
    public void extractsAnItemThroughItsHandlers() throws Exception {
        String root = StandInLauncher.serveSite(new File("stubs/site"));
        ObjectId id = new ObjectId();
        DBCollection items = db.getCollection("item");
        // Both times fall before the five-minute cutoff; this one is older, so it is claimed
        // first.
        items.insert(new BasicDBObject("_id", id).append("site", "sample").append("status", "running")
                .append("link", root + "/item/red-shirt.html").append("time", System.currentTimeMillis() - 900000));
        items.insert(new BasicDBObject("site", "sample").append("status", "running")
                .append("link", root + "/item/gone.html").append("time", System.currentTimeMillis() - 800000));
        // run never returns, so a daemon thread lets the test JVM exit.
        Thread worker = new Thread(new DetailCrawler("sample", db));
        worker.setDaemon(true);
        worker.start();
        // Each item leaves "running" either as done or as error.
        await(() -> items.count(new BasicDBObject("status", "running")) == 0);
        DBObject missing = items.findOne(new BasicDBObject("link", root + "/item/gone.html"));
        assertEquals("error", missing.get("status"));
        // The failed load's message, stored by run, carries the HTTP status.
        assertTrue(((String) missing.get("exception")).contains("404"));

        DBObject item = items.findOne(id);
        // Image folders are named by the current day, so the expectations rebuild that path the
        // same way.
        String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        assertEquals("done", item.get("status"));
        // The dotted config keys appear with underscores, as extract renames them.
        assertEquals("Áo Đỏ & Tie", item.get("message_title"));
        assertEquals("shirt,red,", item.get("message_tag"));
        assertEquals("A soft red cotton shirt.", item.get("message_intro"));
        // The content's image src is rewritten to a folder named by the current day.
        assertEquals("<p>Made of <strong>cotton</strong>.\r\nMachine washable.</p>\n\r\n <img alt=\"detail\" src=\""
                + "http://herbguide.example/uploads/" + day + "/detail.png\" />", item.get("message_content"));
        // The thumbnail is named from the title's slug plus an index, under the uploads folder.
        assertEquals("uploads/" + day + "/ao-do-tie-0.png", item.get("message_thumnail"));
        assertEquals(day + "/red-shirt.png", item.get("message_image"));
        assertEquals("20.00", item.get("message_regularprice"));
        assertEquals("15.00", item.get("message_saleprice"));
        assertEquals("Merchant Size: 1 - Districts Size: 1", item.get("message_merchants"));
        assertEquals(2, ((String) item.get("message_images")).split(";").length);

        DBCollection images = db.getCollection("image");
        // Four image documents are tied to the item; the fifth is counted without a product.
        assertEquals(5, images.count());
        assertEquals(4, images.count(new BasicDBObject("product", id)));
        assertEquals(root + "/images/thumb.png", images.findOne(new BasicDBObject("imageName", "ao-do-tie-0.png")
                .append("folder", "uploads/" + day + "/")).get("src"));
        assertEquals(root + "/images/main.png", images.findOne(new BasicDBObject("imageName", "red-shirt.png")).get("src"));
        DBObject merchant = db.getCollection("merchant").findOne();
        assertEquals("101", merchant.get("merchantid"));
        assertEquals("15", merchant.get("product_price"));
        assertEquals("Ha Noi", db.getCollection("provins").findOne(new BasicDBObject("regionid", "1")).get("name"));
        // The province id is stored as the number 1, while regionid is the string "1".
        assertEquals("11", db.getCollection("districts").findOne(new BasicDBObject("provinid", 1)).get("districtid"));
    }
}
