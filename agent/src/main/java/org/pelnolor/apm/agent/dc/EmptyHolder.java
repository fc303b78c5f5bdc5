/*
 * Declares a package-private class with no fields or methods.
 */
package org.pelnolor.apm.agent.dc;

class EmptyHolder {

	

}
