/*
 * Exercises SupportChatActivity under Robolectric against the local server that SupportTestEnv
 * starts, using the same "7" that tickets are created and listed under. Each test opens the chat
 * screen from a plain host activity in composer, list or single-ticket mode, drives its views by
 * resource id, and uses await to poll until background loads reach the UI. Assertions check both
 * the views and the requests the server recorded: ticket creation with an image, unread counts and
 * mark-read, replies by push and by poll, closed tickets, a failed open, and loads that finish
 * after the user has moved to another pane.
 */
package com.bellaren.sdk.support;

import static com.bellaren.sdk.support.SupportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.ui.SupportChatActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The chat screen as SupportSDK and the FAQ screen open it, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportChatScreenTest {

    private SupportTestEnv env;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // Starts the server and SDK setup for every test; tearDown stops it.
        env = SupportTestEnv.start("7");
        // A plain activity stands in for the game that SupportSDK calls start the chat screen
        // from.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    /**
     * The extra asks the chat screen to open straight on the new-ticket composer.
     */
    private SupportChatActivity openComposer() {
        Intent intent = new Intent(game, SupportChatActivity.class)
                .putExtra(SupportChatActivity.EXTRA_START_IN_COMPOSER, true);
        return Robolectric.buildActivity(SupportChatActivity.class, intent).setup().get();
    }

    /** Opens one ticket the way a tapped push does: SupportSDK.showTicket. */
    private SupportChatActivity openTicket(long ticketId) {
        // Robolectric records the started intent rather than launching it, so the test builds the
        // chat activity from that intent itself.
        SupportSDK.showTicket(game, ticketId);
        Intent started = shadowOf(game).getNextStartedActivity();
        SupportChatActivity chat = Robolectric.buildActivity(SupportChatActivity.class, started).setup().get();
        // Waits for the thread pane, which appears only once the ticket has loaded.
        await(() -> chat.findViewById(R.id.ll_support_thread).getVisibility() == View.VISIBLE);
        return chat;
    }

    private static LinearLayout messages(Activity chat) {
        return chat.findViewById(R.id.ll_support_message_container);
    }

    /**
     * Reads a text view inside a message row; in agent replies child 0 is the author and child 1
     * the text, while a user message puts its text at child 0.
     */
    private static String bubbleText(Activity chat, int row, int child) {
        return ((TextView) ((LinearLayout) messages(chat).getChildAt(row)).getChildAt(child)).getText().toString();
    }

    /**
     * Writes a real PNG to a temp file so the picked Uri points to a readable image.
     */
    private static File png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.deleteOnExit();
        return file;
    }

    @Test
    public void ticketWithImageGetsAReplyThatCountsUnreadUntilTheTicketIsOpened() throws Exception {
        SupportChatActivity composer = openComposer();
        ((EditText) composer.findViewById(R.id.et_support_composer_input)).setText("Game crashes\nafter the update");
        // Attach opens a chooser; item 0 starts a picker for result, answered here with the PNG's
        // file Uri.
        composer.findViewById(R.id.btn_support_composer_attach).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
        shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(400, 300))));
        // The attachment preview shows only after the picked image has been read.
        await(() -> composer.findViewById(R.id.iv_support_composer_attachment).getVisibility() == View.VISIBLE);

        composer.findViewById(R.id.btn_support_composer_send).performClick();
        await(() -> composer.findViewById(R.id.ll_support_thread).getVisibility() == View.VISIBLE);
        JsonObject create = env.server.requests("create-ticket").get(0);
        assertEquals("Game crashes\nafter the update", create.get("message").getAsString());
        // The picked PNG is expected to be uploaded with an image/jpeg type.
        assertEquals("image/jpeg", create.get("attachmentMime").getAsString());
        assertEquals("android", create.get("platform").getAsString());
        assertTrue(create.getAsJsonObject("meta").has("donkeyDeviceId"));
        long ticket = env.server.ticketIds("7").get(0);
        // The title is "#id · " plus the first line of the message only.
        assertEquals("#" + ticket + " \u00B7 Game crashes",
                ((TextView) composer.findViewById(R.id.tv_support_chat_title)).getText().toString());

        env.server.addAgentReply(ticket, "Anna", "Please reinstall.");
        // A one-element array lets the callback lambda write the count.
        int[] unread = {-1};
        SupportSDK.requestUnreadCount(c -> unread[0] = c);
        // One agent reply on the ticket gives an unread count of 1.
        await(() -> unread[0] == 1);

        SupportChatActivity chat = openTicket(ticket);
        // Opening the ticket must both send mark-read and bring the SDK's last unread count to 0.
        await(() -> !env.server.requests("mark-read").isEmpty() && SupportSDK.getLastUnreadCount() == 0);
        // Two rows: the user's opening message with its image, then the agent reply.
        assertEquals(2, messages(chat).getChildCount());
        assertEquals("Anna", bubbleText(chat, 1, 0));
        assertEquals("Please reinstall.", bubbleText(chat, 1, 1));

        // The user's image came back from the server by URL, loaded off the main thread.
        ImageView image = (ImageView) ((LinearLayout) messages(chat).getChildAt(0)).getChildAt(1);
        // The image loads asynchronously, so the test waits for a drawable before tapping it.
        await(() -> image.getDrawable() != null);
        image.performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping the image opens a view intent for its URL on the local server.
        assertTrue(view.getData().toString().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void listShowsTicketsAndAFreshStartOpensTheLatestOpenOne() {
        // One resolved and one open ticket; a start with no extras opens the latest open one.
        long closed = env.createTicket("7", "Old question");
        env.server.setTicketState(closed, "resolved");
        long open = env.createTicket("7", "New question");

        Intent intent = new Intent(game, SupportChatActivity.class);
        SupportChatActivity chat = Robolectric.buildActivity(SupportChatActivity.class, intent).setup().get();
        await(() -> chat.findViewById(R.id.ll_support_thread).getVisibility() == View.VISIBLE);
        assertEquals("#" + open + " \u00B7 New question",
                ((TextView) chat.findViewById(R.id.tv_support_chat_title)).getText().toString());

        // Back from the thread returns to the ticket list, which reloads.
        chat.onBackPressed();
        LinearLayout list = chat.findViewById(R.id.ll_support_ticket_container);
        await(() -> list.getChildCount() == 2);
        LinearLayout first = (LinearLayout) list.getChildAt(0);
        // The open ticket is row 0; list rows use two spaces where the title uses a middle dot.
        assertEquals("#" + open + "  New question",
                ((TextView) ((LinearLayout) first.getChildAt(0)).getChildAt(0)).getText().toString());
        String closedMeta = ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(1)).getText().toString();
        // The resolved ticket is row 1, and its meta line starts with the localized state name.
        assertTrue(closedMeta, closedMeta.startsWith(SupportLocalizationManager.localizedState("resolved")));
    }

    @Test
    public void followUpsPushesAndPollsAllShowInTheOpenThread() {
        long ticket = env.createTicket("7", "Help");
        SupportChatActivity chat = openTicket(ticket);

        ((EditText) chat.findViewById(R.id.et_support_message_input)).setText("More details");
        chat.findViewById(R.id.btn_support_message_send).performClick();
        // The follow-up shows as a second row, its text at child 0 as in other user messages.
        await(() -> messages(chat).getChildCount() == 2);
        assertEquals("More details", bubbleText(chat, 1, 0));

        Map<String, String> push = new HashMap<>();
        // addAgentReply returns the push message value, which is handed to the SDK the way a push
        // would be.
        push.put("message", env.server.addAgentReply(ticket, "Bo", "On it"));
        SupportSDK.handlePushPayload(push);
        await(() -> messages(chat).getChildCount() == 3);
        assertEquals("On it", bubbleText(chat, 2, 1));

        // No push this time: the 20 s poll picks the reply up.
        env.server.addAgentReply(ticket, "Bo", "Done");
        int polls = env.server.requests("get-ticket").size();
        // Advancing the main looper 20 seconds must trigger exactly one get-ticket poll, checked
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> messages(chat).getChildCount() == 4);
        assertEquals(polls + 1, env.server.requests("get-ticket").size());
    }

    @Test
    public void aClosedTicketRejectsFollowUpsWithTheServerReasonAndThenHidesTheInput() {
        long ticket = env.createTicket("7", "Help");
        SupportChatActivity chat = openTicket(ticket);
        // Closed on the server after opening, so the input is still visible when the follow-up is
        // sent.
        env.server.setTicketState(ticket, "resolved");

        ((EditText) chat.findViewById(R.id.et_support_message_input)).setText("Anyone?");
        chat.findViewById(R.id.btn_support_message_send).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the localized send_failed text and the server's reason with a newline.
        assertEquals(SupportLocalizationManager.localizedString("send_failed") + "\nTicket is closed",
                ShadowToast.getTextOfLatestToast());

        // A refresh picks up the closed state, hides the input and adds the ticket_closed row.
        chat.findViewById(R.id.btn_support_chat_refresh).performClick();
        await(() -> chat.findViewById(R.id.et_support_message_input).getVisibility() == View.GONE);
        assertEquals(SupportLocalizationManager.localizedString("ticket_closed"), ((TextView) messages(chat).getChildAt(1)).getText().toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        SupportChatActivity composer = openComposer();
        ((EditText) composer.findViewById(R.id.et_support_composer_input)).setText("   ");
        // Whitespace-only text is rejected with a toast; idling first lets any posted work run
        // before checking that no ticket was created.
        composer.findViewById(R.id.btn_support_composer_send).performClick();
        assertEquals(SupportLocalizationManager.localizedString("empty_message"), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(env.server.requests("create-ticket").isEmpty());
        assertEquals(View.VISIBLE, composer.findViewById(R.id.ll_support_composer).getVisibility());
    }

    @Test
    public void withContactDisabledTheListHasNoNewRequestButton() {
        // With contact disabled the composer extra is not honored: the list shows, without a
        // new-request button.
        SupportSDK.getNetworkClient().setContactEnabled(false);
        SupportChatActivity chat = openComposer();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sv_support_ticket_list).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.btn_support_new_request).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_support_composer).getVisibility());
    }

    /**
     * Reads the private load flag by reflection so tests can wait until an in-flight load has
     * ended.
     */
    private static boolean ticketLoadInFlight(SupportChatActivity chat) {
        try {
            Field flag = SupportChatActivity.class.getDeclaredField("ticketLoadInFlight");
            flag.setAccessible(true);
            return flag.getBoolean(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the chat screen with no extras and waits until the list shows the expected row count.
     */
    private ActivityController<SupportChatActivity> openList(int rows) {
        ActivityController<SupportChatActivity> controller =
                Robolectric.buildActivity(SupportChatActivity.class, new Intent(game, SupportChatActivity.class)).setup();
        LinearLayout list = controller.get().findViewById(R.id.ll_support_ticket_container);
        await(() -> list.getChildCount() == rows);
        return controller;
    }

    @Test
    public void aTicketThatLoadsAfterTheUserLeftForTheListOrTheComposerIsNotShown() {
        long ticket = env.createTicket("7", "Help");
        env.server.setTicketState(ticket, "resolved");
        SupportChatActivity chat = openList(1).get();
        LinearLayout list = chat.findViewById(R.id.ll_support_ticket_container);

        // The ticket tap and the new-request tap happen before the load returns; when it ends, the
        // composer must stay shown.
        list.getChildAt(0).performClick();
        chat.findViewById(R.id.btn_support_new_request).performClick();
        await(() -> !ticketLoadInFlight(chat));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_support_composer).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_support_thread).getVisibility());

        chat.onBackPressed();
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        await(() -> chat.findViewById(R.id.ll_support_thread).getVisibility() == View.VISIBLE);
        // Refresh and then back: the refresh result must not reopen the thread over the list.
        chat.findViewById(R.id.btn_support_chat_refresh).performClick();
        chat.onBackPressed();
        await(() -> !ticketLoadInFlight(chat) && list.getChildCount() == 1);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sv_support_ticket_list).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_support_thread).getVisibility());
    }

    @Test
    public void aTicketThatFailsToOpenFromTheListLeavesTheListReloading() {
        long ticket = env.createTicket("7", "Help");
        env.server.setTicketState(ticket, "resolved");
        ActivityController<SupportChatActivity> controller = openList(1);
        SupportChatActivity chat = controller.get();

        // Makes the server answer with status 500, so opening the ticket shows the error view.
        env.server.failNext(500, 2);
        ((LinearLayout) chat.findViewById(R.id.ll_support_ticket_container)).getChildAt(0).performClick();
        await(() -> chat.findViewById(R.id.tv_support_chat_error).getVisibility() == View.VISIBLE);

        env.createTicket("7", "Another question");
        // Pausing and resuming reloads the list, which now holds the new ticket as a second row.
        controller.pause().resume();
        await(() -> ((LinearLayout) chat.findViewById(R.id.ll_support_ticket_container)).getChildCount() == 2);
    }
}
