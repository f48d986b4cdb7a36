/*
 * Checks the rules that the support client and the composer enforce, all against the local server
 * for user "7". Client calls answer through callbacks, and the Answer collector turns each answer
 * into one value that the test waits for on the main looper. The attachment tests go through the
 * real composer. pick drives the attach dialog and fakes the picker's result. send taps send and
 * returns the JSON body the server recorded for the ticket creation, so the assertions see exactly
 * what went over the wire.
 */
package com.bellaren.sdk.support;

import static com.bellaren.sdk.support.SupportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.bellaren.sdk.R;
import com.bellaren.sdk.support.SupportError.Code;
import com.bellaren.sdk.support.networking.SupportNetworkClient;
import com.bellaren.sdk.support.ui.SupportChatActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;

/** Rules the support jobs rest on: error mapping, retry, attachment limits, contact gating. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportRulesTest {

    /**
     * Created fresh for each test, with user "7" already identified.
     */
    private SupportTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = SupportTestEnv.start("7");
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    /** Collects one answer of a client call: "ok" or the error. */
    private static final class Answer implements SupportNetworkClient.SimpleCallback,
            SupportNetworkClient.UnreadCountCallback, SupportNetworkClient.TicketCallback,
            SupportNetworkClient.TicketCreateCallback {
        /**
         * Null until a callback fires, which is what await polls for. Each callback stores its own
         * kind of value: "ok", an Integer count, a ticket, a Long id or the SupportError.
         */
        Object value;
        @Override public void onSuccess() { value = "ok"; }
        @Override public void onSuccess(int unread) { value = unread; }
        @Override public void onSuccess(com.bellaren.sdk.support.model.SupportTicket t) { value = t; }
        @Override public void onSuccess(long ticketId) { value = ticketId; }
        @Override public void onError(SupportError error) { value = error; }

        /**
         * Pumps the main looper until some callback has fired, and fails after the environment's
         * 15 s limit.
         */
        Object await() {
            SupportTestEnv.await(() -> value != null);
            return value;
        }

        /**
         * If the call succeeded instead, the cast throws ClassCastException, which fails the test
         * just as a wrong code would.
         */
        Code code() {
            return ((SupportError) await()).code;
        }
    }

    @Test
    public void serverReasonsMapToErrorCodes() {
        SupportNetworkClient client = env.client();
        Answer missing = new Answer();
        // The server holds no ticket 999.
        client.getTicket("7", 999, missing);
        assertEquals(Code.TICKET_NOT_FOUND, missing.code());

        Answer noToken = new Answer();
        // A second client built with null as its second argument; the server's rejection is
        // expected to map to INVALID_AUTH_TOKEN.
        new SupportNetworkClient(env.app, null).unreadCount("7", noToken);
        assertEquals(Code.INVALID_AUTH_TOKEN, noToken.code());

        Answer empty = new Answer();
        // The message is empty, which is expected to map to INVALID_PARAMETERS.
        client.createTicket("7", null, "", "en", null, null, null, empty);
        assertEquals(Code.INVALID_PARAMETERS, empty.code());

        long ticket = env.createTicket("7", "Help");
        // Once the ticket is marked rejected, adding a message fails with REQUEST_FAILED, and the
        // server's reason comes through as the error message.
        env.server.setTicketState(ticket, "rejected");
        Answer closed = new Answer();
        client.addMessage("7", ticket, "Hello?", null, closed);
        assertEquals(Code.REQUEST_FAILED, closed.code());
        assertEquals("Ticket is closed", ((SupportError) closed.value).message);

        // A single forced answer with status 200 is expected to reach the client as
        // JSON_PARSING_FAILED.
        env.server.failNext(200, 1);
        Answer notJson = new Answer();
        client.unreadCount("7", notJson);
        assertEquals(Code.JSON_PARSING_FAILED, notJson.code());
    }

    @Test
    public void aServerErrorIsRetriedOnceThenReportedAsNetworkError() {
        // One 503 is absorbed by the single retry, and the new user's count, 0, arrives.
        env.server.failNext(503, 1);
        Answer retried = new Answer();
        env.client().unreadCount("7", retried);
        assertEquals(0, retried.await());

        // Two 500s use up both the first attempt and the retry, so the call reports NETWORK_ERROR.
        env.server.failNext(500, 2);
        Answer failed = new Answer();
        env.client().unreadCount("7", failed);
        assertEquals(Code.NETWORK_ERROR, failed.code());
    }

    @Test
    public void withContactDisabledTicketsAndMessagesAreRefusedWithoutARequest() {
        // The switch lives on the SDK's shared client, and refusals come back through the normal
        // error callbacks.
        env.client().setContactEnabled(false);
        Answer create = new Answer();
        env.client().createTicket("7", null, "Hi", "en", null, null, null, create);
        assertEquals(Code.CONTACT_DISABLED, create.code());
        Answer add = new Answer();
        env.client().addMessage("7", 1, "Hi", null, add);
        assertEquals(Code.CONTACT_DISABLED, add.code());
        // The server recorded no request at all, so both refusals were decided on the client.
        assertTrue(env.server.requests().isEmpty());
    }

    // ---- attachments, picked through the composer ----------------------------------------------

    private SupportChatActivity composer;

    /**
     * Opens a fresh composer for every pick, taps attach and chooses item 1 of the dialog. It then
     * answers the picker that item started with a file URI. The composer field is replaced each
     * time, so a second pick works on a new screen.
     */
    private void pick(File file) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(game, SupportChatActivity.class)
                .putExtra(SupportChatActivity.EXTRA_START_IN_COMPOSER, true);
        composer = Robolectric.buildActivity(SupportChatActivity.class, intent).setup().get();
        composer.findViewById(R.id.btn_support_composer_attach).performClick();
        // Index 1 must be the entry that launches a picker for result; the next line relies on
        // that.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(composer).getNextStartedActivityForResult();
        // Returns the file as the picker's result without running any real picker.
        shadowOf(composer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private JsonObject send() {
        // Waits until the thumbnail shows, so the send below carries the attachment.
        await(() -> composer.findViewById(R.id.iv_support_composer_attachment).getVisibility() == View.VISIBLE);
        composer.findViewById(R.id.btn_support_composer_send).performClick();
        await(() -> !env.server.requests("create-ticket").isEmpty());
        // Takes the first create-ticket body. Each test starts with an empty server, so it is the
        // one this send produced.
        return env.server.requests("create-ticket").get(0);
    }

    private static File file(byte[] bytes) throws Exception {
        // A temporary file, deleted when the JVM exits.
        File file = File.createTempFile("pick", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        file.deleteOnExit();
        return file;
    }

    @Test
    public void aLargeImageIsSentAsJpegWithItsLongEdgeCappedAt1600() throws Exception {
        // A 4000x3000 image has a 4:3 aspect, so capping the long edge at 1600 gives 1600x1200.
        Bitmap big = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Stored as PNG, so the assertions show that the composer re-encodes it as JPEG.
        big.compress(Bitmap.CompressFormat.PNG, 100, png);
        pick(file(png.toByteArray()));
        JsonObject create = send();

        assertEquals("image/jpeg", create.get("attachmentMime").getAsString());
        // An attachment-only message is sent as a paperclip.
        assertEquals("\uD83D\uDCCE", create.get("message").getAsString());
        byte[] jpeg = Base64.getDecoder().decode(create.get("attachmentBase64").getAsString());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image size, without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(1600, bounds.outWidth);
        assertEquals(1200, bounds.outHeight);
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8); // JPEG start of image
    }

    @Test
    public void aPdfIsSentAsItsRawBytesUpTo4500000Bytes() throws Exception {
        // Exactly at the limit: 4,500,000 bytes of spaces behind a "%PDF-1.4" header, so the
        // composer sees it as a PDF.
        byte[] pdf = new byte[4_500_000];
        Arrays.fill(pdf, (byte) ' ');
        System.arraycopy("%PDF-1.4".getBytes("US-ASCII"), 0, pdf, 0, 8);
        pick(file(pdf));
        ((EditText) composer.findViewById(R.id.et_support_composer_input)).setText("My receipt");
        JsonObject create = send();
        assertEquals("application/pdf", create.get("attachmentMime").getAsString());
        // After base64 decoding, the bytes match the file exactly.
        assertTrue(Arrays.equals(pdf, Base64.getDecoder().decode(create.get("attachmentBase64").getAsString())));

        // One byte over the limit: a new composer shows the localized file_too_large toast and
        // keeps no attachment.
        pick(file(Arrays.copyOf(pdf, 4_500_001)));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(SupportLocalizationManager.localizedString("file_too_large"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, composer.findViewById(R.id.iv_support_composer_attachment).getVisibility());
    }
}
