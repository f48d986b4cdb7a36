/*
 * Drives the FAQ screen end to end under Robolectric. Each test starts a local support server and
 * an SDK identified as user "7". It opens the FAQ activity through SupportSDK.showFAQs from a
 * plain host activity, then pumps the main looper until the screen's background requests have
 * landed. Assertions read both the rendered views and the requests the server recorded, so each
 * test checks what the user sees and what was asked for. The tests cover the section list and
 * article pane, debounced search, language, the chat button with its unread badge, a direct jump
 * to an unread ticket, and contact gating.
 */
package com.bellaren.sdk.support;

import static com.bellaren.sdk.support.SupportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.ui.SupportChatActivity;
import com.bellaren.sdk.support.ui.SupportFAQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The FAQ screen as SupportSDK.showFAQs opens it, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportFaqScreenTest {

    /**
     * Created fresh for each test; its server keeps the recorded requests that the assertions
     * inspect.
     */
    private SupportTestEnv env;

    /**
     * Runs before each test, so the SDK's static state is cleared and user "7" is identified
     * before any screen opens.
     */
    @Before
    public void setUp() throws Exception {
        env = SupportTestEnv.start("7");
    }

    /**
     * Stops the server and clears the SDK state again, so the next test starts uninitialized
     * whatever order the tests run in.
     */
    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    /** Opens the FAQ the way the game does: SupportSDK.showFAQs from the game's activity. */
    private SupportFAQActivity openFaq() {
        // Returns only the activity; tests that need pause and resume use openFaqController
        // instead.
        return openFaqController().get();
    }

    /**
     * Checks that showFAQs asked for SupportFAQActivity, then launches that same intent through
     * setup (create, start, resume), so any extras the SDK put on it reach the screen.
     */
    private ActivityController<SupportFAQActivity> openFaqController() {
        // The host must be a live activity because showFAQs starts from it, and Robolectric
        // records the start on the host's shadow instead of launching anything.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SupportSDK.showFAQs(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        // If showFAQs started nothing, started is null and this line throws instead of failing an
        // assertion.
        assertEquals(SupportFAQActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SupportFAQActivity.class, started).setup();
    }

    /**
     * The container that the screen fills with one TextView row per section header and per
     * question.
     */
    private static LinearLayout list(Activity a) {
        return a.findViewById(R.id.ll_support_faq_container);
    }

    /**
     * Casts child i to TextView, so every row in the list is expected to be one.
     */
    private static String text(LinearLayout list, int i) {
        return ((TextView) list.getChildAt(i)).getText().toString();
    }

    @Test
    public void showsSectionsAndOpensAnArticleUntilBack() {
        SupportFAQActivity faq = openFaq();
        // Rows mix headers and questions: with the server's fixture, rows 0 and 3 are headers, and
        // row 4 is the question clicked below.
        await(() -> list(faq).getChildCount() == 5);
        assertEquals("ACCOUNT", text(list(faq), 0));
        assertEquals("How do I restore my progress?", text(list(faq), 1));
        assertEquals("PURCHASES", text(list(faq), 3));

        // Clicking the question loads its article from the server, and the pane is filled
        // asynchronously, hence the wait.
        list(faq).getChildAt(4).performClick();
        View article = faq.findViewById(R.id.ll_support_faq_article);
        await(() -> article.getVisibility() == View.VISIBLE);
        assertEquals("A purchase did not arrive",
                ((TextView) faq.findViewById(R.id.tv_support_faq_article_title)).getText().toString());
        WebView web = faq.findViewById(R.id.wv_support_faq_article);
        // The body goes into the WebView through loadDataWithBaseURL, so the shadow's last such
        // call holds the article HTML.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("contact us with your receipt"));
        // The article request carries the id of the clicked question, 201 in the fixture.
        assertEquals(201, env.server.requests("faq-article").get(0).get("articleId").getAsLong());

        // The first back press only closes the article and shows the list again, and the activity
        // keeps running. The second press finishes it.
        faq.onBackPressed();
        assertEquals(View.GONE, article.getVisibility());
        assertEquals(View.VISIBLE, faq.findViewById(R.id.sv_support_faq_list).getVisibility());
        assertFalse(faq.isFinishing());
        faq.onBackPressed();
        assertTrue(faq.isFinishing());
    }

    @Test
    public void searchRunsAfterTheDebounceForTwoCharactersAndShorterRestoresTheList() {
        SupportFAQActivity faq = openFaq();
        await(() -> list(faq).getChildCount() == 5);
        EditText search = faq.findViewById(R.id.et_support_faq_search);

        search.setText("pu");
        // The debounce is 400 ms: after 399 ms no search has gone out, and the extra 1 ms sends
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertTrue(env.server.requests("faq-search").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The search result replaces all sections with the single matching question.
        await(() -> list(faq).getChildCount() == 1);
        assertEquals("A purchase did not arrive", text(list(faq), 0));
        assertEquals("pu", env.server.requests("faq-search").get(0).get("term").getAsString());

        // One character (after trimming) restores the cached sections without a request.
        search.setText(" p ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The list is back to the 5 section rows straight away. Exactly one search and one
        // sections request were ever made, so the shorter term neither searched nor reloaded.
        assertEquals(5, list(faq).getChildCount());
        assertEquals(1, env.server.requests("faq-search").size());
        assertEquals(1, env.server.requests("faq-sections").size());
    }

    @Test
    public void theListFollowsTheUserLanguage() {
        // Set before opening, so the very first sections request already carries "de".
        SupportSDK.setLanguage("de");
        SupportFAQActivity faq = openFaq();
        // The German fixture has two rows, and the screen title is localized as well.
        await(() -> list(faq).getChildCount() == 2);
        assertEquals("KONTO", text(list(faq), 0));
        assertEquals("Hilfe", ((TextView) faq.findViewById(R.id.tv_support_faq_title)).getText().toString());
        assertEquals("de", env.server.requests("faq-sections").get(0).get("language").getAsString());
    }

    @Test
    public void chatButtonOpensTheComposerWhenTheUserHasNoTicketsAndShowsTheUnreadBadge() {
        // Keeps the controller so the test can pause and resume the screen later.
        ActivityController<SupportFAQActivity> controller = openFaqController();
        SupportFAQActivity faq = controller.get();
        // User 7 has no tickets yet, so the button opens the chat in composer mode. The launch
        // follows a request, hence the wait.
        faq.findViewById(R.id.btn_support_faq_chat).performClick();
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled. getNextStartedActivity
        // consumes the intent, so it must be stored in the same call that tests it.
        await(() -> (started[0] = shadowOf(faq).getNextStartedActivity()) != null);
        assertEquals(SupportChatActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra(SupportChatActivity.EXTRA_START_IN_COMPOSER, false));

        // Once a ticket with an agent reply exists, the same button opens the chat with the
        // composer flag explicitly false.
        long ticket = env.createTicket("7", "Hello");
        env.server.addAgentReply(ticket, "Bo", "Hi");
        TextView badge = faq.findViewById(R.id.tv_support_faq_chat_badge);
        // The badge is still hidden at this point; it only changes after the resume below.
        assertEquals(View.GONE, badge.getVisibility());
        faq.findViewById(R.id.btn_support_faq_chat).performClick();
        await(() -> (started[0] = shadowOf(faq).getNextStartedActivity()) != null);
        assertFalse(started[0].getBooleanExtra(SupportChatActivity.EXTRA_START_IN_COMPOSER, true));

        // Back from the chat: the resumed screen asks for the count and shows it on the badge.
        controller.pause().resume();
        // One unread agent reply shows as the text "1".
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aFreshStartWithUnreadRepliesOpensTheLatestUnreadTicket() {
        // Sets up an unread reply and lets requestUnreadCount see it, so the SDK holds a count of
        // 1 before the FAQ opens.
        long ticket = env.createTicket("7", "Lost coins");
        env.server.addAgentReply(ticket, "Bo", "Refunded");
        int[] count = {-1};
        SupportSDK.requestUnreadCount(c -> count[0] = c);
        await(() -> count[0] == 1);

        // On this fresh start, the FAQ screen itself is expected to open the chat on that ticket,
        // passing its id.
        SupportFAQActivity faq = openFaq();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(faq).getNextStartedActivity()) != null);
        assertEquals(SupportChatActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(ticket, started[0].getLongExtra(SupportChatActivity.EXTRA_TICKET_ID, 0));
    }

    @Test
    public void withContactDisabledTheChatButtonIsHidden() {
        // Turned off on the SDK's shared client before the screen opens.
        SupportSDK.getNetworkClient().setContactEnabled(false);
        SupportFAQActivity faq = openFaq();
        // The whole button wrapper is hidden, and even a direct click on the button starts no
        // activity.
        assertEquals(View.GONE, faq.findViewById(R.id.fl_support_faq_chat_wrap).getVisibility());
        faq.findViewById(R.id.btn_support_faq_chat).performClick();
        assertNull(shadowOf(faq).getNextStartedActivity());
    }
}
