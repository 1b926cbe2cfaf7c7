/*
 * Wraps the crawler's MongoDB collections and the claim step that every worker uses to take queued
 * work. initColletion must run before any getter, because the collection fields stay null until
 * then. Each getter passes its base collection through byType, so one data access object serves
 * both the plain collections and their typed sub-collections. dequeue claims a document by moving
 * its time to now, which keeps it from being handed out again until the caller's cutoff passes
 * that new time.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * The crawler's MongoDB collections. A non-empty type selects the sub-collection of that name,
 * such as "item.<type>".
 */
public class CrawlerDataAccess {

    /**
     * Static, so every instance shares it; CommonIndexCrawler passes it to dequeue as the site of
     * its category queue, so it must be set before that worker dequeues.
     */
    public static String siteName;

    private DB db;
    private DBCollection itemCollection;
    private DBCollection imageCollection;
    private DBCollection merchantCollection;
    private DBCollection provinsCollection;
    private DBCollection districtsCollection;
    private DBCollection categoryCollection;

    public CrawlerDataAccess(DB db) {
        this.db = db;
    }

    public void initColletion() {
        itemCollection = db.getCollection("item");
        imageCollection = db.getCollection("image");
        merchantCollection = db.getCollection("merchant");
        provinsCollection = db.getCollection("provins");
        districtsCollection = db.getCollection("districts");
        categoryCollection = db.getCollection("category");
    }

    /**
     * Takes the oldest "running" document of the site whose time is before targetTime, stamping
     * its time with now; null when there is none.
     */
    public DBObject dequeue(DBCollection collection, String site, long targetTime) {
        // A document whose time is at or after targetTime is skipped; with DetailCrawler's cutoff
        // of now minus 300000 ms, an item claimed at time T is offered again only once the clock
        // passes T + 300000.
        BasicDBObject whereQuery = new BasicDBObject("site", site).append("status", "running")
                .append("time", new BasicDBObject("$lt", targetTime));
        // Ascending time, so the document waiting longest is claimed first.
        BasicDBObject sortQuery = new BasicDBObject("time", 1);
        BasicDBObject updateQuery = new BasicDBObject("$set",
                new BasicDBObject("time", System.currentTimeMillis()));
        // Only time is changed and status stays "running", so the caller must set a final status
        // itself, or the document comes back once the cutoff passes its new time.
        return collection.findAndModify(whereQuery, sortQuery, updateQuery);
    }

    private DBCollection byType(DBCollection collection, String type) {
        // Null and the empty string both select the base collection.
        if (type == null || type.length() == 0) {
            return collection;
        }
        return collection.getCollection(type);
    }

    public DBCollection getItemCollection(String type) {
        return byType(itemCollection, type);
    }

    public DBCollection getImageCollection(String type) {
        return byType(imageCollection, type);
    }

    public DBCollection getMerchantCollection(String type) {
        return byType(merchantCollection, type);
    }

    public DBCollection getProvinsCollection(String type) {
        return byType(provinsCollection, type);
    }

    public DBCollection getDistrictsCollection(String type) {
        return byType(districtsCollection, type);
    }

    public DBCollection getCategoryCollection(String type) {
        return byType(categoryCollection, type);
    }
}
