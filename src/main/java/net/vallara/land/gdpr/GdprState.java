/*
 * Consent states, each tagged with an int code from 0 to 3 in declaration order.
 */
package net.vallara.land.gdpr;

public enum GdprState {
    UNKNOWN(0),

    TO_BE_CONFIRMED(1),

    ACCEPTED(2),

    DECLINED(3);

    private GdprState(int pCode) {
        code = pCode;
    }

    private int code;
}
