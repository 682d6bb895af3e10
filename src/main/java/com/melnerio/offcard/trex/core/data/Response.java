/*
 * Base of every response data unit: it carries its Timing, a transformed flag, and fluent checks
 * on its bytes or timing that return it typed as the concrete subclass R. The checks use Java
 * assert, so they report only when assertions are enabled.
 */
package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

public abstract class Response<R extends Response<R, T>, T extends Timing> extends DataUnit {
    protected final T timing;
    private boolean isTransformed;

    protected Response(final T timing) {
        // getClass() rejects a null timing with NullPointerException, so getTiming() never returns
        // null.
        timing.getClass();
        this.timing = timing;
        this.isTransformed = false;
    }

    public T getTiming() {
        return timing;
    }

    public final boolean isTransformed() {
        return isTransformed;
    }

    /**
     * The flag only goes from false to true here. Returning this as R relies on R being the
     * subclass itself.
     */
    public final R setTransformed() {
        this.isTransformed = true;
        return (R) this;
    }

    public abstract R checkOK();

    /**
     * On mismatch the loop finds the first differing index for the message; when one array is a
     * prefix of the other it is the shorter length, e.g. actual 90 00 against expected 90 00 01
     * gives 2. The assert then always fails, since dataOK is false.
     */
    public R checkExact(final byte... expectedData) {
        final byte[] actualData = toByteArray();

        boolean dataOK = Arrays.equals(actualData, expectedData);

        if (!dataOK) {
            final int n = Math.min(actualData.length, expectedData.length);
            int i = 0;

            for (; (i < n) && (actualData[i] == expectedData[i]); i++) {
                // do nothing
            }

            assert dataOK : toString() + " differs from expected "
                    + StringUtil.toHexString(expectedData, 2) + ", first difference at index " + i;
        }

        return (R) this;
    }

    public R checkExact(final ByteSequence expectedData) {
        return checkExact(expectedData.toByteArray());
    }

    public R checkExact(final String expectedData) {
        return checkExact(StringUtil.parseByteArray(expectedData));
    }

    public R checkExact(final R expectedResponse) {
        return checkExact(expectedResponse.toByteArray());
    }

    /**
     * Passes when the actual timing compares at least equal to the minimum; checkMaxTiming mirrors
     * this with at most.
     */
    public R checkMinTiming(final T minExpectedTiming) {
        final T actualTiming = getTiming();

        assert actualTiming.compareTo(minExpectedTiming) >= 0 : actualTiming.toString() + " is less than "
                + minExpectedTiming.toString();

        return (R) this;
    }

    public R checkMaxTiming(final T maxExpectedTiming) {
        final T actualTiming = getTiming();

        assert actualTiming.compareTo(maxExpectedTiming) <= 0 : actualTiming.toString() + " is greater than "
                + maxExpectedTiming.toString();

        return (R) this;
    }
}
