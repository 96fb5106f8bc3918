// Stand-in for the SendBird SDK class FileMessage, written from the app's calls.
package com.sendbird.android;

/** A message that points at a file by URL. */
public class FileMessage extends BaseMessage {
    final String url;
    final String name;
    final String type;
    final int size;

    FileMessage(String url, String name, String type, int size) {
        this.url = url;
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getSize() {
        return size;
    }
}
