package org.pelnolor.apm.agent.api;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.exception.MethodSignatureException;
import org.pelnolor.apm.agent.exception.PointcutSyntaxException;

/**
 * Describes an intercepted method in source form: owner dotted, types as Type.getClassName()
 * gives them, parameters and exceptions joined by "," without spaces. Access is "public",
 * "private" or "protected", and null for package-private. Parameters are null for "()".
 */
public class MethodSignature {

    protected String access;
    protected String returnType;
    protected String owner;
    protected String name;
    protected String parameters;
    protected String exceptions;
    private boolean staticMethod;
    private int paramCount;

    public MethodSignature() {
    }

    /**
     * Built by the weaver from what ASM hands to visitMethod. The owner may be internal or dotted.
     */
    public MethodSignature(int access, String owner, String name, String desc, String[] exceptions) {
        if ((access & Opcodes.ACC_PUBLIC) != 0) {
            this.access = "public";
        } else if ((access & Opcodes.ACC_PRIVATE) != 0) {
            this.access = "private";
        } else if ((access & Opcodes.ACC_PROTECTED) != 0) {
            this.access = "protected";
        }
        this.staticMethod = (access & Opcodes.ACC_STATIC) != 0;
        this.owner = owner.replace('/', '.');
        this.name = name;
        this.returnType = Type.getReturnType(desc).getClassName();
        Type[] args = Type.getArgumentTypes(desc);
        this.paramCount = args.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? "," : "").append(args[i].getClassName());
        }
        this.parameters = sb.length() == 0 ? null : sb.toString();
        sb.setLength(0);
        for (int i = 0; exceptions != null && i < exceptions.length; i++) {
            sb.append(i > 0 ? "," : "").append(exceptions[i].replace('/', '.'));
        }
        this.exceptions = sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Reads a term "[access] [returnType] owner.name(params) [throws exceptions]". Owner and name
     * split at the last '.' before '('. Parts left out stay null, which matchers take as any;
     * "()" also gives null parameters, which match only methods without parameters.
     */
    protected void parse(String term) throws PointcutSyntaxException {
        String text = term.trim();
        int open = text.indexOf('(');
        int close = text.indexOf(')', open + 1);
        if (open < 0 || close < 0) {
            throw new MethodSignatureException("missing parameter list in " + term);
        }
        String[] head = text.substring(0, open).trim().split("\\s+");
        if (head.length > 3 || head[head.length - 1].isEmpty()) {
            throw new MethodSignatureException("bad method part in " + term);
        }
        String qualified = head[head.length - 1];
        int dot = qualified.lastIndexOf('.');
        owner = dot < 0 ? null : qualified.substring(0, dot);
        name = qualified.substring(dot + 1);
        if (head.length == 3) {
            access = head[0];
            returnType = head[1];
        } else if (head.length == 2) {
            if ("public".equals(head[0]) || "private".equals(head[0]) || "protected".equals(head[0])) {
                access = head[0];
            } else {
                returnType = head[0];
            }
        }
        parameters = text.substring(open + 1, close).replaceAll("\\s", "");
        if (parameters.isEmpty()) {
            parameters = null;
        }
        String rest = text.substring(close + 1).trim();
        if (rest.startsWith("throws")) {
            exceptions = rest.substring("throws".length()).replaceAll("\\s", "");
        } else if (!rest.isEmpty()) {
            throw new MethodSignatureException("unexpected text after parameters in " + term);
        }
    }

    public String getAccess() {
        return access;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getParameters() {
        return parameters;
    }

    public String getExceptions() {
        return exceptions;
    }

    public boolean isStatic() {
        return staticMethod;
    }

    public int getParamCount() {
        return paramCount;
    }

    /**
     * For example "private java.sql.Connection java.sql.DriverManager.getConnection(...)"; static
     * is not shown, nor is package-private access.
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        if (access != null) {
            sb.append(access).append(' ');
        }
        sb.append(returnType).append(' ').append(owner).append('.').append(name).append('(');
        if (parameters != null) {
            sb.append(parameters);
        }
        return sb.append(')').toString();
    }
}
