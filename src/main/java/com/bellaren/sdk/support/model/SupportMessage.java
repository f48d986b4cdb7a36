/*
 * Holds one support conversation message and works out from its fields whether the user sent it
 * and whether its attachment is a PDF document.
 */
package com.bellaren.sdk.support.model;

import android.net.Uri;

import java.util.Locale;

public class SupportMessage {

    public static final String ORIGIN_USER = "user";
    public static final String ORIGIN_AGENT = "agent";

    public long id;
    public long createdAt;
    public String authorName;
    public String body;
    public String origin;
    public String attachmentURL;
    public String attachmentMime;

    /**
     * A blank or missing URL always means no document; otherwise a non-blank MIME type decides
     * alone, so "image/png" with a URL ending in ".pdf" returns false.
     */
    public boolean hasDocumentAttachment() {
        if (attachmentURL == null || attachmentURL.trim().isEmpty()) {
            return false;
        }

        if (attachmentMime != null && !attachmentMime.trim().isEmpty()) {
            return "application/pdf".equals(attachmentMime.trim());
        }

        // Without a MIME type, fall back to the file extension of the URL path
        try {
            // getPath excludes the query and fragment, so a URL ending in "Report.PDF?v=2" still
            // matches after the locale-independent lowercasing.
            String path = Uri.parse(attachmentURL.trim()).getPath();
            return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Exact, case-sensitive match, so a null origin, "agent" or "User" all give false.
     */
    public boolean isFromUser() {
        return ORIGIN_USER.equals(origin);
    }

    @Override
    public String toString() {
        return "SupportMessage{" +
                "id=" + id +
                ", origin='" + origin + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
