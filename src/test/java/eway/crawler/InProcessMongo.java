/*
 * Base for database tests: each test gets a fresh in-memory server and a "crawler" database,
 * closed afterwards. Worker threads loop forever, so tests use await, which polls a condition
 * every 100 ms and fails after 30 s.
 */
package eway.crawler;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Starts mongo-java-server in-process on a free port for each test, and waits on the workers.
 */
public abstract class InProcessMongo {

    protected MongoServer server;
    protected MongoClient client;
    protected DB db;

    @Before
    public void startMongo() {
        server = new MongoServer(new MemoryBackend());
        // bind picks a free port and returns the address the client then connects to.
        client = new MongoClient(new ServerAddress(server.bind()));
        db = client.getDB("crawler");
    }

    @After
    public void stopMongo() {
        client.close();
        server.shutdownNow();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
