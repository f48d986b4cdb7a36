package com.bellaren.sdk.support.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bellaren.sdk.R;
import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.SupportLiveUpdates;
import com.bellaren.sdk.support.SupportLocalizationManager;
import com.bellaren.sdk.support.model.SupportMessage;
import com.bellaren.sdk.support.model.SupportTicket;
import com.bellaren.sdk.support.networking.SupportNetworkClient;

import java.util.List;

/**
 * Chat-style in-app support screen: a ticket list, a ticket thread and a
 * new-request composer.
 */
public class SupportChatActivity extends Activity {
    /**
     * Log tag shared by every message this screen writes.
     */
    private static final String TAG = "SupportChatActivity";

    /** Intent extra: a ticket id to open directly. */
    public static final String EXTRA_TICKET_ID = "ticket_id";
    /**
     * Intent extra: open straight into the new-request composer, provided
     * contact is enabled (otherwise the list is shown as usual).
     */
    public static final String EXTRA_START_IN_COMPOSER = "start_in_composer";

    /** Request code for picking an attachment in the new-request composer. */
    private static final int REQUEST_PICK_COMPOSER = 4101;

    /** Request code for picking a follow-up attachment in an open thread. */
    private static final int REQUEST_PICK_THREAD = 4102;

    /**
     * Exactly one screen is visible at a time; `mode` holds which one, and every async callback
     * checks it before touching views.
     */
    private static final int MODE_LIST = 0;
    private static final int MODE_THREAD = 1;
    private static final int MODE_COMPOSER = 2;

    private TextView backButton;
    private TextView titleText;
    private TextView refreshButton;
    private ScrollView ticketListScroll;
    private LinearLayout ticketListContainer;
    private LinearLayout threadView;
    private ScrollView messagesScroll;
    private LinearLayout messagesContainer;
    private EditText messageInput;
    private Button messageSendButton;
    private LinearLayout composerView;
    private EditText composerInput;
    private Button composerSendButton;
    private TextView composerAttachButton;
    private ImageView composerAttachmentPreview;
    private TextView composerAttachmentRemove;
    private TextView messageAttachButton;
    private LinearLayout threadAttachmentRow;
    private ImageView threadAttachmentPreview;
    private TextView threadAttachmentRemove;
    private TextView newRequestButton;
    private ProgressBar loadingIndicator;
    private TextView errorView;

    private String userId;
    /**
     * Starts on the list; onCreate switches it when it opens the composer or a thread directly.
     */
    private int mode = MODE_LIST;
    /**
     * 0 means no ticket is selected. showTicketList resets it to 0, so the list-only guards and
     * the push matching depend on that value.
     */
    private long currentTicketId = 0;
    /**
     * A single flag for both send buttons, so a new ticket and a follow-up can never be in flight
     * together.
     */
    private boolean sending = false;

    /** True when the activity was launched straight into the composer, so BACK exits. */
    private boolean launchedInComposer = false;

    /** Open the most recent open ticket instead of the list; one-shot, first list load only. */
    private boolean openLatestOpenTicketOnLoad = false;

    /** Prepared attachment staged in the new-request composer, if any. */
    private SupportImagePicker.PreparedAttachment composerAttachment;

    /** Prepared attachment staged in the open thread's follow-up row, if any. */
    private SupportImagePicker.PreparedAttachment threadAttachment;

    // ---- Live updates ----------------------------------------------------

    /** Poll cadence while the open thread is visible. */
    private static final long POLL_INTERVAL_MS = 20_000L;

    /**
     * Backed-off poll cadence once {@link #POLL_BACKOFF_AFTER_FAILURES}
     * consecutive polls have failed.
     */
    private static final long POLL_BACKOFF_INTERVAL_MS = 60_000L;
    /**
     * Example: after the third failed silent reload in a row, polls move from every 20 s to every
     * 60 s. Any successful load resets the count to 0.
     */
    private static final int POLL_BACKOFF_AFTER_FAILURES = 3;

    /**
     * Main-looper handler, so poll ticks run on the UI thread next to the view code they drive.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance for the whole lifetime, because removeCallbacks only cancels posts of
     * that same object.
     */
    private final Runnable pollTick = new SupportChatRunnable(this, 0);

    /**
     * Kept in a field so that register and unregister receive the same listener instance.
     */
    private final SupportLiveUpdates.Listener replyListener = this::onSupportReplyPush;

    /** True while the screen is resumed; drives polling and push handling. */
    private boolean liveUpdatesActive = false;

    /**
     * The first {@code onResume} after creation is skipped: {@code onCreate}
     * already performs the initial load.
     */
    private boolean skipNextResumeReload = true;

    /** A ticket load is in flight; polls and silent list reloads wait for it. */
    private boolean ticketLoadInFlight = false;

    /**
     * Monotonic sequence of ticket loads. A callback carrying an older value
     * than the latest load is stale and is ignored.
     */
    private int ticketLoadSeq = 0;

    /** A thread reload was requested while a ticket load was in flight. */
    private boolean threadReloadPending = false;

    /** A list reload was requested while a silent list load was in flight. */
    private boolean listReloadPending = false;

    /** A silent list load is in flight. */
    private boolean listLoadInFlight = false;

    /** Consecutive failed silent thread reloads; drives the poll backoff. */
    private int consecutivePollFailures = 0;

    /** Signatures of what is currently on screen, for background reload diffing. */
    private String renderedListSignature;
    /**
     * Both signatures are replaced on every full render, so they always describe the last content
     * drawn.
     */
    private String renderedThreadSignature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized SDK there is no user or network client, so the screen closes
        // instead of showing an empty shell.
        if (!SupportSDK.isInitialized()) {
            Log.e(TAG, "Support SDK not initialized");
            finish();
            return;
        }
        userId = SupportSDK.getEffectiveUserId();
        if (userId == null) {
            Log.e(TAG, "Support SDK has no application context");
            finish();
            return;
        }

        setContentView(R.layout.activity_support_chat);
        // Insets and system bar styling need the inflated root, so they run after setContentView.
        SupportInsets.applyRootInsets(findViewById(R.id.support_chat_root));
        SupportInsets.applySystemBarAppearance(this);
        findViews();
        localizeChrome();
        setupListeners();

        // API 33+: route the back gesture through the same BACK handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the gesture goes through this callback instead of onBackPressed; both
            // paths end in handleBack.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        // A missing extra or a missing intent gives 0, and only positive ids count as a deep link.
        long deepLinkTicket = getIntent() != null ? getIntent().getLongExtra(EXTRA_TICKET_ID, 0L) : 0L;
        if (deepLinkTicket > 0) {
            // The list goes up first so BACK from the thread has somewhere to return. The thread
            // replaces it once the fetch succeeds.
            showTicketList();
            openTicket(deepLinkTicket);
        } else if (getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_START_IN_COMPOSER, false)
                && SupportSDK.isContactEnabled()) {
            // Open straight into the new-request form.
            launchedInComposer = true;
            // launchedInComposer was set just above, so BACK from here finishes the activity
            // instead of showing the list.
            showComposer();
        } else {
            // A fresh start auto-opens the most recent open ticket; a restored
            // activity keeps the list.
            openLatestOpenTicketOnLoad = savedInstanceState == null;
            // The auto-open flag is set before the load starts, because loadTickets reads it in
            // its success callback.
            showTicketList();
            loadTickets();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        liveUpdatesActive = true;
        SupportLiveUpdates.register(replyListener);
        // onResume always follows onCreate, so without this flag the first resume would fetch a
        // second time.
        if (skipNextResumeReload) {
            skipNextResumeReload = false; // onCreate owns the initial load
        } else if (mode == MODE_COMPOSER && !SupportSDK.isContactEnabled()) {
            // Contact was disabled while the composer was up.
            showTicketList();
            // The composer cannot stay open once contact is off, so the list is loaded with the
            // visible indicator.
            loadTickets();
        } else {
            // Catch up silently on return.
            if (mode == MODE_LIST) {
                // Contact may have been switched while paused, so the "+" button is re-evaluated
                // on the list.
                newRequestButton.setVisibility(SupportSDK.isContactEnabled() ? View.VISIBLE : View.GONE);
            }
            // On a thread this passes preempt=true, so a load that is still running queues the
            // catch-up instead of dropping it.
            reloadCurrentViewSilently();
        }
        // An in-flight ticket load arms the poll itself when it completes.
        if (!ticketLoadInFlight) schedulePoll();
    }

    @Override
    public void onPause() {
        super.onPause();
        liveUpdatesActive = false;
        // Pushes that arrive while paused are not handled. onResume catches up with a silent
        // reload.
        SupportLiveUpdates.unregister(replyListener);
        // Only the pending tick is cancelled. A load already in flight still completes, but
        // schedulePoll refuses to re-arm while paused.
        pollHandler.removeCallbacks(pollTick);
    }

    @Override
    public void onDestroy() {
        // Clears every post on this handler, not just pollTick, before the views go away.
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void findViews() {
        backButton = findViewById(R.id.btn_support_chat_back);
        titleText = findViewById(R.id.tv_support_chat_title);
        refreshButton = findViewById(R.id.btn_support_chat_refresh);
        ticketListScroll = findViewById(R.id.sv_support_ticket_list);
        ticketListContainer = findViewById(R.id.ll_support_ticket_container);
        threadView = findViewById(R.id.ll_support_thread);
        messagesScroll = findViewById(R.id.sv_support_messages);
        messagesContainer = findViewById(R.id.ll_support_message_container);
        messageInput = findViewById(R.id.et_support_message_input);
        messageSendButton = findViewById(R.id.btn_support_message_send);
        composerView = findViewById(R.id.ll_support_composer);
        composerInput = findViewById(R.id.et_support_composer_input);
        composerSendButton = findViewById(R.id.btn_support_composer_send);
        composerAttachButton = findViewById(R.id.btn_support_composer_attach);
        composerAttachmentPreview = findViewById(R.id.iv_support_composer_attachment);
        composerAttachmentRemove = findViewById(R.id.btn_support_composer_attachment_remove);
        messageAttachButton = findViewById(R.id.btn_support_message_attach);
        threadAttachmentRow = findViewById(R.id.ll_support_thread_attachment);
        threadAttachmentPreview = findViewById(R.id.iv_support_thread_attachment);
        threadAttachmentRemove = findViewById(R.id.btn_support_thread_attachment_remove);
        newRequestButton = findViewById(R.id.btn_support_new_request);
        loadingIndicator = findViewById(R.id.pb_support_chat_loading);
        errorView = findViewById(R.id.tv_support_chat_error);
    }

    /** Label and icon the header, input and attachment chrome. */
    private void localizeChrome() {
        backButton.setText("\u2190");
        refreshButton.setText("\u27F3");
        newRequestButton.setText("+");
        messageInput.setHint(SupportLocalizationManager.localizedString("message_hint"));
        messageSendButton.setText(SupportLocalizationManager.localizedString("send"));
        composerInput.setHint(SupportLocalizationManager.localizedString("describe_issue_hint"));
        composerSendButton.setText(SupportLocalizationManager.localizedString("send"));
        composerAttachButton.setText(SupportLocalizationManager.localizedString("attach_file"));
        composerAttachButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.support_ic_attach, 0, 0, 0);
        messageAttachButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.support_ic_attach, 0, 0, 0);
        messageAttachButton.setContentDescription(
                SupportLocalizationManager.localizedString("attach_file"));
        composerAttachmentRemove.setContentDescription(
                SupportLocalizationManager.localizedString("remove_image"));
        threadAttachmentRemove.setContentDescription(
                SupportLocalizationManager.localizedString("remove_image"));
    }

    private void setupListeners() {
        // Routed through onBackPressed, so the header arrow behaves exactly like system BACK.
        backButton.setOnClickListener(new SupportChatClickListener(this, 3));
        refreshButton.setOnClickListener(new SupportChatClickListener(this, 4));
        newRequestButton.setOnClickListener(new SupportChatClickListener(this, 5));
        composerSendButton.setOnClickListener(new SupportChatClickListener(this, 6));
        messageSendButton.setOnClickListener(new SupportChatClickListener(this, 7));
        composerAttachButton.setOnClickListener(new SupportChatClickListener(this, 8));
        messageAttachButton.setOnClickListener(new SupportChatClickListener(this, 0));
        composerAttachmentRemove.setOnClickListener(new SupportChatClickListener(this, 1));
        threadAttachmentRemove.setOnClickListener(new SupportChatClickListener(this, 2));
    }

    /**
     * "+" tapped from the list. With contact disabled the button is hidden
     * instead and the composer is never opened.
     */
    private void onNewRequestClick() {
        // Contact can be disabled while the list is showing; the stale button is hidden on tap.
        if (!SupportSDK.isContactEnabled()) {
            newRequestButton.setVisibility(View.GONE);
            return;
        }
        // A composer opened from the list returns to the list on BACK, even if the activity was
        // first launched into a composer.
        launchedInComposer = false;
        showComposer();
    }

    /**
     * BACK semantics: thread/composer return to the list; the list, or a
     * composer the activity was launched into, finishes the activity.
     */
    private void handleBack() {
        // Only a composer the activity was started in exits directly; one opened later returns to
        // the list.
        if (mode == MODE_COMPOSER && launchedInComposer) {
            finish();
        } else if (mode == MODE_THREAD || mode == MODE_COMPOSER) {
            // Each return to the list fetches again, so the list shows any ticket created or
            // updated in the meantime.
            showTicketList();
            loadTickets();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    // ---- Screens ---------------------------------------------------------

    private void showTicketList() {
        mode = MODE_LIST;
        // Resetting to 0 makes silentReloadList accept work and lets thread-specific pushes stop
        // matching.
        currentTicketId = 0;
        // A queued thread poll must not fire a reload over the list.
        pollHandler.removeCallbacks(pollTick);
        titleText.setText(SupportLocalizationManager.localizedString("my_tickets"));
        threadView.setVisibility(View.GONE);
        composerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        ticketListScroll.setVisibility(View.VISIBLE);
        // The "+" button is only shown while contact is enabled.
        newRequestButton.setVisibility(SupportSDK.isContactEnabled() ? View.VISIBLE : View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    private void showComposer() {
        // Contact may have been disabled; fall back to the list.
        if (!SupportSDK.isContactEnabled()) {
            showTicketList();
            loadTickets();
            return;
        }
        mode = MODE_COMPOSER;
        // A ticket still loading for the list is no longer wanted.
        currentTicketId = 0;
        titleText.setText(SupportLocalizationManager.localizedString("new_request"));
        ticketListScroll.setVisibility(View.GONE);
        threadView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        newRequestButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        composerView.setVisibility(View.VISIBLE);
        composerInput.setText("");
        composerInput.requestFocus();
    }

    /** Open an existing ticket: fetch it and show its thread. */
    private void openTicket(long ticketId) {
        // A staged follow-up attachment does not carry over to another ticket.
        if (currentTicketId != ticketId) setThreadAttachment(null);
        // Set before loading, so pushes and sends that arrive during the fetch already target this
        // ticket.
        currentTicketId = ticketId;
        loadTicket(ticketId);
    }

    /**
     * Refresh button: reload the current thread (or the ticket list when on
     * it) with the normal loading indicator.
     */
    private void refreshCurrentView() {
        // In the composer, or with no ticket selected, the refresh button does nothing.
        if (mode == MODE_THREAD && currentTicketId != 0) {
            loadTicket(currentTicketId);
        } else if (mode == MODE_LIST) {
            loadTickets();
        }
    }

    // ---- Data loading ----------------------------------------------------

    /**
     * Fetch the user's tickets and render the list; on the first load it may
     * auto-open the latest open ticket.
     */
    private void loadTickets() {
        SupportNetworkClient network = SupportSDK.getNetworkClient();
        // Without a network client the list can never load, so the screen closes.
        if (network == null) {
            finish();
            return;
        }
        showLoading();
        network.listMyTickets(userId, new SupportNetworkClient.TicketListCallback() {
            @Override
            public void onSuccess(List<SupportTicket> tickets) {
                hideLoading();
                // The user may have opened a thread or the composer meanwhile; a late list is then
                // dropped, not drawn over it.
                if (mode != MODE_LIST) return;
                renderTickets(tickets);
                // The flag is cleared before opening, so later list loads never auto-open a ticket
                // again.
                if (openLatestOpenTicketOnLoad) {
                    openLatestOpenTicketOnLoad = false;
                    SupportTicket latestOpen = latestOpenTicket(tickets);
                    if (latestOpen != null) openTicket(latestOpen.ticketId);
                }
            }

            @Override
            public void onError(SupportError error) {
                Log.w(TAG, "Failed to load tickets: " + error.message);
                hideLoading();
                if (mode == MODE_LIST) {
                    showError();
                    toast(error.message);
                }
            }
        });
    }

    /** The first open ticket in the list, or null when none is open. */
    public static SupportTicket latestOpenTicket(List<SupportTicket> tickets) {
        // Returns the first open ticket in the order the server sent; an empty list returns null.
        for (SupportTicket ticket : tickets) {
            if (ticket.isOpen()) return ticket;
        }
        return null;
    }

    /** Fetch a ticket with the loading indicator and show its thread. */
    private void loadTicket(long ticketId) {
        SupportNetworkClient network = SupportSDK.getNetworkClient();
        // Unlike loadTickets, this returns without finishing, and leaves the current screen as it
        // is.
        if (network == null) return;
        showLoading();
        // Invalidate any in-flight older load; the guard flag makes polling
        // and list reloads wait until this one finishes.
        final int seq = ++ticketLoadSeq;
        ticketLoadInFlight = true;
        // This load's completion re-arms the poll.
        pollHandler.removeCallbacks(pollTick);
        network.getTicket(userId, ticketId, new SupportNetworkClient.TicketCallback() {
            @Override
            public void onSuccess(SupportTicket ticket) {
                if (seq != ticketLoadSeq) return; // superseded by a newer load
                ticketLoadInFlight = false;
                // An explicit load that succeeds also ends any poll backoff.
                consecutivePollFailures = 0;
                hideLoading();
                // The user may have gone back to the list or into the composer meanwhile, which
                // drops the ticket id; the thread is then not drawn over them.
                if (currentTicketId == ticketId) showThread(ticket);
                afterTicketLoad();
            }

            @Override
            public void onError(SupportError error) {
                // A superseded callback leaves ticketLoadInFlight alone, because the newer load
                // still owns that flag.
                if (seq != ticketLoadSeq) return;
                ticketLoadInFlight = false;
                Log.w(TAG, "Failed to load ticket " + ticketId + ": " + error.message);
                hideLoading();
                // A ticket opened from the list failed: the list stays, so it takes no ticket id and
                // silent list reloads go on.
                if (mode == MODE_LIST) currentTicketId = 0;
                // The last rendered thread stays underneath. The error view is what makes the next
                // silent reload re-render.
                showError();
                afterTicketLoad();
            }
        });
    }

    private void renderTickets(List<SupportTicket> tickets) {
        // The signature is stored before rendering, so the next silent reload compares against
        // exactly this list.
        renderedListSignature = listSignature(tickets);
        ticketListContainer.removeAllViews();
        errorView.setVisibility(View.GONE);
        ticketListScroll.setVisibility(View.VISIBLE);

        // An empty result shows a centered placeholder instead of leaving the container blank.
        if (tickets.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(SupportLocalizationManager.localizedString("no_tickets"));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            empty.setTextColor(ContextCompat.getColor(this, R.color.support_text_secondary));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), dp(40), dp(16), dp(16));
            ticketListContainer.addView(empty);
            return;
        }
        for (SupportTicket ticket : tickets) {
            ticketListContainer.addView(makeTicketRow(ticket));
        }
    }

    // ---- Live updates ----------------------------------------------------

    /**
     * A support push arrived for {@code ticketId} (0 or less when unknown).
     * Only acts while the screen is resumed.
     */
    private void onSupportReplyPush(long ticketId) {
        // Every push is ignored while paused; onResume's silent reload covers what was missed.
        if (!liveUpdatesActive) return;
        if (mode == MODE_THREAD) {
            // Unknown id or the open ticket; another ticket never reloads the
            // visible thread.
            if (ticketId <= 0 || ticketId == currentTicketId) {
                // preempt=true: a push that arrives during a load is replayed after that load
                // finishes, not lost.
                silentReloadThread(true);
            }
        } else if (mode == MODE_LIST) {
            // Any push may change the visible list.
            silentReloadList();
        }
    }

    /** Poll tick: silently reload the open thread. */
    private void onPollTick() {
        if (!liveUpdatesActive || mode != MODE_THREAD) return;
        // preempt=false: a tick that lands during a load is dropped, because that load re-arms the
        // poll anyway.
        silentReloadThread(false);
    }

    /**
     * Runs after every ticket load completes: replays a pending reload,
     * otherwise arms the poll.
     */
    private void afterTicketLoad() {
        if (threadReloadPending) {
            threadReloadPending = false;
            silentReloadThread(false);
            // The started reload arms the poll when it completes.
            if (ticketLoadInFlight) return;
        }
        schedulePoll();
    }

    /** List counterpart of {@link #afterTicketLoad}. */
    private void afterListLoad() {
        if (listReloadPending) {
            listReloadPending = false;
            // A pending list reload queued before a pause is discarded; onResume triggers its own
            // reload.
            if (liveUpdatesActive) silentReloadList();
        }
    }

    /** (Re)arm the poll while the thread is visible and the screen resumed. */
    private void schedulePoll() {
        pollHandler.removeCallbacks(pollTick);
        // With no positive ticket id, not on a thread, or not resumed, any queued tick is still
        // cancelled and nothing new is posted.
        if (!liveUpdatesActive || mode != MODE_THREAD || currentTicketId == 0) return;
        // Example: consecutivePollFailures = 3 gives a 60_000 ms delay; 0 to 2 give 20_000 ms.
        long interval = consecutivePollFailures >= POLL_BACKOFF_AFTER_FAILURES
                ? POLL_BACKOFF_INTERVAL_MS : POLL_INTERVAL_MS;
        pollHandler.postDelayed(pollTick, interval);
    }

    /** Silently reload whatever view is current. */
    private void reloadCurrentViewSilently() {
        if (mode == MODE_THREAD) {
            silentReloadThread(true);
        } else if (mode == MODE_LIST) {
            silentReloadList();
        }
    }

    /**
     * Reload the ticket list without the loading bar, keeping the scroll
     * position, and re-render only when something changed.
     */
    private void silentReloadList() {
        // A thread being opened (id set or ticket load in flight) blocks list reloads, so they
        // cannot redraw under it.
        if (mode != MODE_LIST || currentTicketId != 0 || ticketLoadInFlight) return;
        // Overlapping requests collapse into one follow-up reload, however many are requested.
        if (listLoadInFlight) {
            listReloadPending = true;
            return;
        }
        SupportNetworkClient network = SupportSDK.getNetworkClient();
        if (network == null) return;
        listLoadInFlight = true;
        network.listMyTickets(userId, new SupportNetworkClient.TicketListCallback() {
            @Override
            public void onSuccess(List<SupportTicket> tickets) {
                listLoadInFlight = false;
                // Re-renders when the error view is up (to recover) or the content changed, never
                // when the list is identical.
                if (!isDestroyed() && mode == MODE_LIST && currentTicketId == 0
                        && (errorView.getVisibility() == View.VISIBLE
                        || !listSignature(tickets).equals(renderedListSignature))) {
                    // The scroll offset is read before removeAllViews resets it.
                    int scrollY = ticketListScroll.getScrollY();
                    renderTickets(tickets);
                    // Posted so the scroll runs after the new rows are laid out; scrolling earlier
                    // would be clamped to the old height.
                    ticketListScroll.post(() -> ticketListScroll.scrollTo(0, scrollY));
                }
                afterListLoad();
            }

            @Override
            public void onError(SupportError error) {
                listLoadInFlight = false;
                Log.d(TAG, "Silent reload of ticket list failed: " + error.message);
                afterListLoad();
            }
        });
    }

    /**
     * Reload the open thread without the loading bar and without erasing the
     * thread on failure.
     *
     * @param preempt when a ticket load is already in flight, queue this
     *        reload instead of dropping it. Poll ticks pass {@code false}.
     */
    private void silentReloadThread(boolean preempt) {
        // Only a visible thread with a real id is reloaded.
        if (mode != MODE_THREAD || currentTicketId == 0) return;
        if (ticketLoadInFlight) {
            if (preempt) threadReloadPending = true;
            return;
        }
        SupportNetworkClient network = SupportSDK.getNetworkClient();
        if (network == null) return;
        pollHandler.removeCallbacks(pollTick); // this load's completion re-arms
        // The id is captured so that a switch to another ticket during the fetch is detected in
        // the callback.
        final long ticketId = currentTicketId;
        final int seq = ++ticketLoadSeq;
        ticketLoadInFlight = true;
        network.getTicket(userId, ticketId, new SupportNetworkClient.TicketCallback() {
            @Override
            public void onSuccess(SupportTicket ticket) {
                // A superseded load is ignored, and the flag is left to the newer load.
                if (seq != ticketLoadSeq) return;
                ticketLoadInFlight = false;
                consecutivePollFailures = 0;
                // The ticket may have changed or the activity gone while the fetch ran; the result
                // is then discarded but the poll chain still continues.
                if (!isDestroyed() && mode == MODE_THREAD && currentTicketId == ticketId) {
                    // After a failed load the error is on screen, so re-render
                    // even when the signature matches.
                    boolean recoveringFromError = errorView.getVisibility() == View.VISIBLE;
                    // A matching signature skips the rebuild, so an unchanged poll leaves the
                    // scroll position and any text selection alone.
                    if (recoveringFromError || !threadSignature(ticket).equals(renderedThreadSignature)) {
                        showThread(ticket, true);
                    } else if (liveUpdatesActive) {
                        // No re-render, so clear the unread marker here.
                        markReadIfNeeded(ticket);
                    }
                }
                afterTicketLoad();
            }

            @Override
            public void onError(SupportError error) {
                if (seq != ticketLoadSeq) return;
                ticketLoadInFlight = false;
                // Only silent reload failures count toward the backoff. Explicit loads reset the
                // count but never add to it.
                consecutivePollFailures++;
                Log.d(TAG, "Silent reload of ticket " + ticketId + " failed ("
                        + consecutivePollFailures + " in a row): " + error.message);
                afterTicketLoad();
            }
        });
    }

    // Signatures cover the fields shown on screen, so an unchanged reload
    // does not re-render.
    private static String listSignature(List<SupportTicket> tickets) {
        StringBuilder sb = new StringBuilder();
        // The count goes first. Example: two tickets give "2|12:open:…|15:closed:…", so adding or
        // removing a ticket always changes the string.
        sb.append(tickets.size());
        for (SupportTicket ticket : tickets) {
            sb.append('|')
              .append(ticket.ticketId).append(':').append(ticket.state)
              .append(':').append(ticket.updatedAt)
              .append(':').append(ticket.unreadCount)
              .append(':').append(ticket.unreadCountKnown)
              .append(':').append(ticket.title);
        }
        return sb.toString();
    }

    /**
     * Thread signature. Includes the contact flag so a change re-renders the
     * input chrome; message bodies are hashed and attachments are signed by
     * presence only.
     */
    private static String threadSignature(SupportTicket ticket) {
        StringBuilder sb = new StringBuilder();
        // The contact flag is included so that toggling contact redraws the input chrome even when
        // the messages are unchanged.
        sb.append(SupportSDK.isContactEnabled())
          .append('|').append(ticket.ticketId).append('|').append(ticket.state)
          .append('|').append(ticket.title).append('|').append(ticket.messages.size());
        for (SupportMessage message : ticket.messages) {
            sb.append('|').append(message.id).append(':').append(message.createdAt)
              .append(':').append(message.origin).append(':').append(message.authorName)
              .append(':').append(message.body != null ? message.body.hashCode() : 0)
              .append(':').append(message.attachmentURL != null
                      && !message.attachmentURL.trim().isEmpty());
        }
        return sb.toString();
    }

    /** Localized label for a ticket state. */
    private String stateLabel(String state) {
        return SupportLocalizationManager.localizedState(state);
    }

    /**
     * Render the thread of an already-fetched ticket, scrolled to the bottom.
     * Live re-renders pass {@code keepScroll} so the reading position is kept.
     */
    private void showThread(SupportTicket ticket) {
        showThread(ticket, false);
    }

    private void showThread(SupportTicket ticket, boolean keepScroll) {
        // Defaults for a fresh render: pinned to the bottom, since renderMessages scrolls to the
        // end anyway.
        boolean wasPinnedToBottom = true;
        int savedScrollY = 0;
        // The scroll is measured only when a thread is already visible; from another screen the
        // offset would be meaningless.
        if (keepScroll && mode == MODE_THREAD) {
            wasPinnedToBottom = isMessagesScrolledToBottom();
            savedScrollY = messagesScroll.getScrollY();
        }
        mode = MODE_THREAD;
        // A thread render always moves to MODE_THREAD and takes this ticket's id, whatever screen
        // was visible before.
        currentTicketId = ticket.ticketId;
        titleText.setText("#" + ticket.ticketId + " \u00B7 " + ticket.title);
        ticketListScroll.setVisibility(View.GONE);
        composerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        newRequestButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
        threadView.setVisibility(View.VISIBLE);

        // Input chrome only for an open ticket with contact enabled.
        boolean ticketOpen = ticket.isOpen();
        // A closed ticket, or disabled contact, hides the reply input, send button and attach
        // button together.
        boolean interactive = ticketOpen && SupportSDK.isContactEnabled();
        messageInput.setVisibility(interactive ? View.VISIBLE : View.GONE);
        messageSendButton.setVisibility(interactive ? View.VISIBLE : View.GONE);
        // Without input chrome, drop any staged attachment and the keyboard.
        messageAttachButton.setVisibility(interactive ? View.VISIBLE : View.GONE);
        if (!interactive) {
            // A staged follow-up cannot be sent without input chrome, so it is dropped instead of
            // staying hidden.
            setThreadAttachment(null);
            if (messageInput.hasFocus()) hideKeyboard();
        }

        // Live re-renders pass scrollToEnd=false and restore the position themselves below.
        renderMessages(ticket.messages, ticketOpen, interactive, !keepScroll);
        if (keepScroll) {
            final boolean pinToBottom = wasPinnedToBottom;
            final int scrollY = savedScrollY;
            messagesScroll.post(() -> {
                if (pinToBottom) {
                    // Re-bottom with the current child metrics.
                    View child = messagesScroll.getChildAt(0);
                    // Example: child bottom 2000 px, padding 16 px, viewport 800 px gives 1216 px.
                    // Content shorter than the viewport clamps to 0.
                    int bottom = child == null
                            ? 0
                            : Math.max(0, child.getBottom() + messagesScroll.getPaddingBottom() - messagesScroll.getHeight());
                    messagesScroll.smoothScrollTo(0, bottom);
                } else {
                    // A reader scrolled away from the bottom stays at the same pixel offset, even
                    // if new messages were appended.
                    messagesScroll.scrollTo(0, scrollY);
                }
            });
        }

        // The signature is recorded only after the render it describes.
        renderedThreadSignature = threadSignature(ticket);
        // Live re-renders only mark read while the screen is resumed.
        if (!keepScroll || liveUpdatesActive) {
            markReadIfNeeded(ticket);
        }
    }

    /** True when the message list is within 48dp of the bottom. */
    private boolean isMessagesScrolledToBottom() {
        View child = messagesScroll.getChildAt(0);
        if (child == null) return true;
        int contentBottom = child.getBottom() + messagesScroll.getPaddingBottom();
        // Example at density 2: 48dp is 96 px, so a gap of 96 px or less between content end and
        // viewport end counts as the bottom.
        return contentBottom - (messagesScroll.getHeight() + messagesScroll.getScrollY()) <= dp(48);
    }

    private void renderMessages(List<SupportMessage> messages,
                                boolean ticketOpen,
                                boolean contactEnabled,
                                boolean scrollToEnd) {
        messagesContainer.removeAllViews();
        for (SupportMessage message : messages) {
            messagesContainer.addView(makeMessageRow(message));
        }
        // Closed ticket or contact disabled: a note below the messages.
        if (!ticketOpen || !contactEnabled) {
            TextView closed = new TextView(this);
            closed.setText(SupportLocalizationManager.localizedString(
                    ticketOpen ? "messages_unavailable" : "ticket_closed"));
            closed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            closed.setTextColor(ContextCompat.getColor(this, R.color.support_text_secondary));
            closed.setGravity(Gravity.CENTER);
            closed.setPadding(dp(16), dp(16), dp(16), dp(8));
            messagesContainer.addView(closed);
        }
        if (scrollToEnd) {
            // Posted because fullScroll needs the new rows to be measured first.
            messagesScroll.post(new SupportChatRunnable(this, 1));
        }
    }

    /**
     * Clears the ticket's unread marker server-side and refreshes the unread
     * count; a failure is only logged.
     */
    private void markReadIfNeeded(SupportTicket ticket) {
        // Tickets without an unread reply never cause a network call.
        if (!ticket.hasUnreadReply()) return;
        SupportNetworkClient network = SupportSDK.getNetworkClient();
        if (network == null) return;
        network.markRead(userId, ticket.ticketId, new SupportNetworkClient.SimpleCallback() {
            @Override
            public void onSuccess() {
                SupportSDK.refreshUnreadCount(null);
            }

            @Override
            public void onError(SupportError error) {
                Log.w(TAG, "mark-read failed: " + error.message);
            }
        });
    }

    // ---- Sending ---------------------------------------------------------

    /**
     * An attachment-only send gets a paperclip (plus the PDF file name when
     * known) as its text.
     */
    private String messageOrPlaceholder(String typed, SupportImagePicker.PreparedAttachment attachment) {
        // Typed text is always sent as is. Example: empty text plus a PDF named "invoice.pdf"
        // sends a paperclip, a space and "invoice.pdf".
        if (!typed.isEmpty() || attachment == null) return typed;
        return attachment.isPdf() && attachment.fileName != null
                ? "\uD83D\uDCCE " + attachment.fileName : "\uD83D\uDCCE";
    }

    private void sendNewTicket() {
        // The shared flag ignores repeated taps until the create call answers.
        if (sending) return;
        // Whitespace-only input counts as empty, so a lone attachment is required to send.
        String text = composerInput.getText().toString().trim();
        if (text.isEmpty() && composerAttachment == null) {
            toast(SupportLocalizationManager.localizedString("empty_message"));
            return;
        }
        SupportNetworkClient network = SupportSDK.getNetworkClient();
        if (network == null) {
            Log.e(TAG, "No network client \u2014 SDK not initialized");
            toast(SupportLocalizationManager.localizedString("error_generic"));
            return;
        }
        setSending(true, composerSendButton);
        // Hidden before the call, so the keyboard does not cover the loading state.
        hideKeyboard();
        network.createTicket(userId, SupportSDK.getUserName(),
                messageOrPlaceholder(text, composerAttachment),
                SupportLocalizationManager.getCurrentLanguage(),
                SupportSDK.getAppVersion(), Build.MODEL, Build.VERSION.RELEASE,
                composerAttachment != null ? composerAttachment.base64 : null,
                composerAttachment != null ? composerAttachment.mime : null,
                new SupportNetworkClient.TicketCreateCallback() {
            @Override
            public void onSuccess(long ticketId) {
                setSending(false, composerSendButton);
                composerInput.setText("");
                setComposerAttachment(null);
                SupportSDK.notifyTicketCreated(ticketId);
                // Hidden straight away; openTicket shows the thread once the new ticket is
                // fetched.
                composerView.setVisibility(View.GONE);
                // BACK from the new thread now goes to the list instead of exiting the activity.
                launchedInComposer = false; // the ticket exists now: BACK → list
                openTicket(ticketId);
            }

            @Override
            public void onError(SupportError error) {
                Log.w(TAG, "Failed to create ticket: " + error.message);
                setSending(false, composerSendButton);
                showSendFailure(error);
            }
        });
    }

    private void sendFollowUpMessage() {
        if (sending || currentTicketId == 0) return;
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty() && threadAttachment == null) {
            toast(SupportLocalizationManager.localizedString("empty_message"));
            return;
        }
        SupportNetworkClient network = SupportSDK.getNetworkClient();
        if (network == null) {
            Log.e(TAG, "No network client \u2014 SDK not initialized");
            toast(SupportLocalizationManager.localizedString("error_generic"));
            return;
        }
        setSending(true, messageSendButton);
        // Captured so the success path notifies and reloads the ticket the message went to, even
        // if the user switched tickets.
        final long ticketId = currentTicketId;
        network.addMessage(userId, ticketId,
                messageOrPlaceholder(text, threadAttachment),
                SupportSDK.getUserName(),
                threadAttachment != null ? threadAttachment.base64 : null,
                threadAttachment != null ? threadAttachment.mime : null,
                new SupportNetworkClient.SimpleCallback() {
            @Override
            public void onSuccess() {
                setSending(false, messageSendButton);
                messageInput.setText("");
                setThreadAttachment(null);
                SupportSDK.notifyMessageSent(ticketId);
                // The full reload shows the sent message from the server and re-arms the poll.
                loadTicket(ticketId);
            }

            @Override
            public void onError(SupportError error) {
                Log.w(TAG, "Failed to send message: " + error.message);
                setSending(false, messageSendButton);
                showSendFailure(error);
            }
        });
    }

    private void setSending(boolean isSending, Button button) {
        sending = isSending;
        // The button is dimmed to half alpha while disabled, as a visual cue that a send is
        // running.
        button.setEnabled(!isSending);
        button.setAlpha(isSending ? 0.5f : 1.0f);
        if (isSending) showLoading(); else hideLoading();
    }

    // ---- UI helpers ------------------------------------------------------

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showError() {
        errorView.setText(SupportLocalizationManager.localizedString("error_generic"));
        errorView.setVisibility(View.VISIBLE);
    }

    /** Toast a failed send, appending the server's reason when one is present. */
    private void showSendFailure(SupportError error) {
        String base = SupportLocalizationManager.localizedString("send_failed");
        // A null error, a null message or a blank message all give the bare localized text.
        String reason = error != null && error.message != null && !error.message.trim().isEmpty()
                ? error.message.trim() : "";
        // Example: "send_failed" plus reason "Ticket closed" shows the two on separate lines.
        toast(reason.isEmpty() ? base : base + "\n" + reason);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // ---- Message attachments ---------------------------------------------

    /** Let the user pick from the photo library or browse files. */
    private void showAttachSourceChooser(int requestCode) {
        String[] sources = {
                SupportLocalizationManager.localizedString("attach_photo_library"),
                SupportLocalizationManager.localizedString("attach_browse_files"),
        };
        new AlertDialog.Builder(this)
                .setItems(sources, (dialog, which) -> {
                    // Index 0 is the photo library; any other index browses documents.
                    if (which == 0) {
                        launchPicker(requestCode,
                                SupportImagePicker.buildPickIntent(),
                                SupportImagePicker.buildFallbackPickIntent());
                    } else {
                        launchPicker(requestCode,
                                SupportImagePicker.buildDocumentPickIntent(),
                                SupportImagePicker.buildFallbackDocumentPickIntent());
                    }
                })
                .show();
    }

    /**
     * Start the primary picker, falling back to the second intent; when
     * neither can be started the user gets a toast instead of a crash.
     */
    private void launchPicker(int requestCode, Intent primary, Intent fallback) {
        try {
            // A missing handler makes startActivityForResult throw, which is what triggers the
            // fallback.
            startActivityForResult(primary, requestCode);
        } catch (Exception e) {
            Log.w(TAG, "Primary picker unavailable: " + e.getMessage());
            try {
                startActivityForResult(fallback, requestCode);
            } catch (Exception again) {
                Log.w(TAG, "No picker available: " + again.getMessage());
                toast(SupportLocalizationManager.localizedString("file_failed"));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, cancellations and results without a URI are all
        // ignored.
        if ((requestCode != REQUEST_PICK_COMPOSER && requestCode != REQUEST_PICK_THREAD)
                || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return; // cancelled / invalid result — keep the current state
        }
        // Captured now, because prepare answers later through a callback.
        final boolean forComposer = requestCode == REQUEST_PICK_COMPOSER;
        showLoading();
        SupportImagePicker.prepare(this, data.getData(), new SupportImagePicker.PrepareCallback() {
            @Override
            public void onReady(SupportImagePicker.PreparedAttachment prepared) {
                hideLoading();
                if (forComposer) setComposerAttachment(prepared);
                else setThreadAttachment(prepared);
            }

            @Override
            public void onFailure(boolean sourceTooBig, boolean isDocument) {
                hideLoading();
                // The toast distinguishes document from image and too large from generic failure,
                // giving four different keys.
                toast(SupportLocalizationManager.localizedString(
                        isDocument
                                ? (sourceTooBig ? "file_too_large" : "file_failed")
                                : (sourceTooBig ? "image_too_large" : "image_failed")));
            }
        });
    }

    private void setComposerAttachment(SupportImagePicker.PreparedAttachment prepared) {
        composerAttachment = prepared;
        if (prepared != null) {
            showAttachmentPreview(composerAttachmentPreview, prepared);
            composerAttachmentPreview.setVisibility(View.VISIBLE);
            composerAttachmentRemove.setVisibility(View.VISIBLE);
        } else {
            // The drawable is cleared, so the view no longer holds the removed attachment's
            // bitmap.
            composerAttachmentPreview.setImageDrawable(null);
            composerAttachmentPreview.setVisibility(View.GONE);
            composerAttachmentRemove.setVisibility(View.GONE);
        }
    }

    private void setThreadAttachment(SupportImagePicker.PreparedAttachment prepared) {
        threadAttachment = prepared;
        if (prepared != null) {
            showAttachmentPreview(threadAttachmentPreview, prepared);
            threadAttachmentRow.setVisibility(View.VISIBLE);
        } else {
            threadAttachmentPreview.setImageDrawable(null);
            threadAttachmentRow.setVisibility(View.GONE);
        }
    }

    /**
     * Paints a staged attachment's preview into {@code view}: photos are
     * cropped to fill, PDF thumbnails are drawn whole inside padding, and
     * without a thumbnail the attach glyph is shown.
     */
    private void showAttachmentPreview(ImageView view, SupportImagePicker.PreparedAttachment prepared) {
        if (prepared.thumbnail != null) {
            view.setImageBitmap(prepared.thumbnail);
            // Scale type and padding are set on every call, because the same preview view is
            // reused across attachments.
            if (prepared.isPdf()) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int pad = dp(4);
                view.setPadding(pad, pad, pad, pad);
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setPadding(0, 0, 0, 0);
            }
            return;
        }
        // Without a thumbnail the attach glyph is shown small and centered, with wider padding.
        view.setImageResource(R.drawable.support_ic_attach);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(10);
        view.setPadding(pad, pad, pad, pad);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, so nothing is hidden.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    // ---- Rendering -------------------------------------------------------

    /** List row: title, unread marker, state and relative time; opens the thread. */
    private View makeTicketRow(final SupportTicket ticket) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.support_card_background);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(8);
        row.setLayoutParams(rowParams);

        // Bold title + unread-reply marker.
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(this);
        title.setText("#" + ticket.ticketId + "  " + ticket.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setTextColor(ContextCompat.getColor(this, R.color.support_text_primary));
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(title);

        // Unread count badge, capped at "9+"; a plain dot when no count is known.
        if (ticket.hasUnreadReply()) {
            // hasUnreadReply with a count of 0 shows a plain dot instead of a number.
            if (ticket.unreadCount > 0) {
                TextView badge = new TextView(this);
                // Example: 12 unread shows "9+", and 7 shows "7".
                badge.setText(ticket.unreadCount > 9 ? "9+" : String.valueOf(ticket.unreadCount));
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                badge.setTypeface(badge.getTypeface(), android.graphics.Typeface.BOLD);
                badge.setTextColor(Color.WHITE);
                badge.setGravity(Gravity.CENTER);
                badge.setBackgroundResource(R.drawable.support_unread_dot);
                badge.setMinWidth(dp(18));
                badge.setMinHeight(dp(18));
                badge.setPadding(dp(4), 0, dp(4), 0);
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeParams.leftMargin = dp(8);
                badge.setLayoutParams(badgeParams);
                titleRow.addView(badge);
            } else {
                View dot = new View(this);
                dot.setBackgroundResource(R.drawable.support_unread_dot);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                        dp(10), dp(10));
                dotParams.leftMargin = dp(8);
                dot.setLayoutParams(dotParams);
                titleRow.addView(dot);
            }
        }
        row.addView(titleRow);

        TextView meta = new TextView(this);
        meta.setText(stateLabel(ticket.state) + " \u00B7 " + relativeTime(ticket.updatedAt));
        meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Unread tickets get their state line in the accent color as well as the badge.
        meta.setTextColor(ContextCompat.getColor(this, ticket.hasUnreadReply()
                ? R.color.support_accent : R.color.support_text_secondary));
        meta.setPadding(0, dp(4), 0, 0);
        row.addView(meta);

        // The tap only starts the fetch; the list stays visible until the ticket loads.
        row.setOnClickListener(new SupportItemClickListener(this, ticket, 0));
        return row;
    }

    /** One chat bubble: user messages right, others left with an author label. */
    private View makeMessageRow(SupportMessage message) {
        boolean outgoing = message.isFromUser();

        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(outgoing ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapperParams.bottomMargin = dp(10);
        // The 48dp margin on the opposite side keeps bubbles from spanning the full width.
        if (outgoing) wrapperParams.leftMargin = dp(48); else wrapperParams.rightMargin = dp(48);
        wrapper.setLayoutParams(wrapperParams);

        if (!outgoing) {
            TextView author = new TextView(this);
            String name = message.authorName;
            // A null or blank author name falls back to the localized support team label.
            author.setText(name == null || name.trim().isEmpty()
                    ? SupportLocalizationManager.localizedString("support_team") : message.authorName);
            author.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            author.setTextColor(ContextCompat.getColor(this, R.color.support_text_secondary));
            author.setPadding(dp(6), 0, dp(6), dp(2));
            wrapper.addView(author);
        }

        TextView bubble = new TextView(this);
        bubble.setText(message.body);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        bubble.setTextColor(ContextCompat.getColor(this, outgoing
                ? R.color.support_bubble_user_text : R.color.support_bubble_agent_text));
        bubble.setBackgroundResource(outgoing
                ? R.drawable.support_bubble_user : R.drawable.support_bubble_agent);
        bubble.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Selectable, so users can copy text out of a message.
        bubble.setTextIsSelectable(true);
        wrapper.addView(bubble);

        // Attachment below the text: PDFs as a chip, everything else as an image.
        if (message.attachmentURL != null && !message.attachmentURL.trim().isEmpty()) {
            // The chip or image decision comes from hasDocumentAttachment, not from the URL text.
            if (message.hasDocumentAttachment()) {
                wrapper.addView(makeAttachmentChip(message.attachmentURL.trim()));
            } else {
                wrapper.addView(makeAttachmentImage(message.attachmentURL.trim()));
            }
        }

        // Relative timestamp under the bubble.
        TextView time = new TextView(this);
        time.setText(relativeTime(message.createdAt));
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        time.setTextColor(ContextCompat.getColor(this, R.color.support_text_hint));
        time.setPadding(dp(6), dp(2), dp(6), 0);
        wrapper.addView(time);
        return wrapper;
    }

    /** PDF attachment: a tappable chip that opens the URL in another app. */
    private View makeAttachmentChip(final String url) {
        LinearLayout chip = new LinearLayout(this);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setBackgroundResource(R.drawable.support_card_background);
        chip.setPadding(dp(12), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chipParams.topMargin = dp(6);
        chip.setLayoutParams(chipParams);

        ImageView glyph = new ImageView(this);
        glyph.setImageResource(R.drawable.support_ic_attach);
        LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        glyphParams.rightMargin = dp(8);
        glyph.setLayoutParams(glyphParams);
        chip.addView(glyph);

        TextView label = new TextView(this);
        label.setText(SupportLocalizationManager.localizedString("attachment") + " (PDF)");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        label.setTextColor(ContextCompat.getColor(this, R.color.support_text_primary));
        chip.addView(label);

        chip.setContentDescription(SupportLocalizationManager.localizedString("attachment"));
        chip.setOnClickListener(new SupportChatTextClickListener(this, url, 0));
        return chip;
    }

    /** Image attachment, loaded with Glide at up to 70% of the screen width. */
    private View makeAttachmentImage(final String url) {
        ImageView attachment = new ImageView(this);
        // Example: a 1080 px wide screen gives a 756 px wide image slot.
        int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.7f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        attachment.setLayoutParams(params);
        attachment.setAdjustViewBounds(true);
        attachment.setScaleType(ImageView.ScaleType.FIT_CENTER);
        attachment.setBackgroundResource(R.drawable.support_card_background);
        attachment.setContentDescription(SupportLocalizationManager.localizedString("attachment"));
        // Clips the image to the card background's outline.
        attachment.setClipToOutline(true);
        // Glide is bound to the application context, so the load is not tied to this activity's
        // lifecycle.
        Glide.with(getApplicationContext())
                .load(url)
                .into(attachment);
        attachment.setOnClickListener(new SupportChatTextClickListener(this, url, 1));
        return attachment;
    }

    /** Open the attachment URL in another app (ACTION_VIEW). */
    private void openAttachmentUrl(String url) {
        try {
            // A URL that no installed app can open is caught below and reported with a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.w(TAG, "Could not open attachment: " + e.getMessage());
            toast(SupportLocalizationManager.localizedString("error_generic"));
        }
    }

    private String relativeTime(long timestamp) {
        // A zero or negative timestamp shows as an empty label.
        if (timestamp <= 0) return "";
        // Minute resolution, abbreviated, so times under a minute are not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(
                timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel. Example: 18dp at density 2.625 is 47.25, plus
        // 0.5 gives 47.75, which truncates to 47 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- Entry points of SupportChatClickListener, SupportChatTextClickListener,
    // SupportItemClickListener and SupportChatRunnable --------------------

    public static void invokeOpenAttachmentFromChip(SupportChatActivity activity, String url, View view) {
        activity.openAttachmentUrl(url);
    }

    public static void invokeOpenAttachmentFromImage(SupportChatActivity activity, String url, View view) {
        activity.openAttachmentUrl(url);
    }

    public static void invokeOpenTicketRow(SupportChatActivity activity, SupportTicket ticket, View view) {
        activity.openTicket(ticket.ticketId);
    }

    public static void invokePollTick(SupportChatActivity activity) {
        activity.onPollTick();
    }

    public static void invokeScrollMessagesToBottom(SupportChatActivity activity) {
        activity.messagesScroll.fullScroll(View.FOCUS_DOWN);
    }

    public static void invokeThreadAttachClick(SupportChatActivity activity, View view) {
        activity.showAttachSourceChooser(REQUEST_PICK_THREAD);
    }

    public static void invokeComposerAttachClick(SupportChatActivity activity, View view) {
        activity.showAttachSourceChooser(REQUEST_PICK_COMPOSER);
    }

    public static void invokeClearComposerAttachment(SupportChatActivity activity, View view) {
        activity.setComposerAttachment(null);
    }

    public static void invokeClearThreadAttachment(SupportChatActivity activity, View view) {
        activity.setThreadAttachment(null);
    }

    public static void invokeBackClick(SupportChatActivity activity, View view) {
        activity.onBackPressed();
    }

    public static void invokeRefreshCurrentView(SupportChatActivity activity, View view) {
        activity.refreshCurrentView();
    }

    public static void invokeNewRequestClick(SupportChatActivity activity, View view) {
        activity.onNewRequestClick();
    }

    public static void invokeSendNewTicket(SupportChatActivity activity, View view) {
        activity.sendNewTicket();
    }

    public static void invokeSendFollowUpMessage(SupportChatActivity activity, View view) {
        activity.sendFollowUpMessage();
    }
}
