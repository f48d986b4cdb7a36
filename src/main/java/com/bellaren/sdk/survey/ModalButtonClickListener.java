/*
 * Routes a tap on a modal button to ConfirmationModal's cancel or continue handler, chosen by the
 * index fixed at construction.
 */
package com.bellaren.sdk.survey;

import android.view.View;

public final class ModalButtonClickListener implements View.OnClickListener {
    public final int buttonIndex;
    public final ConfirmationModal modal;
    /**
     * @param buttonIndex 0 = cancel, any other value = continue
     */
    public ModalButtonClickListener(ConfirmationModal modal, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.modal = modal;
    }

    @Override
    public final void onClick(View view) {
        // Only index 0 cancels; any other index, e.g. 1 or -1, reaches default, which hides the
        // modal and calls onContinue.
        switch (buttonIndex) {
            case 0:
                ConfirmationModal.dispatchCancel(modal, view);
                break;

            default:
                ConfirmationModal.dispatchContinue(modal, view);
                break;
        }
    }
}
