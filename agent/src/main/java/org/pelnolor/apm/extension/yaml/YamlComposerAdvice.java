/*
 * After SnakeYAML's Composer builds a document's root node, onExit flattens the root's top level
 * into key/value maps and appends them to the shared static MessageList.messages. A mapping root
 * gives one entry per tuple, and nested maps or lists are rendered with SafeConstructor and
 * toString. A sequence root renders each element and splits it with parseNodeString. A scalar root
 * adds nothing. Each entry is a new HashMap with "key" and "value" strings.
 */
package org.pelnolor.apm.extension.yaml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.PropertiesType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.message.MessageList;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.constructor.SafeConstructor.ConstructYamlMap;
import org.yaml.snakeyaml.constructor.SafeConstructor.ConstructYamlSeq;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

@AdvicePointCut(
    matchClasses = {"org.yaml.snakeyaml.composer.Composer+"},
    matchMethods = {"composeDocument"},
    matchParams = {"()"})
public class YamlComposerAdvice implements ExitAdvice, PropertiesType {
    private static final AgentLogger logger = LoggerFactory.getLogger(YamlComposerAdvice.class);
    // Requests capture of composeDocument's return value, the root node read in onExit.
    private final SpanFlags settings = new SpanFlags().withReturnObject();

    @Override
    public void onExit(JoinPoint joinPoint) {
        Object returnNode = joinPoint.getReturnObject();
        // A null return adds nothing.
        if (returnNode == null) {
            return;
        }
        if (returnNode instanceof MappingNode) {
            // parser MappingNode
            try {
                List list = ((MappingNode) returnNode).getValue();
                if (list == null) {
                    return;
                }
                for (int i=0; i<list.size(); i++) {
                    NodeTuple nodeTuple = (NodeTuple) list.get(i);
                    Node key = nodeTuple.getKeyNode();
                    Node value = nodeTuple.getValueNode();

                    // 处理Key和Value
                    String keyStr = nodeValueToString(key);
                    String valueStr = nodeValueToString(value);

                    // The first tuple with a null value, or a null or blank key, ends the whole
                    // loop through return; entries already added stay in the list. For example, a
                    // value node of any type other than scalar, mapping or sequence renders to
                    // null and stops all later tuples.
                    if (keyStr == null ||
                        valueStr == null ||
                        keyStr.trim().length() == 0) {
                        return;
                    }
                    Map retMap = new HashMap();
                    retMap.put("key", keyStr);
                    retMap.put("value", valueStr);
                    MessageList.messages.add(retMap);
                }
            } catch (Exception e) {
                // An exception in any tuple also abandons the remaining tuples, after it is
                // logged.
                logger.error("Parse MappingNode failed.", e);
            }
        } else if (returnNode instanceof SequenceNode) {
            // parser SequenceNode
            try {
                List list = ((SequenceNode) returnNode).getValue();
                if (list == null) {
                    return;
                }
                for (int i=0; i<list.size(); i++) {
                    Node node = (Node) list.get(i);
                    // Each element is rendered to text and split at its first '='. An element
                    // that gives no pair is skipped.
                    Map retMap = parseNodeString(nodeValueToString(node));
                    if (retMap != null) {
                        MessageList.messages.add(retMap);
                    }
                }
            } catch (Exception e) {
                logger.error("Parse SequenceNode failed.", e);
            }
        } else if (returnNode instanceof ScalarNode) {
        }
     }

    // Renders a node as text. A scalar gives its raw value. A mapping or sequence is built into a
    // Java map or list by a new SafeConstructor and then turned into text with toString, so a
    // mapping of a to 1 becomes "{a=1}". Null and any other type give null.
    private String nodeValueToString(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof ScalarNode) {
            ScalarNode scalarNode = (ScalarNode)obj;
            return scalarNode.getValue();
        } else if (obj instanceof MappingNode) {
            MappingNode mappingNode = (MappingNode)obj;

            SafeConstructor constructor = new SafeConstructor();
            ConstructYamlMap constructYamlMap = constructor.new ConstructYamlMap();
            return constructYamlMap.construct(mappingNode).toString();
        } else if (obj instanceof SequenceNode) {
            SequenceNode sequenceNode = (SequenceNode)obj;

            SafeConstructor constructor = new SafeConstructor();
            ConstructYamlSeq constructYamlSeq = constructor.new ConstructYamlSeq();
            return constructYamlSeq.construct(sequenceNode).toString();
        }

        return null;
    }

    // Takes the "{k=v}" form of a map's toString, or a plain "k=v" string. Example: "{name=x}"
    // gives key "name" and value "x". Only the first '=' splits, so "{a=1, b=2}" gives key "a" and
    // value "1, b=2".
    private Map parseNodeString(String keyValueStr) {
        String keyStr = null;
        String valueStr = null;

        // For null input, indexOf throws and the catch logs it; keyStr is still null, so the
        // method returns null below. Text with no '=' returns null at once.
        try {
            int eqIndex = keyValueStr.indexOf("=");
            if (eqIndex == -1) {
                logger.info("NodeString=" + keyValueStr);
                return null;
            }
            // A map's opening and closing braces are skipped.
            int brace = keyValueStr.startsWith("{") && keyValueStr.endsWith("}") ? 1 : 0;
            keyStr = keyValueStr.substring(brace, eqIndex);
            valueStr = keyValueStr.substring(eqIndex + 1, keyValueStr.length() - brace);
        } catch (Exception e) {
            logger.error("NodeString=" + keyValueStr, e);
        }
        // A blank key is rejected here; "=x" gives the empty key and returns null.
        if (keyStr == null ||
            valueStr == null ||
            keyStr.trim().length() ==0) {
            logger.info("NodeString=" + keyValueStr);
            return null;
        }
        Map retMap = new HashMap();
        retMap.put("key", keyStr);
        retMap.put("value", valueStr);
        return retMap;
    }

    // Returns the same flags instance on every call.
    @Override
    public SpanFlags getFlags() {
        return settings;
    }
}
