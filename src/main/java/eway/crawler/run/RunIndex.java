package eway.crawler.run;

/**
 * Starts the crawler for one site.
 */
public class RunIndex {

    /** When false the index worker only prints the item links it finds. */
    public static boolean isRun;
}
