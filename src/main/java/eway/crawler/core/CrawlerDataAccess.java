package eway.crawler.core;

import com.mongodb.DB;
import com.mongodb.DBCollection;

/**
 * The crawler's MongoDB collections. A non-empty type selects the sub-collection of that name,
 * such as "item.<type>".
 */
public class CrawlerDataAccess {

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

    private DBCollection byType(DBCollection collection, String type) {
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
