/*
 * Stand-in for WebLogic's weblogic.servlet.internal.WarSource, which no registry here serves.
 * Compile-only: the agent takes it as a provided dependency, so it never enters the agent jar.
 */
package weblogic.servlet.internal;

public class WarSource {

    private long length;

    public String getFileName() {
        throw new UnsupportedOperationException("compile-only stand-in");
    }
}
