/*
 * Empty package-private class with no members.
 */
package org.pelnolor.apm.agent.common.trace;

class Marker {

}
