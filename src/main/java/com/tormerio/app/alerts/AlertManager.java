package com.tormerio.app.alerts;

import android.app.Activity;
import android.content.DialogInterface;

import com.tormerio.app.alerts.impl.AlertController;

import java.util.List;

/**
 * Static entry points for alerts; every call is handed to the shared AlertController instance, so
 * this class holds no state of its own.
 */
public class AlertManager {

    public static boolean isAlertShowing() {

        return AlertController.getInstance().isAlertShowing();
    }

    public static void dismissAlert() {
        AlertController.getInstance().dismissAlert();
    }

    public static void showAlert() {
        AlertController.getInstance().showAlert();
    }

    /**
     * One choice offered by an alert; an alert is built only from actions whose isVisible returns
     * true.
     */
    public interface AlertAction {
        /**
         * Determines whether this action should be included.
         *
         * @return Whether this action should be included
         */
        boolean isVisible();

        /**
         * Defines what this action does if it is chosen.
         */
        void execute();

        /**
         * Determines whether hitting back would dismiss the alert.
         *
         * @return Whether underlying alert view is dismissable
         */
        boolean isDismissable();
    }

    /**
     * Supplies the actions for a given alert ID; the returned list defines which choices the alert
     * can offer.
     */
    public interface AlertProvider {
        List<AlertAction> getActions(int alertID);
    }

    /**
     * Lets a platform render alerts its own way; the button texts and click listeners are matched
     * by position.
     */
    public interface AlertDisplayer {
        /**
         * Shows a platform customized Alert to the user.
         *
         * @param context     This context is used to display the Alert
         * @param title       The title of the Alert
         * @param message     The message of the Alert
         * @param cancelText  The title of the cancel button
         * @param buttonTexts The titles of the Alert's buttons
         * @param actions     The actions to take if the matching button is hit
         * @return Whether Alert is shown
         * @see AlertAction
         */
        boolean show(final Activity context,
                     final String title,
                     final String message,
                     final String cancelText,
                     final List<String> buttonTexts,
                     final List<DialogInterface.OnClickListener> actions);
    }
}
