package eway.crawler.run;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.core.CommonIndexCrawler;
import eway.crawler.core.DetailCrawler;
import eway.crawler.core.ImageIndexer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the crawler for one site: reads the settings (args[0], else crawler.properties), connects
 * to MongoDB, and starts the index, extraction and image workers, each on its own thread.
 */
public class RunIndex {

    /** When false the index worker only prints the item links it finds. */
    public static boolean isRun;

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "crawler.properties")) {
            properties.load(in);
        }
        DB db = new MongoClient(properties.getProperty("mongo.host"),
                Integer.parseInt(properties.getProperty("mongo.port"))).getDB(properties.getProperty("mongo.db"));
        isRun = Boolean.parseBoolean(properties.getProperty("run"));
        String site = properties.getProperty("site");

        CommonIndexCrawler indexCrawler = new CommonIndexCrawler(site, db);
        indexCrawler.setIndexConfiguration(
                ConfigurationUtils.loadAllConfig("xpathConfig/" + site + "/index").get(site));
        ImageIndexer imageIndexer = new ImageIndexer(db);
        imageIndexer.setProperties(properties);
        new Thread(indexCrawler).start();
        new Thread(new DetailCrawler(site, db)).start();
        new Thread(imageIndexer).start();
        System.out.println("Crawler started for " + site);
    }
}
