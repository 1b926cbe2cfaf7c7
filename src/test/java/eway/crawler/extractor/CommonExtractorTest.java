/*
 * Calls CommonExtractor handlers directly, using hand-built DOM nodes or HTML strings and a dbitem
 * with link and itemid, the shape DetailCrawler passes. An empty Document supplies the nodes. The
 * checks cover handler edge cases and what each content cleaner keeps, rewrites and queues as
 * images.
 */
package eway.crawler.extractor;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import eway.crawler.InProcessMongo;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class CommonExtractorTest extends InProcessMongo {

    private CommonExtractor extractor;
    private BasicDBObject dbitem;
    private Document doc;

    @Before
    public void setUp() throws Exception {
        extractor = new CommonExtractor("sample", db);
        dbitem = new BasicDBObject("link", "http://shop.example/item/a.html").append("itemid", new ObjectId());
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    @Test
    public void handlerBranches() throws Exception {
        DBCollection images = db.getCollection("image");
        // A data URI thumbnail yields the empty string and queues no image.
        assertEquals("", extractor.extractThumnail(doc.createTextNode("data:image/png;base64,AAAA"), dbitem));
        assertEquals(0, images.count());
        // A null node gives the string "null", not null.
        assertEquals("null", extractor.regularPrice(null, dbitem));
        assertEquals("null", extractor.salePrice(null, dbitem));
        // The merchant JSON sits in script text; one merchant without districts gives counts 1 and
        // 0, and its price 9 is stored as the string "9".
        assertEquals("Merchant Size: 1 - Districts Size: 0", extractor.extractMerchants(doc.createTextNode(
                "var m = {\"Products\":[{\"MerchantId\":7,\"MerchantDomain\":\"a.example\",\"MerchantStore\":\"s\","
                        + "\"AvgVote\":3,\"IsTrusted\":false,\"Products\":[{\"Price\":9}]}]};"), dbitem));
        assertEquals("9", db.getCollection("merchant").findOne().get("product_price"));
        // Three img tags yield two image documents; the relative src is resolved against dbitem's
        // link and marked as the thumbnail.
        extractor.parseCaythuocdangian("<p><img src=\"/a/b_c.jpg\"><img src=\"/a/b_c.jpg\"><img src=\"http://cdn.example/img?id=5\"></p>", dbitem);
        assertEquals(2, images.count());
        assertEquals("http://shop.example/a/b_c.jpg", images.findOne(new BasicDBObject("thumnail", "yes")).get("src"));
    }

    @Test
    public void contentCleaners() throws Exception {
        String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        String html = "<div class=\"a\">One &amp; <b>two</b></div><br/><br/>"
                + "<table class=\"t\"><td class=\"c\">1</td></table>";
        // This cleaner strips attributes and turns the double br into a line break; the Teeshope
        // one keeps a single br.
        assertEquals("One & <b>two</b>\r\n<table><td>1</td></table>", extractor.parseWebsosanhContent(html, dbitem));
        assertEquals("One & <b>two</b><br/><table><td>1</td></table>", extractor.parseTeeshopeContent(html, dbitem));
        // The title seeds the image alt and the slug in the image name, giving ao-do-5-1.jpg.
        dbitem.put("message_title", "Áo Đỏ $5");
        // The script, the empty span and the blank paragraph are dropped.
        assertEquals("<p>See <b>this</b>:</p>\r\n <img alt=\"Áo Đỏ $5\" src=\"uploads/" + day + "/ao-do-5-1.jpg\" />",
                extractor.parseContent("<p>See <b>this</b>:</p><script>x()</script><span></span>"
                        + "<img src=\"/i/shirt.jpg\"><p> </p>", dbitem));
        assertEquals("<h2>Cây</h2>\r\n <img alt=\"cay thuoc nam\" src=\"http://herbguide.example/uploads/" + day
                + "/cay-thuoc_nam.jpg\" />", extractor.parseCaythuocdangian(
                        "<h2 id=\"t\">Cây</h2><img src=\"http://x.example/cay-thuoc_nam.jpg\">", dbitem));
        // The queued image keeps the source address, resolved against the item's link.
        assertEquals("http://shop.example/i/shirt.jpg", db.getCollection("image")
                .findOne(new BasicDBObject("imageName", "ao-do-5-1.jpg")).get("src"));
    }
}
