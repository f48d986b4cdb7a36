/*
 * Drives the Android soft keyboard for a native layer through one invisible, off-screen EditText
 * that holds the text being edited. show() records the target component and callback, then on the
 * UI thread configures the field, loads its text and cursor, focuses it and asks the input method
 * to open. User edits reach the TextChangeCallback, while text set by code is muted through the
 * disableTextWatcher flag. IME inset changes on the decor view are reported as dp heights through
 * DCNatives. Back or Escape, an editor action, focus loss and the IME inset falling to zero all
 * end in hide(), which also notifies DCNatives.
 */
package com.galmemex.dcnative;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DCNativeKeyboard {

    private final EditText hiddenEditText;
    private final Activity activity;
    private TextChangeCallback callback;
    
    /**
     * Starts true, so no edits are reported until the field first gains focus or a text-setting
     * path clears it. Every programmatic setText is wrapped by setting this true and then false,
     * so only typing by the user reaches the callback.
     */
    private boolean disableTextWatcher = true;
    /**
     * Set only when the insets report a nonzero IME height. hide() reads it to decide whether to
     * reset the content view's translation, then clears it.
     */
    private boolean isKeyboardCurrentlyShowing = false;
    /** Set while show() takes focus away to give it back, so that focus loss does not hide. */
    private boolean refocusing = false;
    /**
     * Starts empty. show() compares against it to tell a component switch from a reopen, and
     * syncText() ignores any id that does not match it.
     */
    private String activeComponentId = "";
    /**
     * Last IME bottom inset in pixels. Because it starts at 0, the first nonzero inset counts as a
     * change and a later return to 0 triggers hide().
     */
    private int prevKeyboardHeight = 0;
    
    /**
     * onTextChanged receives the whole current text and the selection start after each user edit;
     * onEnterPressed is called before the keyboard is hidden by an editor action.
     */
    public interface TextChangeCallback {
        void onTextChanged(String text, int cursorPosition);
        void onEnterPressed();
    }

    public DCNativeKeyboard(Activity activity) {
        this.activity = activity;
        DCNatives.dcLog("DCNativeKeyboard", "Creating native keyboard");

        // Overriding onKeyPreIme lets Back and Escape be seen before the input method consumes
        // them, so closing the keyboard also runs hide().
        hiddenEditText = new EditText(activity) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back and Escape close the keyboard. Returning false still lets the key go
                // through normal dispatch afterwards.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || 
                    event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                    hide();
                    return false;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };

        // Register WindowInsets listener directly on the decor view
        View rootView = activity.getWindow().getDecorView();
        // The listener is placed on the decor view so that IME insets for the whole window arrive
        // here, and it is given this instance to report back to.
        KeyboardInsetsListener insetsListener = new KeyboardInsetsListener(4, this, activity);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);

        // The field is made invisible without being made unfocusable, since the input method only
        // attaches to a focused, enabled, focusable view.
        hiddenEditText.setAlpha(0f);
        hiddenEditText.setBackgroundColor(Color.TRANSPARENT);
        hiddenEditText.setTextColor(Color.TRANSPARENT);
        hiddenEditText.setTextSize(1);
        hiddenEditText.setCursorVisible(false);
        hiddenEditText.setEnabled(true);
        hiddenEditText.setFocusable(true);
        hiddenEditText.setPadding(0, 0, 0, 0);

        // Gaining focus re-enables reporting. Losing focus hides the keyboard unless show() is
        // itself clearing focus, in which case refocusing is true and the loss is ignored.
        hiddenEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (disableTextWatcher) {
                    disableTextWatcher = false;
                }
            } else if (!refocusing) {
                hide();
            }
        });

        // Done, Go, Send, Next or a raw Enter key first notifies the callback and then hides. Both
        // branches return false, so the action is never marked as handled here.
        hiddenEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                if (callback != null) {
                    callback.onEnterPressed();
                }
                hide();
                return false;
            }
            return false;
        });
        
        hiddenEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The selection start is read after the change, so it is the new cursor position;
                // typing "c" into "ab" with the cursor at 2 reports ("abc", 3).
                if (!disableTextWatcher) {
                    String newText = s.toString();
                    int selectionStart = hiddenEditText.getSelectionStart();

                    if (callback != null) {
                        callback.onTextChanged(newText, selectionStart);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        DCNatives.dcLog("DCNativeKeyboard", "Native keyboard created successfully");
    }

    /**
     * Static entry point that forwards to the given instance's handler and returns its result.
     */
    public static WindowInsetsCompat onWindowInsetsChanged(DCNativeKeyboard instance, android.app.Activity activity, View view, WindowInsetsCompat windowInsets) {
        return instance.handleWindowInsets(activity, view, windowInsets);
    }
    
    /**
     * Reacts only when the IME height differs from the last one seen, so repeated inset passes at
     * the same height neither re-notify nor re-hide.
     */
    private WindowInsetsCompat handleWindowInsets(android.app.Activity activity, View view, WindowInsetsCompat windowInsets) {
        // Bottom inset of the IME (inset type mask 8)
        int currentKeyboardHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        
        // Only act on actual changes
        if (currentKeyboardHeight != prevKeyboardHeight) {
            // A positive height is reported in dp: 840 px at density 2.625 gives Math.round(320.0)
            // = 320. A height of 0 means the IME closed, so hide() runs, which posts its work to
            // the UI thread.
            if (currentKeyboardHeight > 0) {
                // Keyboard is showing
                isKeyboardCurrentlyShowing = true;
                
                // Convert pixels to dp
                float density = activity.getResources().getDisplayMetrics().density;
                int keyboardHeightDP = Math.round(currentKeyboardHeight / density);
                DCNatives.nativeKeyboardHeightChanged(keyboardHeightDP);
                
            } else {
                // Keyboard is hiding
                hide();
            }
            
            // Updated after either branch so the next inset pass compares against the height just
            // handled.
            prevKeyboardHeight = currentKeyboardHeight;
        }
        
        // The insets are returned unchanged rather than consumed.
        return windowInsets;
    }

    /**
     * Resets the vertical translation of android.R.id.content to 0. Any exception is logged and
     * not rethrown, so hide() still goes on to notify DCNatives.
     */
    private void restoreScreen() {
        try {
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.setTranslationY(0);
                DCNatives.dcLog("DCNativeKeyboard", "Restored content view translation");
            }
        } catch (Exception e) {
            DCNatives.dcLog("DCNativeKeyboard", "Error restoring screen: " + e.getMessage());
        }
    }

    /**
     * Null checks on both the field and the service; show() passes SHOW_IMPLICIT as the flags.
     */
    private void showKeyboard(EditText editText, int flags) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, flags);
            }
        }
    }

    /**
     * Gets the underlying EditText
     */
    public EditText getEditText() {
        return hiddenEditText;
    }

    /**
     * All work is posted to the UI thread, so hide() may be called from any thread. Reporting is
     * muted first so that nothing done while hiding reaches the callback.
     */
    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disableTextWatcher = true;

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(hiddenEditText.getWindowToken(), 0);
                }

                // Hide by moving far off-screen
                hiddenEditText.clearFocus();
                // The field is both unfocused and parked far outside the window, with the same
                // coordinates that show() uses.
                hiddenEditText.setX(-10000);
                hiddenEditText.setY(-10000);
                
                // Make it tiny
                android.view.ViewGroup.LayoutParams params = hiddenEditText.getLayoutParams();
                params.width = 1;
                params.height = 1;
                hiddenEditText.setLayoutParams(params);
                
                DCNatives.dcLog("DCNativeKeyboard", "Moved EditText off-screen to (-10000,-10000) size 1x1");
                
                // The window's soft input state is set to hidden in addition to the direct
                // hideSoftInputFromWindow request.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                // Only restore screen if keyboard was actually showing
                if (isKeyboardCurrentlyShowing) {
                    restoreScreen();
                    isKeyboardCurrentlyShowing = false;
                }
                
                // Notify the native side that the keyboard is hidden
                DCNatives.nativeKeyboardHidden();
            }
        });
    }

    /**
     * Replaces the text with reporting muted, so this update is not echoed back through the
     * callback. The cursor is clamped to the text: for "hello", a cursor of 9 becomes 5 and -1
     * becomes 0.
     */
    public void setText(final String text, final int cursorPosition) {
        if (hiddenEditText == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disableTextWatcher = true;
                    
                    hiddenEditText.setText(text);
                    hiddenEditText.setSelection(Math.max(0, Math.min(cursorPosition, text.length())));
                    
                } catch (Exception e) {
                    DCNatives.dcLog("DCNativeKeyboard", "Error setting text: " + e.getMessage());
                }

                // Sits outside the try block, so reporting is turned back on even when setting the
                // text or selection throws.
                disableTextWatcher = false;
            }
        });
    }

    /**
     * The component id and callback are stored on the caller's thread before any UI work is
     * posted, so a text change reported afterwards goes to the new callback.
     */
    public void show(final String componentId, final String initialText, final int cursorPosition, final TextChangeCallback callback) {
        String currentText = hiddenEditText != null ? hiddenEditText.getText().toString() : "null";
        DCNatives.dcLog("DCNativeKeyboard", "show() for component '" + componentId + " with text: '" + initialText + "' (EditText currently: '" + currentText + "')");
        
        final boolean isDifferentComponent = !componentId.equals(this.activeComponentId);
        final String previousComponentId = this.activeComponentId;
        this.activeComponentId = componentId;
        this.callback = callback;
        
        // Check if we're switching to a different component
        if (isDifferentComponent) {
            // Always set the text for the new component
            DCNatives.dcLog("DCNativeKeyboard", "Component switch detected: '" + previousComponentId + "' -> '" + componentId + "'; setting text to '" + initialText + "'");
        } else {
            // Same component - preserve the autocompleted text if it's been extended
            String currentEditTextValue = hiddenEditText.getText().toString();
            // Reopening the same component keeps the field's content when it is a longer text that
            // begins with initialText. For example, a field holding "hello world" with initialText
            // "hello" keeps "hello world" with the cursor at 11. A field holding "hel" with
            // initialText "hello" falls through to the general path and is set to "hello".
            if (!currentEditTextValue.equals(initialText) && !currentEditTextValue.isEmpty() && !initialText.isEmpty()) {
                if (currentEditTextValue.startsWith(initialText)) {
                    // EditText has extended autocompletion content - preserve it
                    final String preservedText = currentEditTextValue;
                    // In this path the cursor goes to the end of the kept text and the
                    // cursorPosition argument is not used.
                    final int preservedCursorPosition = preservedText.length();
                    DCNatives.dcLog("DCNativeKeyboard", "Same component: preserving EditText content '" + preservedText + "'");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Force full off-screen positioning every time - don't rely on state
                            android.view.ViewGroup.LayoutParams params = hiddenEditText.getLayoutParams();
                            params.width = 1;
                            params.height = 1;
                            hiddenEditText.setLayoutParams(params);
                            
                            hiddenEditText.setX(-10000);
                            hiddenEditText.setY(-10000);
                            DCNatives.dcLog("DCNativeKeyboard", "Positioned EditText off-screen at (-10000,-10000) size 1x1");
                            
                            hiddenEditText.setSingleLine(true);
                            hiddenEditText.setFocusable(true);
                            hiddenEditText.setFocusableInTouchMode(true);
                            hiddenEditText.setClickable(false);
                            hiddenEditText.setLongClickable(false);
                            hiddenEditText.setImeOptions(hiddenEditText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                            hiddenEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                            // Disable text watcher while setting text
                            disableTextWatcher = true;

                            // Always set the text for cursor movement, or for switching components
                            if (isDifferentComponent) {
                                // Force clear the EditText before setting new text
                                hiddenEditText.setText("");
                                hiddenEditText.getText().clear();
                                hiddenEditText.setText(preservedText);
                                DCNatives.dcLog("DCNativeKeyboard", "Forced EditText clear and set to: '" + preservedText + "'");
                            } else {
                                // Only set text if it's actually different from current content
                                if (!hiddenEditText.getText().toString().equals(preservedText)) {
                                    hiddenEditText.setText(preservedText);
                                    DCNatives.dcLog("DCNativeKeyboard", "Updated EditText to: '" + preservedText + "'");
                                }
                            }

                            try {
                                // Ensure cursor is within bounds
                                int safeCursorPosition = Math.max(0, Math.min(preservedCursorPosition, preservedText.length()));
                                hiddenEditText.setSelection(safeCursorPosition);
                            } catch (Exception e) {
                                DCNatives.dcLog("DCNativeKeyboard", "Error setSelection: " + e.getMessage());
                                // If setting selection fails, set to end of text
                                hiddenEditText.setSelection(preservedText.length());
                            }

                            // refocusing brackets clearFocus so the focus listener does not hide
                            // the keyboard. The requestFocus that follows fires the listener with
                            // hasFocus true, which also re-enables reporting.
                            hiddenEditText.bringToFront();
                            refocusing = true;
                            hiddenEditText.clearFocus(); // Clear previous focus first
                            refocusing = false;
                            hiddenEditText.requestFocus(); // Then request focus for new component

                            // The window's soft input state is set to visible before the explicit
                            // showSoftInput request.
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            
                            showKeyboard(hiddenEditText, InputMethodManager.SHOW_IMPLICIT);

                            // Re-enable text watcher
                            disableTextWatcher = false;
                        }
                    });
                    // Returning here stops the general path below from also being posted.
                    return;
                }
            }
        }

        // Now do UI operations on UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Force full off-screen positioning every time - don't rely on state
                android.view.ViewGroup.LayoutParams params = hiddenEditText.getLayoutParams();
                // Same setup as the preserving path: a 1x1 field placed off-screen, single line,
                // no suggestions and no extract UI. setImeOptions ORs these flags into the
                // existing options.
                params.width = 1;
                params.height = 1;
                hiddenEditText.setLayoutParams(params);
                
                hiddenEditText.setX(-10000);
                hiddenEditText.setY(-10000);
                DCNatives.dcLog("DCNativeKeyboard", "Positioned EditText off-screen at (-10000,-10000) size 1x1");
                
                hiddenEditText.setSingleLine(true);
                hiddenEditText.setFocusable(true);
                hiddenEditText.setFocusableInTouchMode(true);
                hiddenEditText.setClickable(false);
                hiddenEditText.setLongClickable(false);
                hiddenEditText.setImeOptions(hiddenEditText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                hiddenEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                // Disable text watcher while setting text
                disableTextWatcher = true;
                
                // For different components, always clear and set text
                // For same component, only set text when it differs
                if (isDifferentComponent) {
                    // Force clear the EditText before setting new text
                    hiddenEditText.setText("");
                    // On a component switch the field is emptied before the new text is set, so no
                    // text from the previous component remains.
                    hiddenEditText.getText().clear();
                    hiddenEditText.setText(initialText);
                    DCNatives.dcLog("DCNativeKeyboard", "Forced EditText clear and set to: '" + initialText + "'");
                } else {
                    // Only set text if it's actually different from current content
                    if (!hiddenEditText.getText().toString().equals(initialText)) {
                        // For the same component the text is written only when it differs, so an
                        // unchanged field is not rewritten.
                        hiddenEditText.setText(initialText);
                        DCNatives.dcLog("DCNativeKeyboard", "Updated EditText to: '" + initialText + "'");
                    }
                }

                try {
                    // Ensure cursor is within bounds
                    int safeCursorPosition = Math.max(0, Math.min(cursorPosition, initialText.length()));
                    hiddenEditText.setSelection(safeCursorPosition);
                } catch (Exception e) {
                    DCNatives.dcLog("DCNativeKeyboard", "Error setSelection: " + e.getMessage());
                    // If setting selection fails, set to end of text
                    hiddenEditText.setSelection(initialText.length());
                }
                
                hiddenEditText.bringToFront();
                refocusing = true;
                hiddenEditText.clearFocus(); // Clear previous focus first
                refocusing = false;
                hiddenEditText.requestFocus(); // Then request focus for new component
                
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // SHOW_IMPLICIT is used here as in the preserving path.
                showKeyboard(hiddenEditText, InputMethodManager.SHOW_IMPLICIT);

                // Re-enable text watcher
                disableTextWatcher = false;
            }
        });
    }
    
    /**
     * Sets the EditText content for the active component
     */
    public void syncText(final String componentId, final String text) {
        DCNatives.dcLog("DCNativeKeyboard", "syncText() called for component " + componentId + " with text: '" + text + "'");
        
        // Updates for any component other than the active one are dropped, so text sent for a
        // component that is no longer being edited never overwrites the field.
        if (hiddenEditText != null && componentId.equals(activeComponentId)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reporting is muted around setText so the synced text is not sent back to the
                    // callback. The cursor is then placed at the end: syncing "abc" leaves it at
                    // 3.
                    disableTextWatcher = true;
                    hiddenEditText.setText(text);
                    // Position cursor at end
                    hiddenEditText.setSelection(text.length());
                    disableTextWatcher = false;
                }
            });
        }
    }
}
