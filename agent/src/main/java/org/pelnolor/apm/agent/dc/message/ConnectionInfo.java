/*
 * Serializable pair of a connection URL and its connection count, built from one map entry by
 * DatabaseConnectionMessage.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;

public class ConnectionInfo implements Serializable {

    private String url;
    private Integer connectionCount;
    
    /**
     * The parameter names follow the map entry they come from: key becomes url and value becomes
     * connectionCount.
     */
    public ConnectionInfo(String key, Integer value) {
        super();
        this.url = key;
        this.connectionCount = value;
    }
    
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public Integer getConnectionCount() {
        return connectionCount;
    }
    public void setConnectionCount(Integer connectionCount) {
        this.connectionCount = connectionCount;
    }
    @Override
    public String toString() {
        return "ConnectionInfo [url=" + url + ", connectionCount="
                + connectionCount + "]";
    }
    
    
    
    
}
