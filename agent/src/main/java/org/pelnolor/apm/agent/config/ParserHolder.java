/*
 * Holds the shared AspectXmlParser, created when getInstance first loads this class.
 */
package org.pelnolor.apm.agent.config;

class ParserHolder {
    private ParserHolder() {
    }

    static final AspectXmlParser INSTANCE = new AspectXmlParser();
}
