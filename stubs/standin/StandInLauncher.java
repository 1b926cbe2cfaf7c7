/*
 * Stand-in for what a run needs and can't have here: a MongoDB server (mongo-java-server with its
 * memory backend) on the address that crawler.properties names, and the crawled site, served from
 * stubs/site on a free loopback port, whose sample category it queues. Runs until stopped.
 */
package standin;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class StandInLauncher {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "crawler.properties")) {
            properties.load(in);
        }
        String host = properties.getProperty("mongo.host");
        int port = Integer.parseInt(properties.getProperty("mongo.port"));
        new MongoServer(new MemoryBackend()).bind(host, port);
        String root = serveSite(new File("stubs/site"));
        String category = root + "/category/shirts/";
        new MongoClient(host, port).getDB(properties.getProperty("mongo.db")).getCollection("category")
                .insert(new BasicDBObject("site", properties.getProperty("site")).append("link", category)
                        .append("status", "running").append("time", System.currentTimeMillis() - 10 * 60 * 1000));
        System.out.println("MongoDB stand-in on " + host + ":" + port + ", site stand-in on " + root
                + ", category queued: " + category);
    }

    /**
     * Serves the files of the folder (index.html for a path ending in "/", 404 for a missing one),
     * with "@SITE@" in pages replaced by the server's own address, which it returns.
     */
    public static String serveSite(File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String root = "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.endsWith("/") ? path + "index.html" : path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (body != null && file.getName().endsWith(".html")) {
                body = new String(body, StandardCharsets.UTF_8).replace("@SITE@", root)
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        return root;
    }
}
