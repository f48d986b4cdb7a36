/*
 * Handles taps on the modal overlay by dispatching to an empty ConfirmationModal handler, so they
 * do nothing.
 */
package com.bellaren.sdk.survey;

import android.view.View;

public final class ModalOverlayClickListener implements View.OnClickListener {
    public ModalOverlayClickListener() {}
    @Override
    public final void onClick(View view) {
        ConfirmationModal.dispatchOverlayClick(view);
    }
}
