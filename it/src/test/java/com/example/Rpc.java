package com.example;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.alibaba.dubbo.common.URL;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.Client;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.Server;
import com.alibaba.dubbo.remoting.transport.netty.NettyClient;
import com.alibaba.dubbo.remoting.transport.netty.NettyServer;
import com.alibaba.dubbo.remoting.transport.netty.NettyTransporter;

/**
 * A Dubbo 2.6 provider and its consumer in this JVM, on 127.0.0.1, with a direct URL and no registry.
 */
public class Rpc {

    public interface Greeting {
        String greet(String name);
    }

    /**
     * Dubbo 2.6 turns a loopback host into 0.0.0.0 and the host address; this Netty 3 transport keeps to 127.0.0.1.
     */
    public static class Loopback extends NettyTransporter {
        public Server bind(URL url, ChannelHandler handler) throws RemotingException {
            return new NettyServer(url, handler) {
                public InetSocketAddress getBindAddress() {
                    return new InetSocketAddress("127.0.0.1", getUrl().getPort());
                }
            };
        }

        public Client connect(URL url, ChannelHandler handler) throws RemotingException {
            return new NettyClient(url, handler) {
                public InetSocketAddress getConnectAddress() {
                    return new InetSocketAddress("127.0.0.1", getUrl().getPort());
                }
            };
        }
    }

    private static Greeting client;

    /**
     * Builds provider and consumer only when client is null; synchronized so two first calls
     * cannot both export on one port. After that it only calls greet, e.g. call("web") returns
     * "hello web".
     */
    static synchronized String call(String name) throws Exception {
        if (client == null) {
            // A free port is found by binding port 0 and closing the socket at once; the port is
            // only likely, not certain, to be free again when Dubbo binds it.
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            ApplicationConfig application = new ApplicationConfig("demo");
            // Turns off Dubbo's QoS command server so it does not open a port of its own.
            application.setQosEnable(false);
            ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
            protocol.setServer("loopback");
            ServiceConfig<Greeting> service = new ServiceConfig<Greeting>();
            service.setApplication(application);
            // With the NO_AVAILABLE registry, export opens the protocol port and registers the
            // service nowhere.
            service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
            service.setProtocol(protocol);
            service.setInterface(Greeting.class);
            service.setRef(new Greeting() {
                public String greet(String name) {
                    return "hello " + name;
                }
            });
            // Export comes before get so the port is already open when the consumer connects.
            service.export();
            ReferenceConfig<Greeting> reference = new ReferenceConfig<Greeting>();
            reference.setApplication(application);
            reference.setInterface(Greeting.class);
            reference.setClient("loopback");
            // The direct URL names host and port, so the consumer needs no registry to find the
            // provider.
            reference.setUrl("dubbo://127.0.0.1:" + port);
            client = reference.get();
        }
        return client.greet(name);
    }
}
