/*
 * Builds a temporary site and serves its pages in several ways. Tomcat serves it over HTTP as a
 * static page and as a JSF view, and Jetty serves it through its caching default servlet. Inside
 * separate Request.serve calls, it also reads the page through Tomcat 6's ProxyDirContext,
 * FreeMarker, Velocity and the WebLogic file servlet and JSP file system. Each result goes through
 * print as one "name|page" line, so the output can be compared line by line.
 */
package com.example;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Scanner;

import javax.faces.webapp.FacesServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.naming.resources.FileDirContext;
import org.apache.naming.resources.ProxyDirContext;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import freemarker.template.Configuration;
import weblogic.jsp.wlw.util.filesystem.file.WlFileSystem;
import weblogic.servlet.FileServlet;
import weblogic.servlet.internal.WarSource;

/**
 * Serves the same pages from each container and template engine and prints each page on one line, "name|page"; a
 * fetched page whose Content-Length differs from its size is printed with that length.
 */
public class PagesApp {

    /**
     * Holds a ${title} placeholder; site fills it with x for the static forms, keeps it for
     * FreeMarker and rewrites it to $title for Velocity.
     */
    static final String PAGE = "<html><head><title>${title}</title></head><body>hi</body></html>";
    /**
     * This page already carries a script tag in its head.
     */
    public static final String DONE = "<html><head><script src=\"/public/anaV4.min.js\"></script></head><body>hi</body></html>";

    public static void main(String[] args) throws Exception {
        try {
            serve();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the containers' threads would keep the program alive
        Thread.sleep(1000);
        // Needed to end the program, because the servers are never stopped.
        System.exit(0);
    }

    static void serve() throws Exception {
        Tomcat tomcat = new Tomcat();
        // Each site() call creates a new temporary directory, so the base directory and the two
        // contexts each get their own copy of the pages.
        tomcat.setBaseDir(site().getPath());
        // Port 0 lets the system pick a free port; the real port is read back from the connector
        // after start.
        tomcat.setPort(0);
        Context root = tomcat.addContext("", site().getPath());
        Tomcat.addServlet(root, "default", new DefaultServlet());
        root.addServletMappingDecoded("/", "default");
        Context jsf = tomcat.addContext("/jsf", site().getPath());
        jsf.addParameter("com.sun.faces.forceLoadConfiguration", "true");
        jsf.addServletContainerInitializer(new JasperInitializer(), null);
        jsf.addApplicationListener("com.sun.faces.config.ConfigureListener");
        Tomcat.addServlet(jsf, "faces", new FacesServlet());
        jsf.addServletMappingDecoded("*.xhtml", "faces");
        // Creates the default connector before start; without it Tomcat would listen on no port.
        tomcat.getConnector();
        tomcat.start();
        int port = tomcat.getConnector().getLocalPort();
        fetch("tomcat9", "http://127.0.0.1:" + port + "/page.html");
        // The same page is fetched a second time, so a second response from the same server is
        // printed too.
        fetch("tomcat9-again", "http://127.0.0.1:" + port + "/page.html");
        fetch("tomcat9-done", "http://127.0.0.1:" + port + "/done.html");
        fetch("jsf", "http://127.0.0.1:" + port + "/jsf/page.xhtml");

        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setResourceBase(site().getPath());
        // with a cache size the default servlet serves through CachedContentFactory
        handler.addServlet(org.eclipse.jetty.servlet.DefaultServlet.class, "/").setInitParameter("maxCacheSize", "100000");
        jetty.setHandler(handler);
        jetty.start();
        // The connector was bound to port 0, so its real port is only known after start.
        port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        fetch("jetty", "http://127.0.0.1:" + port + "/page.html");
        fetch("jetty-again", "http://127.0.0.1:" + port + "/page.html");

        final File dir = site();
        Request.serve(new Runnable() {
            public void run() {
                try {
                    FileDirContext files = new FileDirContext();
                    files.setDocBase(dir.getPath());
                    // ProxyDirContext with an empty environment wraps the file context, and
                    // lookupCache reads the page through its cache entry.
                    ProxyDirContext resources = new ProxyDirContext(new Hashtable(), files);
                    print("tomcat6", new String(resources.lookupCache("/page.html").resource.getContent(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Request.serve(new Runnable() {
            public void run() {
                try {
                    Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);
                    freemarker.setDirectoryForTemplateLoading(dir);
                    StringWriter out = new StringWriter();
                    // Rendering with title x gives the same text as page.html.
                    freemarker.getTemplate("page.ftl").process(Collections.singletonMap("title", "x"), out);
                    print("freemarker", out.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Request.serve(new Runnable() {
            public void run() {
                VelocityEngine velocity = new VelocityEngine();
                // Velocity logs to NullLogChute, so nothing it logs mixes with the printed lines.
                velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
                velocity.setProperty("file.resource.loader.path", dir.getPath());
                velocity.init();
                VelocityContext context = new VelocityContext(Collections.singletonMap("title", "x"));
                StringWriter out = new StringWriter();
                velocity.getTemplate("page.vm").merge(context, out);
                print("velocity", out.toString());
            }
        });
        Request.serve(new Runnable() {
            public void run() {
                // The proxy answers "/page.html" for getRequestURI and null for every other
                // method.
                final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(PagesApp.class.getClassLoader(),
                        new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                return "getRequestURI".equals(method.getName()) ? "/page.html" : null;
                            }
                        });
                // An anonymous subclass calls findSource from inside FileServlet with the proxied
                // request, and the file it finds is then read.
                WarSource source = new FileServlet(dir) {
                    WarSource find() {
                        return findSource(request, null);
                    }
                }.find();
                print("weblogic", read(new File(source.getFileName())));
            }
        });
        Request.serve(new Runnable() {
            public void run() {
                // The JSP's URI goes through WlFileSystem to an internal path, and the file at
                // that path is read.
                print("weblogic-jsp", read(new File(new WlFileSystem().getInternalPath(new File(dir, "page.jsp").toURI()))));
            }
        });
    }

    /**
     * A fresh document root with the page in each form.
     */
    static File site() throws Exception {
        File dir = Files.createTempDirectory("site").toFile();
        String page = PAGE.replace("${title}", "x");
        write(dir, "page.html", page);
        write(dir, "done.html", DONE);
        write(dir, "page.jsp", page);
        write(dir, "page.ftl", PAGE);
        // Velocity references a variable as $title, so the placeholder is rewritten.
        write(dir, "page.vm", PAGE.replace("${title}", "$title"));
        write(dir, "page.xhtml", "<html xmlns:h=\"http://xmlns.jcp.org/jsf/html\"><h:head><title>x</title></h:head>"
                + "<h:body>hi</h:body></html>");
        return dir;
    }

    static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * A read failure becomes the exception's text, so it shows up as that engine's page instead of
     * stopping the run.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return e.toString();
        }
    }

    static void fetch(String name, String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // With \A as the delimiter, the whole stream is one token, so next returns the full
            // body.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            // getContentLength is -1 without the header, and then the page is printed as is. If
            // the header said 66 for a 120-character body, the line reads "Content-Length 66 for "
            // plus the body.
            int length = connection.getContentLength();
            print(name, length < 0 || length == page.length() ? page : "Content-Length " + length + " for " + page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void print(String name, String page) {
        // Newlines are removed so each page stays on one output line.
        System.out.println(name + "|" + page.replace("\n", ""));
    }
}
