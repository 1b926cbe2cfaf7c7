/*
 * Extraction worker loop for one site, built from the data access object, a CommonExtractor, the
 * site's extract config and a map from annotation key to handler method. run claims items forever
 * and sleeps when none is due; extract loads the page, evaluates each configured XPath and feeds
 * the result to the matching handler. On success the results are written with status done; any
 * exception writes status error with its message instead. Since dequeue only matches "running", an
 * item leaves the queue either way.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.extractor.CommonExtractor;
import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;
import eway.crawler.model.MethodHandlerAnnotation;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Extraction worker: claims the site's items and runs, for each entry of the extract config in
 * file order, the CommonExtractor handler whose MethodHandlerAnnotation key is the entry's key.
 */
public class DetailCrawler extends DBCrawlerCollection implements Runnable {

    String siteName;
    CrawlerDataAccess crawlerDataAccess;
    CommonExtractor extractor;
    ConfigCollection configCollection;
    /**
     * Filled in the constructor; if two methods carry the same key, the one seen last by
     * getMethods wins, and that order is not specified.
     */
    Map<String, Method> handlers = new HashMap<String, Method>();
    /**
     * One per worker; it remembers the last page it loaded.
     */
    Browser browser = new Browser();

    public DetailCrawler(String siteName, DB db) {
        this.siteName = siteName;
        crawlerDataAccess = new CrawlerDataAccess(db);
        // Must precede any getter call, which would otherwise wrap null collections.
        crawlerDataAccess.initColletion();
        extractor = new CommonExtractor(siteName, db);
        extractor.loadXpathConfigs();
        // loadAllConfig keys files by base name, so this picks the file named after the site
        // inside the extract folder, or null when there is none.
        configCollection = ConfigurationUtils.loadAllConfig("xpathConfig/" + siteName + "/extract")
                .get(siteName);
        // getMethods sees only public methods, so a handler must be public to be registered.
        for (Method method : CommonExtractor.class.getMethods()) {
            MethodHandlerAnnotation handler = method.getAnnotation(MethodHandlerAnnotation.class);
            if (handler != null) {
                handlers.put(handler.key(), method);
            }
        }
    }

    public void run() {
        while (true) {
            DBObject item = crawlerDataAccess.dequeue(crawlerDataAccess.getItemCollection(collection_type),
                    siteName, System.currentTimeMillis() - (60 * 5 * 1000));
            if (item == null) {
                // Nothing is due: sleep 18 s before polling again.
                waitTime(18000);
            } else {
                try {
                    extract(item);
                } catch (Exception e) {
                    // For a handler failure the message reads "key: cause", as built in extract.
                    BasicDBObject stateError = new BasicDBObject("time", System.currentTimeMillis())
                            .append("status", "error").append("exception", e.getMessage());
                    crawlerDataAccess.getItemCollection(collection_type).update(
                            new BasicDBObject("_id", item.get("_id")),
                            new BasicDBObject("$set", stateError), false, false);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores each handler's result as the entry's key with "." replaced by "_", on dbitem for the
     * handlers after it and on the item, which is then marked done.
     */
    private void extract(DBObject item) throws Exception {
        String link = (String) item.get("link");
        // A load failure ends the whole item as an error; the test expects a missing page's
        // message to contain "404".
        Document page = browser.load(link);
        BasicDBObject dbitem = new BasicDBObject("link", link).append("itemid", item.get("_id"));
        BasicDBObject fields = new BasicDBObject();
        for (ConfigItem configItem : configCollection) {
            Method handler = handlers.get(configItem.getKey());
            // An entry without a handler is skipped, and its XPath is never evaluated.
            if (handler == null) {
                continue;
            }
            // A "list" entry yields a NodeList; any other type yields the first matching Node, or
            // null when nothing matches, so each handler must accept what its entry yields.
            Object node = "list".equals(configItem.getType())
                    ? DOMUtils.xpathList(page, configItem.getValue())
                    : DOMUtils.xpath(page, configItem.getValue());
            Object value;
            try {
                // dbitem carries link, itemid and the results of earlier entries, so file order
                // matters: parseContent uses message_title as the image alt only if the title
                // entry comes first.
                value = handler.invoke(extractor, node, dbitem);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the stored message names the entry key and the
                // real cause.
                throw new Exception(configItem.getKey() + ": " + e.getCause(), e.getCause());
            }
            // A key such as "message.title" becomes "message_title"; inside $set a dot would
            // otherwise be read as a nested field path.
            String field = configItem.getKey().replace(".", "_");
            fields.put(field, value);
            dbitem.put(field, value);
        }
        // Appended after the handler fields, so status and time always hold done and now.
        fields.append("status", "done").append("time", System.currentTimeMillis());
        crawlerDataAccess.getItemCollection(collection_type).update(
                new BasicDBObject("_id", item.get("_id")), new BasicDBObject("$set", fields), false, false);
        System.out.println("Extract item --> " + link);
    }
}
