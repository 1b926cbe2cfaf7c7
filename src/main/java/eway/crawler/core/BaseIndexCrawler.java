/*
 * Runs as a background thread that keeps taking category documents from a queue the subclass
 * supplies and passing each to the subclass's indexItems. When the queue is empty it sleeps 18
 * seconds, and it prints any exception so one bad category does not stop the loop. Subclasses use
 * parseItemList to turn the nodes matched by the configured "item" XPath into Item documents, then
 * receivedItems to tag them with the category id and store them. setIndexConfiguration must be
 * called before parsing.
 */
package eway.crawler.core;

import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.model.ConfigCollection;
import eway.crawler.model.Item;
import eway.crawler.run.RunIndex;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseIndexCrawler extends DBCrawlerCollection implements
        Runnable {

    protected Browser browser = new Browser();
    protected ConfigCollection configCollection;
    public CrawlerDataAccess crawlerDataAccess;
    protected boolean allDone;
    protected Map<String, ConfigCollection> configs;

    protected abstract DBObject dequeueCategory();

    public BaseIndexCrawler(String siteName, DB db) throws Exception {
        // Assigned to a static field, so constructing another crawler with a different site name
        // changes the site stamped on items by every instance.
        CrawlerDataAccess.siteName = siteName;
        crawlerDataAccess = new CrawlerDataAccess(db);
        crawlerDataAccess.initColletion();
    }

    public void setIndexConfiguration(ConfigCollection indexConfiguration)
            throws Exception {
        this.configCollection = indexConfiguration;
    }

    public void setCrawlerDataAccess(CrawlerDataAccess crawlerDataAccess) {
        this.crawlerDataAccess = crawlerDataAccess;
    }

    public void run() {

        while (!allDone) {
            DBObject category = dequeueCategory();
            if (category == null) {
                waitTime(18000);
            } else {
                try {
                    indexItems(category);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    protected ArrayList<Item> parseItemList(Node base) throws Exception {
        ArrayList<Item> items = new ArrayList<Item>();
        // Each node matched by the XPath stored under the "item" key becomes one Item, and no
        // match yields an empty list.
        NodeList itemNodeList = DOMUtils.xpathList(base, configCollection
                .getConfigItemByKey("item").getValue());
        for (int i = 0; i < itemNodeList.getLength(); i++) {
            Item item = new Item();
            // Only the presence of a "getMeta" entry is checked; its value is not read.
            if (configCollection.getConfigItemByKey("getMeta") != null) {
                String meta = DOMUtils.xmlFromNode(itemNodeList.item(i));
                item.put("meta", meta);
            }
            String link = DOMUtils.xmlFromNode(itemNodeList.item(i));
            item.put("link", normalizeItemLink(link));
            item.put("site", CrawlerDataAccess.siteName);
            // The item time is stamped five minutes in the past, so a worker can claim it at once.
            item.append("time", getTargetTime())
                    .append("status", "running");
            items.add(item);
        }
        return items;
    }

    public void receivedItems(DBObject category, ArrayList<Item> items) {
        for (Item item : items) {
            System.out
                    .println("Insert link page:-- >" + item.getString("link"));
            item.append("category", category.get("_id"));
            // When RunIndex.isRun is false nothing is written and the links are only printed.
            if (RunIndex.isRun) {
                crawlerDataAccess.getItemCollection(collection_type).insert(
                        item);
            } else {
                System.out.println("Get link -- >" + item.getString("link"));
            }
        }
    }

    protected String normalizeItemLink(String link) {
        link = browser.getFulUrl(link);
        return link;
    }

    /**
     * These counters belong to the instance; indexItems resets offset at the start of each
     * category.
     */
    int pagecount = 1;
    int offset = 1;

    /**
     * offset is incremented before use, so the first call after it is reset to 1 yields page 2: a
     * link ending in "/cat/list" or "/cat/" becomes ".../cat/page/2/". A link with no "/" makes
     * substring throw StringIndexOutOfBoundsException.
     */
    protected String parseNextPageLink(Browser browser, Node base, DBObject item)
            throws Exception {

        String link = (String) item.get("link");
        link = normalizeNextPageLink(link);

        // Next page is built as <parent path>/page/<offset>/
        offset++;
        link = link.substring(0, link.lastIndexOf("/")) + "/page/" + offset
                + "/";
        return link;
    }

    /**
     * Default hooks: isBannedIP and isValidPage return false and isContinuePage returns true
     * unless a subclass overrides them.
     */
    protected boolean isBannedIP(String link) {
        return false;
    }

    protected boolean isValidPage(Node node) {
        return false;
    }

    protected String normalizeNextPageLink(String link) {
        link = browser.getFulUrl(link);
        return link;
    }

    protected boolean isContinuePage(String link, int count) {
        return true;
    }

    /**
     * An interrupt ends the sleep early and is swallowed, leaving the thread's interrupt flag
     * cleared.
     */
    public void waitTime(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }

    protected abstract void indexItems(DBObject category) throws Exception;

    protected long getTargetTime() {
        return (System.currentTimeMillis() - (60 * 5 * 1000));
    }

    /**
     * Returns the integer text of the first node whose serialized XML contains "current" or
     * "selected", or 0 when none does; non-numeric text throws NumberFormatException.
     */
    private int getCurrentPage(NodeList nodelist) throws Exception {
        String xml = null;
        for (int i = 0; i < nodelist.getLength(); i++) {
            xml = DOMUtils.xmlFromNode(nodelist.item(i));
            if (xml.contains("current") || xml.contains("selected")) {
                return Integer.parseInt(DOMUtils.textFromNode(nodelist.item(i)));
            }
        }
        return 0;
    }
}
