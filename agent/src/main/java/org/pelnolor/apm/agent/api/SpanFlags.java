package org.pelnolor.apm.agent.api;

/**
 * Which join-point values an advice reads. Bit one: the signature, two: the receiver, four: the
 * argument array, eight: the exception, sixteen: the return value. The markers Low, Mid and High
 * ask for argument 0, 1 and 2. Every setter changes this instance and returns it.
 */
public class SpanFlags {

    private static final int BIT_ONE = 1;
    private static final int BIT_TWO = 2;
    private static final int BIT_FOUR = 4;
    private static final int BIT_EIGHT = 8;
    private static final int BIT_SIXTEEN = 16;
    private static final int BIT_THIRTY_TWO = 32;
    private static final int MARKER_LOW = 64;
    private static final int MARKER_MID = 128;
    private static final int MARKER_HIGH = 256;

    private int flags;

    public SpanFlags withBitOne() {
        return with(BIT_ONE);
    }

    public SpanFlags withBitTwo() {
        return with(BIT_TWO);
    }

    public SpanFlags withBitFour() {
        return with(BIT_FOUR);
    }

    public SpanFlags withBitEight() {
        return with(BIT_EIGHT);
    }

    public SpanFlags withBitSixteen() {
        return with(BIT_SIXTEEN);
    }

    public SpanFlags withMarkerLow() {
        return with(MARKER_LOW);
    }

    public SpanFlags withMarkerMid() {
        return with(MARKER_MID);
    }

    public SpanFlags withMarkerHigh() {
        return with(MARKER_HIGH);
    }

    /**
     * Entry advices read the exception in onExit, so this is bit eight.
     */
    public SpanFlags withEntryMarker() {
        return with(BIT_EIGHT);
    }

    private SpanFlags with(int bit) {
        flags |= bit;
        return this;
    }

    public boolean hasBitOne() {
        return (flags & BIT_ONE) != 0;
    }

    public boolean hasBitTwo() {
        return (flags & BIT_TWO) != 0;
    }

    public boolean hasBitFour() {
        return (flags & BIT_FOUR) != 0;
    }

    public boolean hasBitEight() {
        return (flags & BIT_EIGHT) != 0;
    }

    public boolean hasBitSixteen() {
        return (flags & BIT_SIXTEEN) != 0;
    }

    public boolean hasBitThirtyTwo() {
        return (flags & BIT_THIRTY_TWO) != 0;
    }

    public boolean isMarkerLow() {
        return (flags & MARKER_LOW) != 0;
    }

    public boolean isMarkerMid() {
        return (flags & MARKER_MID) != 0;
    }

    public boolean isMarkerHigh() {
        return (flags & MARKER_HIGH) != 0;
    }

    /**
     * The highest argument index asked for: 0, 1 or 2, and -1 with no marker.
     */
    public int getMarkerLevel() {
        if (isMarkerHigh()) {
            return 2;
        }
        if (isMarkerMid()) {
            return 1;
        }
        return isMarkerLow() ? 0 : -1;
    }

    /**
     * Adds every flag of other to this instance.
     */
    public void merge(SpanFlags other) {
        flags |= other.flags;
    }
}
