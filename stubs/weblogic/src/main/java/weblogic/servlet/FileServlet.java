/*
 * Stand-in for WebLogic's weblogic.servlet.FileServlet, which no registry here serves: only the method the agent
 * intercepts, finding the file of the request under the web application's directory.
 */
package weblogic.servlet;

import java.io.File;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.servlet.internal.WarSource;

public class FileServlet extends HttpServlet {

    private final File docRoot;

    public FileServlet(File docRoot) {
        this.docRoot = docRoot;
    }

    protected WarSource findSource(HttpServletRequest request, HttpServletResponse response) {
        File file = new File(docRoot, request.getRequestURI());
        return file.isFile() ? new WarSource(file.getPath()) : null;
    }
}
