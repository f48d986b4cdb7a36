/*
 * Holds a support ticket with its messages, plus checks derived from its state string and its
 * unread counter.
 */
package com.bellaren.sdk.support.model;

import java.util.ArrayList;
import java.util.List;

public class SupportTicket {

    public static final String STATE_NEW = "new";
    public static final String STATE_RESOLVED = "resolved";
    public static final String STATE_REJECTED = "rejected";
    public static final String STATE_WAITING_FOR_AGENT = "waiting-for-agent";
    public static final String STATE_AGENT_REPLIED = "agent-replied";

    public long ticketId;
    public String title;
    public String state;
    public long createdAt;
    public long updatedAt;
    public int unreadCount;
    /**
     * Tells whether unreadCount was actually supplied; when false the count is ignored.
     */
    public boolean unreadCountKnown;
    public List<SupportMessage> messages = new ArrayList<>();

    /**
     * A known count wins over the state: a count of 0 gives false even when the state is
     * "agent-replied". Without a known count, only that state gives true.
     */
    public boolean hasUnreadReply() {
        if (unreadCountKnown) {
            return unreadCount > 0;
        }

        return STATE_AGENT_REPLIED.equals(state);
    }

    /**
     * Any state other than resolved or rejected counts as open, including null or an unrecognised
     * value.
     */
    public boolean isOpen() {
        return !STATE_RESOLVED.equals(state) && !STATE_REJECTED.equals(state);
    }

    @Override
    public String toString() {
        return "SupportTicket{" +
                "ticketId=" + ticketId +
                ", title='" + title + '\'' +
                ", state='" + state + '\'' +
                '}';
    }
}
