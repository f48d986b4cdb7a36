package com.bellaren.sdk.survey;

import android.app.Activity;

/**
 * Handles the survey close button click logic.
 * Shows the confirmation modal and finishes the activity.
 */
public class SurveyCloseHandler {

    private final Activity activity;
    private ConfirmationModal confirmationModal;
    /**
     * Null or blank means closing happens without a confirmation prompt.
     */
    private String backendConfirmationMessage;

    public SurveyCloseHandler(Activity activity) {
        this.activity = activity;
        this.confirmationModal = new ConfirmationModal(activity);
    }

    /**
     * Sets the confirmation message from backend configuration
     */
    public void setConfirmationMessage(String message) {
        this.backendConfirmationMessage = message;
    }

    /**
     * Handles the close button click.
     *
     * Flow:
     * - Shows the confirmation modal if a message is set
     * - Otherwise closes immediately without confirmation
     */
    public void handleCloseRequest() {
        // Show confirmation modal
        confirmationModal.showExitConfirmation(backendConfirmationMessage, new ConfirmationModal.OnModalActionListener() {
            @Override
            public void onContinue() {
                // Runs immediately when no message is set; otherwise it runs after the user taps
                // Continue. Cancel leaves the survey open.
                closeSurvey();
            }

            @Override
            public void onCancel() {
                // User cancelled, do nothing
            }
        });
    }

    /**
     * Closes the survey activity
     */
    private void closeSurvey() {
        // This may run while the modal is still playing its exit animation.
        activity.finish();
    }

    /**
     * Cleans up resources
     */
    public void destroy() {
        if (confirmationModal != null) {
            // Removes the modal at once and clears its listener, so a late tap cannot finish the
            // activity.
            confirmationModal.destroy();
        }
    }

    // Dispatch methods
    public static void dispatchClose(SurveyCloseHandler handler) {
        // Closes without showing the confirmation modal.
        handler.closeSurvey();
    }
}
