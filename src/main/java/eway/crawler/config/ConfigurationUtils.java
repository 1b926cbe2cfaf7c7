package eway.crawler.config;

import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XPath config files of a folder. One file:
 * {@code <config><item key="item" type="list">//h2/a/@href</item></config>}
 */
public class ConfigurationUtils {

    /**
     * Every .xml file of the folder, keyed by the file's base name (the site), its entries in file
     * order. A missing folder gives an empty map; a file that can't be read is printed and left out.
     */
    public static Map<String, ConfigCollection> loadAllConfig(String folder) {
        Map<String, ConfigCollection> configs = new HashMap<String, ConfigCollection>();
        File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) {
            return configs;
        }
        for (File file : files) {
            try {
                NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(file).getElementsByTagName("item");
                ConfigCollection configCollection = new ConfigCollection();
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    String type = item.hasAttribute("type") ? item.getAttribute("type") : null;
                    configCollection.add(new ConfigItem(item.getAttribute("key"),
                            item.getTextContent().trim(), type));
                }
                String name = file.getName();
                configs.put(name.substring(0, name.length() - ".xml".length()), configCollection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return configs;
    }
}
