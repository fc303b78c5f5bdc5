/*
 * Describes calls to the Memcached client as a one-line instruction on a Memcached-typed message.
 * addArgs asks describeCommand for the text. That method picks a format by method name: key and
 * value for store calls, key only for fetch calls, a capped key list for multi-gets, key and
 * counter for storeCounter, and key with an optional increment for counter calls. Names outside
 * these groups produce no instruction.
 */
package org.pelnolor.apm.extension.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.message.HttpClientMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(
        matchClasses = {"com.whalin.MemCached.MemCachedClient"},
        matchMethods = {
                "add", "cas", "delete", "get", "set", "replace",
                "getMultiArray", "getMulti", "append", "prepend",
                "storeCounter", "getCounter", "addOrIncr", "addOrDecr",
                "incr", "decr"
        },
        matchParams = "(..)",
        type = ApplicationType.APM
)
public class MemcachedClientInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {

    // Store calls, recorded with argument 0 as the key and argument 1 as the value.
    private static final List storeCommands = Arrays.asList("add", "append", "cas", "prepend", "replace", "set");
    // Calls recorded with argument 0 as the key only; delete is grouped here with the reads.
    private static final List fetchCommands = Arrays.asList("delete", "get", "getCounter");
    // Counter calls, recorded with an increment when a second argument exists.
    private static final List counterCommands = Arrays.asList("addOrDecr", "addOrIncr", "decr", "incr");

    public MemcachedClientInterceptor() {
        // All arguments are captured because describeCommand reads them by index.
        this.getFlags().withArgs();
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.MemcachedMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {

        List<String> instructions = new ArrayList<>();
        // A null result still leads to addSqls being called, with an empty list.
        String instruction = describeCommand(joinPoint);
        if (instruction != null) {
            instructions.add(instruction);
        }
        ((HttpClientMessage) link).addSqls(instructions);
    }

    @SuppressWarnings("Duplicates")
    private String describeCommand(JoinPoint joinPoint) {
        String commandName = joinPoint.getSignature().getName();
        if (storeCommands.contains(commandName)) {
            // Capitalises the first letter of the name, so set("user", 42) becomes "Set
            // [key=user,value=42]".
            return commandName.substring(0, 1).toUpperCase() + commandName.substring(1) + " [key=" + joinPoint.getArgs()[0] + ",value=" + joinPoint.getArgs()[1] + "]";
        } else if (fetchCommands.contains(commandName)) {
            return commandName.substring(0, 1).toUpperCase() + commandName.substring(1) + " [key=" + joinPoint.getArgs()[0] + "]";
        } else if ("getMultiArray".equals(commandName) || "getMulti".equals(commandName)) {
            // Argument 0 is cast to String[], so the keys must arrive as an array.
            String[] keys = (String[]) joinPoint.getArgs()[0];
            int maxLength = 20;
            // Only the first 20 keys are written. With 25 keys, keys 0 to 19 are listed and
            // ",(Ignore 5)" is added before the closing bracket.
            int keysLength = keys.length > maxLength ? maxLength : keys.length;
            StringBuilder instruction = new StringBuilder();
            instruction.append(commandName.substring(0, 1).toUpperCase()).append(commandName.substring(1)).append(" [keys=");
            for (int i = 0; i < keysLength; i++) {
                if (i > 0) {
                    instruction.append(",");
                }
                instruction.append(keys[i]);
            }
            if (keys.length > maxLength) {
                instruction.append(",(Ignore ").append(keys.length - maxLength).append(")");
            }
            instruction.append("]");
            return instruction.toString();
        } else if ("storeCounter".equals(commandName)) {
            // Written out directly because this name is not capitalised from a list.
            return "StoreCounter [key=" + joinPoint.getArgs()[0] + ",counter=" + joinPoint.getArgs()[1] + "]";
        } else if (counterCommands.contains(commandName)) {
            // incr("hits", 3) gives "Incr [key=hits,inc=3]", while incr("hits") gives "Incr
            // [key=hits]".
            if (joinPoint.getArgs().length > 1) {
                return commandName.substring(0, 1).toUpperCase() + commandName.substring(1) + " [key=" + joinPoint.getArgs()[0] + ",inc=" + joinPoint.getArgs()[1] + "]";
            } else {
                return commandName.substring(0, 1).toUpperCase() + commandName.substring(1) + " [key=" + joinPoint.getArgs()[0] + "]";
            }
        }
        return null;
    }

}
