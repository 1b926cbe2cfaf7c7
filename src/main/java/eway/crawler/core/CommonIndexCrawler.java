package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import eway.crawler.model.Item;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Index worker: takes the oldest queued category of the site, stores the item links of each of its
 * pages, and marks it done.
 */
public class CommonIndexCrawler extends BaseIndexCrawler {

    public CommonIndexCrawler(String siteName, DB db) throws Exception {
        super(siteName, db);
    }

    @Override
    protected DBObject dequeueCategory() {
        return crawlerDataAccess.dequeue(crawlerDataAccess.getCategoryCollection(collection_type),
                CrawlerDataAccess.siteName, getTargetTime());
    }

    /**
     * Reads the category's pages until one gives no items or can't be loaded, then marks the
     * category done.
     */
    @Override
    protected void indexItems(DBObject category) throws Exception {
        offset = 1;
        String link = (String) category.get("link");
        int count = 0;
        while (isContinuePage(link, count)) {
            Document page;
            try {
                page = browser.load(link);
            } catch (IOException ex) {
                System.out.println("Cannot load page --> " + link + ": " + ex.getMessage());
                break;
            }
            ArrayList<Item> items = parseItemList(page);
            if (items.isEmpty()) {
                break;
            }
            receivedItems(category, items);
            count++;
            link = parseNextPageLink(browser, page, category);
        }
        BasicDBObject stateDone = new BasicDBObject("time", System.currentTimeMillis())
                .append("status", "done");
        crawlerDataAccess.getCategoryCollection(collection_type).update(
                new BasicDBObject("_id", category.get("_id")),
                new BasicDBObject("$set", stateDone), false, false);
    }
}
