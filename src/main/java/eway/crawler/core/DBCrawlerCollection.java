package eway.crawler.core;

/**
 * Base of the workers: collection_type names the sub-collection that the workers hand to the
 * CrawlerDataAccess getters; the empty default means the plain collections.
 */
public class DBCrawlerCollection {

    protected String collection_type = "";
}
