package eway.crawler.model;

import com.mongodb.BasicDBObject;

/**
 * A document that a worker stores: an item, an image, a merchant, a province or a district.
 */
public class Item extends BasicDBObject {
}
