package eway.crawler.model;

import java.util.ArrayList;

/**
 * The entries of one XPath config file, in file order.
 */
public class ConfigCollection extends ArrayList<ConfigItem> {

    /** The first entry with this key, or null when there is none. */
    public ConfigItem getConfigItemByKey(String key) {
        for (ConfigItem configItem : this) {
            if (configItem.getKey().equals(key)) {
                return configItem;
            }
        }
        return null;
    }
}
