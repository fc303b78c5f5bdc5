/*
 * Stand-in for WebLogic's weblogic.jsp.wlw.util.filesystem.file.WlFileSystem, which no registry here serves: only
 * the method the agent intercepts, giving the path the JSP compiler reads.
 */
package weblogic.jsp.wlw.util.filesystem.file;

import java.net.URI;

public class WlFileSystem {

    public String getInternalPath(URI uri) {
        return uri.getPath();
    }
}
