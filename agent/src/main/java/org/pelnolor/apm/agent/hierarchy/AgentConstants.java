/*
 * Shared constants for the agent: a log marker, names of system properties and of an environment
 * variable, advice class names, and wildcard pattern pieces.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.util.Arrays;
import java.util.List;

/**
 * agent 中的常量
 */
public interface AgentConstants {

    /**
     * Interface fields are implicitly static and final, so this property is read once when the
     * interface initialises, and later changes to it are not seen.
     */
    String      LINE_SEPARATOR              = System.getProperty("line.separator");

    String      APM_MARKER                  = "#apm#";

    String      DEBUG_PROPERTY              = "apm_debug";
    String      PORT_ENV_VAR                = "APM_PORT";
    String      SERVICE_IP_PROPERTY         = "serviceIp";
    String      LOG_FILE_PROPERTY           = "harmonycloud.logFile";
    String      VM_NAME_PROPERTY            = "java.vm.name";
    String      FILE_ENCODING_PROPERTY      = "file.encoding";

    /**
     * Arrays.asList returns a fixed-size list, so adding or removing names at runtime throws.
     */
    List        ADVICE_CLASS_NAMES          = Arrays.asList("org.pelnolor.apm.agent.common.EntryAdviceImpl",
                                                            "org.pelnolor.apm.agent.common.EntryAdviceImplWithArgs",
                                                            "org.pelnolor.apm.agent.common.CustomEndpointAdviceImpl",
                                                            "org.pelnolor.apm.agent.common.CustomEndpointAdviceImplWithArgs");

    String      BUSINESS_ARG_ADVICE_CLASS    = "org.pelnolor.apm.agent.common.BusinessArgAdvice";
    String      BUSINESS_RETURN_ADVICE_CLASS = "org.pelnolor.apm.agent.common.BusinessReturnAdvice";

    // Commons

    String      ANY_NAME                    = "*";
    /**
     * Wildcard forms that stand for any type and any argument list in match patterns.
     */
    String      ANY_TYPE                    = "*";
    String      ANY_ARGS                    = "(..)";
}
