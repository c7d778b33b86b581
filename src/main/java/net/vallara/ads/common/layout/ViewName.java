package net.vallara.ads.common.layout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the view of a layout whose nickname a controller's field receives when the layout is
 * inflated by ViewBuilder.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewName {
    /**
     * The view's nickname as written in the layout JSON.
     */
    String value();
}
