package eway.crawler.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

/**
 * Loads pages as W3C DOM and remembers the address of the page last loaded.
 */
public class Browser {

    private String currentUrl;

    public Document load(String url) throws IOException {
        org.jsoup.nodes.Document page = Jsoup.connect(url).timeout(30000).get();
        currentUrl = page.location();
        return new W3CDom().namespaceAware(false).fromJsoup(page);
    }

    /** The link resolved against the page last loaded; unchanged before any load. */
    public String getFulUrl(String link) {
        if (currentUrl == null) {
            return link;
        }
        try {
            return new URL(new URL(currentUrl), link.trim()).toString();
        } catch (MalformedURLException ex) {
            return link;
        }
    }
}
