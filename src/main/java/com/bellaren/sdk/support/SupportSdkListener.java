/*
 * Callbacks for created tickets, sent messages and the unread count.
 */
package com.bellaren.sdk.support;

public interface SupportSdkListener {
    void onTicketCreated(long ticketId);
    void onMessageSent(long ticketId);
    void onUnreadCount(int count);
}
