package eway.crawler.core;

/**
 * Base of the workers: waitTime pauses a worker whose queue is empty; collection_type names the
 * sub-collection that the workers hand to the CrawlerDataAccess getters, the empty default meaning
 * the plain collections.
 */
public class DBCrawlerCollection {

    protected String collection_type = "";

    public void waitTime(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }
}
