/*
 * Declares an empty package-private class holding no state or behaviour.
 */
package org.pelnolor.apm.agent.common.context;

class Placeholder
{

}
