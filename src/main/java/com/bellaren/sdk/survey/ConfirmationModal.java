package com.bellaren.sdk.survey;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.bellaren.sdk.R;

/**
 * Manages the confirmation modal dialog behavior.
 */
public class ConfirmationModal {

    /**
     * At most one modal view exists per instance. modalView stays set from inflation until the
     * exit animation ends or destroy() runs.
     */
    private Activity activity;
    private View modalView;
    private ViewGroup parentView;
    private OnModalActionListener listener;

    /**
     * Callback interface for modal actions
     */
    public interface OnModalActionListener {
        void onContinue();
        void onCancel();
    }

    public ConfirmationModal(Activity activity) {
        this.activity = activity;
        // This is resolved once, at construction. The modal is added to and removed from this same
        // content root.
        this.parentView = activity.findViewById(android.R.id.content);
    }

    /**
     * Shows the modal with customized message
     */
    public void showExitConfirmation(String message, OnModalActionListener listener) {
        // The listener is replaced before the empty-message check, so a later destroy() or button
        // tap uses the most recent listener.
        this.listener = listener;
        
        // If message is empty, proceed immediately
        if (message == null || message.trim().isEmpty()) {
            // A null, empty or whitespace-only message skips the modal and continues at once. A
            // blank backend message therefore means no confirmation.
            if (listener != null) {
                listener.onContinue();
            }
            return;
        }

        // Show modal with custom message
        showModal(message);
    }

    /**
     * Shows the modal overlay
     */
    private void showModal(String message) {
        // A call made while the modal is shown, or still animating out, is ignored. The listener
        // set just before still takes effect.
        if (modalView != null) {
            return; // Already showing
        }

        // Inflate modal layout
        modalView = LayoutInflater.from(activity).inflate(
            R.layout.modal_confirmation, parentView, false);

        // Set message
        TextView tvMessage = modalView.findViewById(R.id.tv_modal_message);
        tvMessage.setText(message);

        // Set up button listeners
        Button btnCancel = modalView.findViewById(R.id.btn_modal_cancel);
        Button btnContinue = modalView.findViewById(R.id.btn_modal_continue);

        // Index 0 means cancel and any other index means continue.
        btnCancel.setOnClickListener(new ModalButtonClickListener(this, 0));
        btnContinue.setOnClickListener(new ModalButtonClickListener(this, 1));

        // Prevent clicks outside from dismissing
        modalView.findViewById(R.id.modal_overlay).setOnClickListener(new ModalOverlayClickListener());

        // Add to parent
        parentView.addView(modalView);

        // Animate in
        animateIn();
    }

    /**
     * Hides the modal with animation
     */
    public void hideModal() {
        // Hiding is animated. modalView stays set until the scale-out ends, so isShowing() stays
        // true during the exit animation.
        if (modalView == null) {
            return;
        }

        animateOut();
    }

    private void animateIn() {
        if (modalView == null) return;

        View overlay = modalView.findViewById(R.id.modal_overlay);
        View container = modalView.findViewById(R.id.modal_container);

        // Fade in overlay
        Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.modal_fade_in);
        overlay.startAnimation(fadeIn);

        // Scale in container
        Animation scaleIn = AnimationUtils.loadAnimation(activity, R.anim.modal_scale_in);
        container.startAnimation(scaleIn);
    }

    private void animateOut() {
        if (modalView == null) return;

        View overlay = modalView.findViewById(R.id.modal_overlay);
        View container = modalView.findViewById(R.id.modal_container);
        // The buttons take no further taps while the modal animates out.
        modalView.findViewById(R.id.btn_modal_cancel).setEnabled(false);
        modalView.findViewById(R.id.btn_modal_continue).setEnabled(false);

        // Fade out overlay
        Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.modal_fade_out);
        overlay.startAnimation(fadeOut);

        // Scale out container and remove view after animation
        Animation scaleOut = AnimationUtils.loadAnimation(activity, R.anim.modal_scale_out);
        // Removal depends only on the container's scale-out. The overlay fade has no listener.
        scaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Remove the modal view after animation completes
                if (modalView != null && modalView.getParent() != null) {
                    parentView.removeView(modalView);
                    modalView = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        container.startAnimation(scaleOut);
    }

    private void handleCancel(View view) {
        // The modal is hidden first, then the listener is notified. The callback runs while the
        // exit animation is still playing.
        hideModal();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void handleContinue(View view) {
        hideModal();
        if (listener != null) {
            listener.onContinue();
        }
    }

    /**
     * Checks if modal is currently showing
     */
    public boolean isShowing() {
        // This is also true during the hide animation, because the view is detached only when that
        // animation ends.
        return modalView != null && modalView.getParent() != null;
    }

    /**
     * Cleans up modal resources
     */
    public void destroy() {
        // Removes the modal at once, with no animation. Clearing the listener means a later button
        // tap notifies no one.
        if (modalView != null && modalView.getParent() != null) {
            parentView.removeView(modalView);
        }
        modalView = null;
        listener = null;
    }
    
    /**
     * Handles overlay clicks - prevents modal from dismissing when clicking outside
     */
    private static void onOverlayClicked(View view) {
        // Intentionally empty - we want to prevent dismissing by clicking outside
        // The user must choose Cancel or Continue button
    }

    // Dispatch methods used by the click listener classes
    public static void dispatchOverlayClick(View view) {
        onOverlayClicked(view);
    }

    /**
     * Static bridges let the separate click listener classes reach the private handlers.
     */
    public static void dispatchCancel(ConfirmationModal modal, View view) {
        modal.handleCancel(view);
    }

    public static void dispatchContinue(ConfirmationModal modal, View view) {
        modal.handleContinue(view);
    }

    // Static accessors
    public static View getModalView(ConfirmationModal modal) {
        return modal.modalView;
    }

    public static ViewGroup getParentView(ConfirmationModal modal) {
        return modal.parentView;
    }

    /**
     * Drops the reference without detaching the view from its parent.
     */
    public static void clearModalView(ConfirmationModal modal) {
        modal.modalView = null;
    }
}
