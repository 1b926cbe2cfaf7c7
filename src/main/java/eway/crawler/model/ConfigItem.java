package eway.crawler.model;

/**
 * One entry of an XPath config file: its key, its XPath (value) and its optional type ("list").
 */
public class ConfigItem {

    private String key;
    private String value;
    private String type;

    public ConfigItem(String key, String value, String type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
