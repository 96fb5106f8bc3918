// Stand-in for the SendBird SDK class Sender, written from the app's calls.
package com.sendbird.android;

/** The user who sent a message, as they were when it was sent. */
public class Sender extends User {
    Sender(User user) {
        super(user.userId, user.nickname, user.profileUrl);
    }
}
