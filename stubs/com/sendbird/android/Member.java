// Stand-in for the SendBird SDK class Member, written from the app's calls.
package com.sendbird.android;

/** A member of a group channel. */
public class Member extends User {
    Member(User user) {
        super(user.userId, user.nickname, user.profileUrl);
    }
}
