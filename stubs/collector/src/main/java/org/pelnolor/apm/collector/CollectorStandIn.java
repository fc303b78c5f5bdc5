package org.pelnolor.apm.collector;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.dc.DefaultMessageCodec;
import org.pelnolor.apm.agent.dc.Serializer;
import org.pelnolor.apm.agent.dc.ZeromqRequestRuleMessage;
import org.pelnolor.apm.agent.dc.ZeromqRequestType;
import org.pelnolor.apm.agent.dc.ZeromqRuleMessage;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.org.zeromq.ZFrame;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMQ;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMsg;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.ZeromqMessage;

/**
 * Stands in for the collector (dc-master), which is not available. It binds a PULL socket for data
 * and a ROUTER socket for control, and decodes with the agent's own codec. Each data message (the
 * default frames [empty][client code][apm.trace][payload], not the private-deployment ones) gives
 * the line "dataType json"; each rule request gives "CONFIG json" or "SWITCH json" of the request.
 * CONFIG is answered with a ZeromqRuleMessage, SWITCH with the switches number as a String.
 *
 * java -cp collector-stub.jar:apm-agent.jar org.pelnolor.apm.collector.CollectorStandIn
 *     --data 127.0.0.1:PORT --control 127.0.0.1:PORT [--aop file.xml] [--packages a.,b.]
 *     [--depth N] [--master-ip IP] [--switches N]
 */
public class CollectorStandIn implements Runnable {
    private final Serializer codec = new DefaultMessageCodec();
    private final String dataAddress;
    private final String controlAddress;
    private final ZeromqRuleMessage rule;
    private final String switches;
    private final PrintStream out;
    private final List<String> lines = new ArrayList<String>();
    private volatile boolean running;
    private volatile String masterIp;
    private Thread thread;
    private ZMQ.Context context;
    private ZMQ.Socket data;
    private ZMQ.Socket control;

    /**
     * Addresses are host:port or tcp://host:port; out may be null.
     */
    public CollectorStandIn(String dataAddress, String controlAddress, ZeromqRuleMessage rule, String switches,
                            PrintStream out) {
        this.dataAddress = dataAddress.contains("://") ? dataAddress : "tcp://" + dataAddress;
        this.controlAddress = controlAddress.contains("://") ? controlAddress : "tcp://" + controlAddress;
        this.rule = rule;
        this.switches = switches;
        this.out = out;
    }

    /**
     * Both sockets are bound when this returns.
     */
    public void start() {
        context = ZMQ.context(1);
        data = context.socket(ZMQ.PULL);
        data.bind(dataAddress);
        control = context.socket(ZMQ.ROUTER);
        control.bind(controlAddress);
        running = true;
        thread = new Thread(this, "collector-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    /**
     * The lines printed so far.
     */
    public List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    /**
     * The master IP that the last data message carried.
     */
    public String getMasterIp() {
        return masterIp;
    }

    @Override
    public void run() {
        ZMQ.Poller poller = context.poller(2);
        poller.register(data, ZMQ.Poller.POLLIN);
        poller.register(control, ZMQ.Poller.POLLIN);
        while (running) {
            poller.poll(200);
            try {
                if (poller.pollin(0)) {
                    ZMsg msg = ZMsg.recvMsg(data);
                    ZeromqMessage message = (ZeromqMessage) codec.deserialize(msg.getLast().getData());
                    masterIp = message.getMasterIp();
                    print(message.getLogType() + " " + message.getLogMessage());
                }
                if (poller.pollin(1)) {
                    answer(ZMsg.recvMsg(control));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        poller.close();
        data.close();
        control.close();
        context.term();
    }

    /**
     * The agent's DEALER sends [empty][client code][apm.aop.switch][request]; the ROUTER adds the
     * identity in front. The reply is [identity][empty][answer], and the agent reads its last frame.
     */
    private void answer(ZMsg request) throws Exception {
        ZFrame identity = request.pop();
        ZeromqRequestRuleMessage ask = (ZeromqRequestRuleMessage) codec.deserialize(request.getLast().getData());
        print(ask.getType() + " " + JSON.toJSONString(ask));
        ZMsg reply = new ZMsg();
        reply.add(identity);
        reply.add(new ZFrame(new byte[0]));
        reply.add(codec.serialize(ask.getType() == ZeromqRequestType.CONFIG ? (Object) rule : switches));
        reply.send(control);
    }

    private void print(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        if (out != null) {
            out.println(line);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        String dataAddress = null;
        String controlAddress = null;
        String switches = "0";
        ZeromqRuleMessage rule = new ZeromqRuleMessage();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            if ("--data".equals(args[i])) {
                dataAddress = value;
            } else if ("--control".equals(args[i])) {
                controlAddress = value;
            } else if ("--aop".equals(args[i])) {
                rule.setAopXml(new String(Files.readAllBytes(new File(value).toPath()), "UTF-8"));
            } else if ("--packages".equals(args[i])) {
                rule.setExceptionPackages(value.split(","));
            } else if ("--depth".equals(args[i])) {
                rule.setExceptionDepth(Integer.parseInt(value));
            } else if ("--master-ip".equals(args[i])) {
                rule.setMasterIp(value);
            } else if ("--switches".equals(args[i])) {
                switches = value;
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (dataAddress == null || controlAddress == null) {
            System.err.println("Usage: CollectorStandIn --data HOST:PORT --control HOST:PORT [--aop file.xml]"
                    + " [--packages a.,b.] [--depth N] [--master-ip IP] [--switches N]");
            System.exit(2);
        }
        CollectorStandIn standIn = new CollectorStandIn(dataAddress, controlAddress, rule, switches, System.out);
        standIn.start();
        System.err.println("Collector stand-in: data " + standIn.dataAddress + ", control " + standIn.controlAddress);
        standIn.thread.join();
    }
}
