package net.vallara.ads.base.ContainerView;

/**
 * An app's own layout for a native ad: the layout and the ids of the views the ad fills.
 */
public interface ViewFactory {
    /**
     * A layout resource id; the other getters give view ids inside that layout.
     */
    int getLayoutId();

    int getActionId();

    int getTextId();

    int getIconId();

    int getPrimaryId();

    int getTitleId();

    int getChoiceId();
}
