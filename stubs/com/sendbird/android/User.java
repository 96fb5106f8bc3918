// Stand-in for the SendBird SDK class User, written from the app's calls.
package com.sendbird.android;

import java.io.Serializable;

/** A snapshot of a user of the chat service; users are equal when their ids are. */
public class User implements Serializable {
    final String userId;
    String nickname;
    String profileUrl;

    User(String userId, String nickname, String profileUrl) {
        this.userId = userId;
        this.nickname = nickname == null ? "" : nickname;
        this.profileUrl = profileUrl == null ? "" : profileUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public byte[] serialize() {
        return ChatService.toBytes(this);
    }

    public static User buildFromSerializedData(byte[] data) {
        return (User) ChatService.fromBytes(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && userId.equals(((User) o).userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }
}
