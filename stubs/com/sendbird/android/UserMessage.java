// Stand-in for the SendBird SDK class UserMessage, written from the app's calls.
package com.sendbird.android;

/** A text message. */
public class UserMessage extends BaseMessage {
    final String message;

    UserMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public String getMessage() {
        return message;
    }
}
