package com.example.db;

import static com.mongodb.client.model.Filters.eq;

import org.bson.Document;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * MongoDB driver 3 reads and bulk writes against an in-JVM MongoDB server.
 */
public class Mongo {

    /**
     * Starts an in-memory MongoDB server, connects driver 3 to the port bind chose, and in run
     * inserts one document into test.items and finds it by x = 1, closing the client there. Then
     * it shuts the server down and exits with status 0.
     */
    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        int port = server.bind().getPort();
        new Mongo().run(new MongoClient(new ServerAddress("127.0.0.1", port)));
        server.shutdownNow();
        Thread.sleep(1500);
        System.exit(0);
    }

    public void run(MongoClient client) {
        MongoCollection<Document> items = client.getDatabase("test").getCollection("items");
        items.insertOne(new Document("x", 1));
        items.find(eq("x", 1)).first();
        client.close();
    }
}
