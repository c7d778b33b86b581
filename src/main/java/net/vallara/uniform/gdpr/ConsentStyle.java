/*
 * Dialog styles, each with an integer value so the style can travel in an Intent extra.
 */
package net.vallara.uniform.gdpr;

public enum ConsentStyle {
    /**
     * 如果仅用户可以选择继续，则选择此
     */
    CONTINUE_STYLE(0),
    /**
     * 如果用户可以选择同意或者拒绝，则选择此
     */
    AGREE_STYLE(1);

    private int value;

    ConsentStyle(int value) {
        this.value = value;
    }

    static ConsentStyle fromValue(int value) {
        // Only 0 maps to CONTINUE_STYLE. Any other value, such as 7, becomes AGREE_STYLE.
        switch (value) {
            case 0:
                return CONTINUE_STYLE;
            default:
                return AGREE_STYLE;
        }
    }

    int getValue() {
        return value;
    }

}
