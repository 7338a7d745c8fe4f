/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: holds what the sender gave it.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, String messageId, String messageType, Map<String, String> data,
                         Notification notification) {
        this.from = from;
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * Returns the map the constructor got, so a null map stays null in this stub, unlike Firebase,
     * whose getData never returns null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
