package org.pelnolor.apm.agent.api;

/**
 * Method modifiers of AdvicePointCut. PROTCTED is spelled as MatchModifiersVisitor reads it.
 */
public enum AccessLevel {
    PUBLIC, PRIVATE, PROTCTED, ALL
}
