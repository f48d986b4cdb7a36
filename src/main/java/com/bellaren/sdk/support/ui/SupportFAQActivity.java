package com.bellaren.sdk.support.ui;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.SupportLocalizationManager;
import com.bellaren.sdk.support.model.FaqArticle;
import com.bellaren.sdk.support.model.FaqSection;
import com.bellaren.sdk.support.model.SupportTicket;
import com.bellaren.sdk.support.networking.SupportNetworkClient;

import java.util.List;
import java.util.Locale;

public class SupportFAQActivity extends Activity {

    private static final String TAG = "SupportFAQActivity";
    private static final long SEARCH_DEBOUNCE_MS = 400;

    private TextView backButton;
    private TextView titleText;
    private TextView contactToolbarButton;
    private EditText searchInput;
    private ScrollView listScroll;
    private LinearLayout listContainer;
    private LinearLayout articleView;
    private TextView articleTitleText;
    private WebView articleWebView;
    private ProgressBar loadingIndicator;
    private TextView errorView;
    private TextView chatButton;
    private TextView chatBadge;
    private View chatWrap;

    private boolean showingArticle = false;

    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingSearch;
    private List<FaqSection> cachedSections;
    private boolean userNavigated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing here happens before any view is bound, which is why onDestroy null-checks
        // articleWebView.
        if (!SupportSDK.isInitialized()) {
            Log.e(TAG, "Support SDK not initialized");
            finish();
            return;
        }

        setContentView(R.layout.activity_support_faq);
        SupportInsets.applyRootInsets(findViewById(R.id.support_faq_root));
        SupportInsets.applySystemBarAppearance(this);

        findViews();
        localizeChrome();
        setupListeners();

        loadSections();
        // The unread ticket is auto-opened only on a fresh start. A recreated activity with saved
        // state does not relaunch the chat.
        if (savedInstanceState == null) {
            maybeOpenUnreadTicket();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Contact availability may have changed while away. The cached unread count is shown at
        // once and refreshed by the request below.
        applyContactVisibility();
        applyChatBadge(SupportSDK.getLastUnreadCount());
        // Refresh the badge with the latest unread count.
        SupportSDK.requestUnreadCount(SupportFAQActivity.this::applyChatBadge);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // This fires for any touch or key event and cancels the pending auto-open of an unread
        // ticket.
        userNavigated = true;
    }

    private void applyContactVisibility() {
        if (chatWrap != null) {
            chatWrap.setVisibility(SupportSDK.isContactEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    private void maybeOpenUnreadTicket() {
        // No lookup is made when the last known unread count is zero.
        if (SupportSDK.getLastUnreadCount() == 0) return;
        SupportSDK.findLatestUnreadTicket(ticketId -> {
            // The lookup is asynchronous, so the result is dropped if there is no unread ticket
            // (id zero or less), the user has touched or typed anything since launch, or the
            // activity is going away. This keeps a late answer from pulling the user into chat.
            if (ticketId <= 0 || userNavigated || isFinishing() || isDestroyed()) {
                return;
            }
            Log.i("SupportFAQ", "Opening unread ticket " + ticketId);
            Intent intent = new Intent(SupportFAQActivity.this, SupportChatActivity.class);
            intent.putExtra("ticket_id", ticketId);
            startActivity(intent);
        });
    }

    @Override
    public void onBackPressed() {
        // Back first returns from an article to the list and only then leaves the screen.
        if (showingArticle) {
            closeArticle();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The queued search is removed so it cannot run against this activity after it is
        // destroyed.
        if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
        if (articleWebView != null) articleWebView.destroy();
        super.onDestroy();
    }

    private void findViews() {
        backButton = findViewById(R.id.btn_support_faq_back);
        titleText = findViewById(R.id.tv_support_faq_title);
        contactToolbarButton = findViewById(R.id.btn_support_faq_contact);
        searchInput = findViewById(R.id.et_support_faq_search);
        listScroll = findViewById(R.id.sv_support_faq_list);
        listContainer = findViewById(R.id.ll_support_faq_container);
        articleView = findViewById(R.id.ll_support_faq_article);
        articleTitleText = findViewById(R.id.tv_support_faq_article_title);
        articleWebView = findViewById(R.id.wv_support_faq_article);
        loadingIndicator = findViewById(R.id.pb_support_faq_loading);
        errorView = findViewById(R.id.tv_support_faq_error);
        chatButton = findViewById(R.id.btn_support_faq_chat);
        chatBadge = findViewById(R.id.tv_support_faq_chat_badge);
        chatWrap = findViewById(R.id.fl_support_faq_chat_wrap);
        // Applied once at creation so the chat area is correct before the first resume.
        applyContactVisibility();
        setupArticleWebView();
    }

    private void localizeChrome() {
        backButton.setText("\u2190");
        titleText.setText(SupportLocalizationManager.localizedString("faq_title"));

        // The toolbar contact button is always hidden; chat is reached through chatButton.
        contactToolbarButton.setVisibility(View.GONE);

        searchInput.setHint(SupportLocalizationManager.localizedString("search_hint"));
        chatButton.setText(SupportLocalizationManager.localizedString("chat_with_us"));
    }

    private void setupListeners() {
        backButton.setOnClickListener(new SupportFAQClickListener(this, 0));

        chatButton.setOnClickListener(new SupportFAQClickListener(this, 1));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming here must match the trimmed comparison in the search callback, or every
                // response would be treated as stale.
                scheduleSearch(s.toString().trim());
            }
        });
    }

    private void loadSections() {
        SupportNetworkClient client = SupportSDK.getNetworkClient();
        // Without a network client nothing can be shown, so the screen closes.
        if (client == null) {
            finish();
            return;
        }
        showLoading();
        client.faqSections(SupportLocalizationManager.getCurrentLanguage(),
                new SupportNetworkClient.FaqSectionsCallback() {
                    @Override
                    public void onSuccess(List<FaqSection> sections) {
                        // This is kept so clearing the search can redraw the list without another
                        // request.
                        cachedSections = sections;
                        hideLoading();
                        // A search typed meanwhile keeps its results.
                        if (searchInput.getText().toString().trim().length() < 2) renderSections(sections);
                    }

                    @Override
                    public void onError(SupportError error) {
                        Log.w(TAG, "Failed to load FAQ sections: " + error.message);
                        hideLoading();
                        showError();
                    }
                });
    }

    private void renderSections(List<FaqSection> sections) {
        listContainer.removeAllViews();
        showList();
        for (FaqSection section : sections) {
            listContainer.addView(makeSectionHeader(section.title));
            for (FaqArticle article : section.articles) {
                listContainer.addView(makeArticleRow(article));
            }
        }
    }

    private void renderSearchResults(List<FaqArticle> articles) {
        listContainer.removeAllViews();
        showList();
        if (articles.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(SupportLocalizationManager.localizedString("no_results"));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            empty.setTextColor(ContextCompat.getColor(this, R.color.support_text_secondary));
            empty.setPadding(dp(4), dp(20), dp(4), dp(20));
            listContainer.addView(empty);
            return;
        }
        for (FaqArticle article : articles) {
            listContainer.addView(makeArticleRow(article));
        }
    }

    private TextView makeSectionHeader(String title) {
        TextView header = new TextView(this);
        // Locale.ROOT keeps the uppercasing independent of the device language.
        header.setText(title.toUpperCase(Locale.ROOT));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setTextColor(ContextCompat.getColor(this, R.color.support_text_secondary));
        header.setPadding(dp(4), dp(18), dp(4), dp(8));
        return header;
    }

    private TextView makeArticleRow(FaqArticle article) {
        TextView row = new TextView(this);
        row.setText(article.title);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        row.setTextColor(ContextCompat.getColor(this, R.color.support_text_primary));
        row.setBackgroundResource(R.drawable.support_card_background);
        row.setPadding(dp(14), dp(14), dp(14), dp(14));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        row.setLayoutParams(params);

        row.setOnClickListener(new SupportItemClickListener(this, article, 1));
        return row;
    }

    private void scheduleSearch(String query) {
        // This is the debounce: each keystroke cancels the previous pending search, so only the
        // last query runs, once typing has paused for 400 ms.
        if (pendingSearch != null) {
            searchHandler.removeCallbacks(pendingSearch);
        }
        pendingSearch = new PrepareResultRunnable(1, this, query);
        searchHandler.postDelayed(pendingSearch, SEARCH_DEBOUNCE_MS);
    }

    private void performSearch(String query) {
        // A search that fires after an article was opened is skipped so it does not rebuild the
        // list hidden behind the article.
        if (showingArticle) return;
        // One-character or blank queries (the text is already trimmed) restore the full list. The
        // cached sections are used when present; otherwise the list is fetched again, for example
        // after the first load failed.
        if (query.length() < 2) {
            if (cachedSections != null) {
                renderSections(cachedSections);
            } else {
                loadSections();
            }
            return;
        }

        SupportNetworkClient client = SupportSDK.getNetworkClient();
        if (client == null) return;

        client.faqSearch(query, SupportLocalizationManager.getCurrentLanguage(),
                new SupportNetworkClient.FaqSearchCallback() {
                    @Override
                    public void onSuccess(List<FaqArticle> articles) {
                        // Ignore stale responses superseded by a newer keystroke, and any that
                        // arrive once an article is open.
                        if (showingArticle || !searchInput.getText().toString().trim().equals(query)) return;
                        renderSearchResults(articles);
                    }

                    @Override
                    public void onError(SupportError error) {
                        Log.w(TAG, "FAQ search failed: " + error.message);
                    }
                });
    }

    private void openArticle(long articleId) {
        SupportNetworkClient client = SupportSDK.getNetworkClient();
        if (client == null) return;

        hideKeyboard();
        showLoading();
        client.faqArticle(articleId, SupportLocalizationManager.getCurrentLanguage(),
                new SupportNetworkClient.FaqArticleCallback() {
                    @Override
                    public void onSuccess(FaqArticle article) {
                        // showingArticle is set only on success, so after a failed load Back still
                        // leaves the list.
                        hideLoading();
                        showArticle(article);
                    }

                    @Override
                    public void onError(SupportError error) {
                        Log.w(TAG, "Failed to load FAQ article: " + error.message);
                        hideLoading();
                        showError();
                    }
                });
    }

    private void showArticle(FaqArticle article) {
        showingArticle = true;
        listScroll.setVisibility(View.GONE);
        searchInput.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        chatBadge.setVisibility(View.GONE);
        articleView.setVisibility(View.VISIBLE);

        articleTitleText.setText(article.title);
        // The page body is transparent too, so the activity background shows through.
        articleWebView.setBackgroundColor(Color.TRANSPARENT);
        articleWebView.loadDataWithBaseURL(
                "https://help-center.example/",
                buildArticleHtml(article.body != null ? article.body : ""),
                "text/html",
                "utf-8",
                null);
    }

    private void closeArticle() {
        // The flag must be cleared before applyChatBadge below, because that method keeps the
        // badge hidden while showingArticle is true.
        showingArticle = false;
        articleView.setVisibility(View.GONE);
        // Loading a blank page stops whatever the previous article was playing or rendering.
        articleWebView.loadUrl("about:blank");
        searchInput.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.VISIBLE);
        applyChatBadge(SupportSDK.getLastUnreadCount());
        showList();
    }

    /**
     * Wraps the article body in a styled HTML document using the support theme colors.
     */
    private String buildArticleHtml(String body) {
        String textPrimary = hexColor(R.color.support_text_primary);
        String textSecondary = hexColor(R.color.support_text_secondary);
        String link = hexColor(R.color.support_article_link);
        // The dark-scheme block overrides the theme text and link colors with fixed values.
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>"
                + "body{font-family:sans-serif;font-size:16px;line-height:1.55;"
                + "margin:0;padding:8px 16px 24px 16px;background:transparent;color:" + textPrimary + ";}"
                + "p{margin:0 0 12px 0;}"
                + "h1,h2,h3{line-height:1.3;}"
                + "ul,ol{padding-left:22px;}"
                + "li{margin-bottom:6px;}"
                + "img{max-width:100%;height:auto;border-radius:8px;margin:8px 0;}"
                + "video{max-width:100%;border-radius:8px;margin:8px 0;}"
                + "a{color:" + link + ";}"
                + "blockquote{margin:0 0 12px 0;padding:8px 12px;border-left:3px solid " + textSecondary + ";}"
                + "@media (prefers-color-scheme: dark){body{color:#E0E0E0;}a{color:#5A9BFF;}}"
                + "</style></head><body>" + body + "</body></html>";
    }

    private String hexColor(int colorRes) {
        // The mask keeps only the low 24 bits, so the result is always six hex digits, e.g.
        // 0xFF336699 gives "#336699".
        return String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, colorRes)));
    }

    private void setupArticleWebView() {
        WebSettings settings = articleWebView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        // Embedded videos do not start until the user taps them.
        settings.setMediaPlaybackRequiresUserGesture(true);
    }

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showList() {
        errorView.setVisibility(View.GONE);
        listScroll.setVisibility(View.VISIBLE);
    }

    /**
     * The article view is hidden too, so an error replaces whatever was on screen.
     */
    private void showError() {
        listScroll.setVisibility(View.GONE);
        articleView.setVisibility(View.GONE);
        errorView.setText(SupportLocalizationManager.localizedString("error_generic"));
        errorView.setVisibility(View.VISIBLE);
    }

    private void openConversation() {
        // Contact may have been switched off since the last resume. The button is hidden instead
        // of opening chat.
        if (!SupportSDK.isContactEnabled()) {
            applyContactVisibility();
            return;
        }
        String userId = SupportSDK.getEffectiveUserId();
        SupportNetworkClient client = SupportSDK.getNetworkClient();
        // Without a user id or client the probe cannot run, so the chat opens straight in the
        // composer.
        if (userId == null || client == null) {
            startConversation(true);
            return;
        }
        // The button stays disabled while the ticket probe is in flight, so repeated taps cannot
        // start several chat screens.
        chatButton.setEnabled(false);
        showLoading();
        client.listMyTickets(userId, new SupportNetworkClient.TicketListCallback() {
            @Override
            public void onSuccess(List<SupportTicket> tickets) {
                hideLoading();
                chatButton.setEnabled(true);
                // The composer is used only when the user has no tickets yet.
                startConversation(tickets.isEmpty());
            }

            @Override
            public void onError(SupportError error) {
                Log.w(TAG, "Ticket probe failed, opening composer: " + error.message);
                hideLoading();
                chatButton.setEnabled(true);
                // A failed probe falls back to the composer rather than blocking the user.
                startConversation(true);
            }
        });
    }

    private void startConversation(boolean startInComposer) {
        Intent intent = new Intent(this, SupportChatActivity.class);
        intent.putExtra("start_in_composer", startInComposer);
        startActivity(intent);
    }

    /** Shows the unread count on the chat button, capped at "9+". */
    private void applyChatBadge(int unreadCount) {
        if (chatBadge == null) return;
        // While an article is open the badge stays hidden, even when an unread count arrives from
        // the async request in onResume.
        if (unreadCount > 0 && !showingArticle) {
            // For example, 3 shows "3" and 12 shows "9+".
            chatBadge.setText(unreadCount > 9 ? "9+" : String.valueOf(unreadCount));
            chatBadge.setVisibility(View.VISIBLE);
        } else {
            chatBadge.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // If nothing has focus there is no window token and no keyboard to hide.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest, e.g. 14 dp at density 2.625 is 36.75 + 0.5, which
        // truncates to 37 px.
        return (int) (value * density + 0.5f);
    }

    // ---- Entry points of PrepareResultRunnable, SupportItemClickListener and
    // SupportFAQClickListener ----------------------------------------------

    public static void runSearch(SupportFAQActivity activity, String query) {
        activity.performSearch(query);
    }

    public static void onArticleRowClick(SupportFAQActivity activity, FaqArticle article, View view) {
        activity.openArticle(article.articleId);
    }

    public static void onBackClick(SupportFAQActivity activity, View view) {
        activity.onBackPressed();
    }

    public static void onChatClick(SupportFAQActivity activity, View view) {
        activity.openConversation();
    }
}
