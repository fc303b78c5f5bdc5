package org.pelnolor.apm.agent.api;

/**
 * Which join-point values an advice reads: the signature, the receiver (that), the argument
 * array, the exception, the return value, and arguments 0, 1 and 2 one by one. No setter asks for
 * ARG, a single argument. Every setter changes this instance and returns it.
 */
public class SpanFlags {

    private static final int SIGNATURE = 1;
    private static final int THAT = 2;
    private static final int ARGS = 4;
    private static final int EXCEPTION = 8;
    private static final int RETURN_OBJECT = 16;
    private static final int ARG = 32;
    private static final int ARG0 = 64;
    private static final int ARG1 = 128;
    private static final int ARG2 = 256;

    private int flags;

    public SpanFlags withSignature() {
        return with(SIGNATURE);
    }

    public SpanFlags withThat() {
        return with(THAT);
    }

    public SpanFlags withArgs() {
        return with(ARGS);
    }

    public SpanFlags withException() {
        return with(EXCEPTION);
    }

    public SpanFlags withReturnObject() {
        return with(RETURN_OBJECT);
    }

    public SpanFlags withArg0() {
        return with(ARG0);
    }

    public SpanFlags withArg1() {
        return with(ARG1);
    }

    public SpanFlags withArg2() {
        return with(ARG2);
    }

    /**
     * Entry advices read the exception in onExit, so this asks for the exception.
     */
    public SpanFlags withEntryMarker() {
        return with(EXCEPTION);
    }

    private SpanFlags with(int bit) {
        flags |= bit;
        return this;
    }

    public boolean hasSignature() {
        return (flags & SIGNATURE) != 0;
    }

    public boolean hasThat() {
        return (flags & THAT) != 0;
    }

    public boolean hasArgs() {
        return (flags & ARGS) != 0;
    }

    public boolean hasException() {
        return (flags & EXCEPTION) != 0;
    }

    public boolean hasReturnObject() {
        return (flags & RETURN_OBJECT) != 0;
    }

    public boolean hasArg() {
        return (flags & ARG) != 0;
    }

    public boolean hasArg0() {
        return (flags & ARG0) != 0;
    }

    public boolean hasArg1() {
        return (flags & ARG1) != 0;
    }

    public boolean hasArg2() {
        return (flags & ARG2) != 0;
    }

    /**
     * The highest argument index asked for one by one: 0, 1 or 2, and -1 with none.
     */
    public int getMaxArgIndex() {
        if (hasArg2()) {
            return 2;
        }
        if (hasArg1()) {
            return 1;
        }
        return hasArg0() ? 0 : -1;
    }

    /**
     * Adds every flag of other to this instance.
     */
    public void merge(SpanFlags other) {
        flags |= other.flags;
    }
}
