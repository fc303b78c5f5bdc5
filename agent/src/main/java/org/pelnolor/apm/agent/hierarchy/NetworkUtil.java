package org.pelnolor.apm.agent.hierarchy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public final class NetworkUtil {
    private static final AgentLogger LOG = LoggerFactory.getLogger(NetworkUtil.class);

    public static final String UNKNOWN_HOST = "UNKNOWN-HOST";

    private NetworkUtil() {
    }

    public static String getLocalHostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // ignored
        }

        return findHostNameFromInterfaces();
    }

    public static String getHostIp() {
        String hostIp = fetchHostIpFromApp();
        if ("127.0.0.1".equals(hostIp)) {
            try {
                hostIp = java.net.InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                LOG.warn("getHostIp error.", e);
                hostIp = "127.0.0.1";
            }

        }
        LOG.info("HOSTIP : " + hostIp);
        return hostIp;
    }

    @Deprecated
    public static String findHostNameFromInterfaces() {
        NetworkInterface nic;
        Enumeration nics;
        String machineName;
        try {
            nics = NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements()) {
                nic = (NetworkInterface) nics.nextElement();
                if (nic.isLoopback()) {
                    continue;
                }

                Enumeration inetAddresses = nic.getInetAddresses();
                InetAddress inetAddress;
                while (inetAddresses.hasMoreElements()) {
                    inetAddress = (InetAddress) inetAddresses.nextElement();
                    machineName = inetAddress.getCanonicalHostName();

                    // getCanonicalHostName gives back the textual IP when no name can be resolved,
                    // so a match here means the address has no name and the scan moves on.
                    if (!machineName.equalsIgnoreCase(inetAddress.getHostAddress())) {
                        return machineName;
                    }
                }
            }

        } catch (SocketException e) {
            LOG.warn("Get Machine Name failed.", e);
        }

        return UNKNOWN_HOST;
    }

    public static String extractHostPort(String url) {
        if (url == null) return null;

        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            int port = urlObj.getPort();
            if (port == -1) {
                return host;
            } else {
                return host + ":" + port;
            }
        } catch (MalformedURLException e) {
            LOG.error("Create url " + url + " failed.", e);
            return null;
        }
    }

    public static String fetchHostIpFromApp() {
        String ipInfo = "127.0.0.1";
        HttpURLConnection conn = null;
        try {
            String urlStr = AgentConfig.getHostIpUrl();
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // With 30 s allowed for connecting and 30 s for reading, an unresponsive endpoint can
            // block the caller for about a minute.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            StringBuffer sb = new StringBuffer();
            // Lines are joined without separators, so the whole response body becomes the address
            // string.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            ipInfo = sb.toString();
        } catch (Exception e) {
            LOG.warn("getHostIp from app failed." + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ipInfo;
    }
}
