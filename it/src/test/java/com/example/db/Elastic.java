/*
 * Builds an Elasticsearch 6 transport client with empty settings and no transport address, then in
 * run sends index, get, delete and search requests through call. With no node known, each get
 * throws NoNodeAvailableException, which call prints and swallows, so all four requests are made
 * and the program exits with status 0.
 */
package com.example.db;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * The Elasticsearch 6 transport client with no node: each request fails at once, after the agent saw it.
 */
public class Elastic {

    public static void main(String[] args) throws Exception {
        Client client = new PreBuiltTransportClient(Settings.EMPTY);
        new Elastic().run(client);
        client.close();
        Thread.sleep(1500);
        System.exit(0);
    }

    public void run(Client client) {
        call(client.prepareIndex("idx", "_doc", "1").setSource("{\"a\":1}", XContentType.JSON));
        call(client.prepareGet("idx", "_doc", "1"));
        call(client.prepareDelete("idx", "_doc", "1"));
        call(client.prepareSearch("idx").setQuery(QueryBuilders.termQuery("a", 1)));
    }

    /**
     * Only NoNodeAvailableException is caught; any other exception propagates out of run.
     */
    private static void call(ActionRequestBuilder request) {
        try {
            request.get();
        } catch (NoNodeAvailableException expected) {
            System.out.println(expected);
        }
    }
}
