/*
 * Stand-in for WebLogic's weblogic.servlet.internal.WarSource, which no registry here serves.
 * The agent takes it as a provided dependency, so it never enters the agent jar; the tests run it.
 */
package weblogic.servlet.internal;

import java.io.File;

public class WarSource {

    private final String fileName;

    private long length;

    public WarSource(String fileName) {
        this.fileName = fileName;
        this.length = new File(fileName).length();
    }

    public String getFileName() {
        return fileName;
    }
}
