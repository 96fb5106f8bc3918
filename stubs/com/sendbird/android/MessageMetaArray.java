// Stand-in for the SendBird SDK class MessageMetaArray, written from the app's calls.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/** One key of a message's meta arrays with its values. */
public class MessageMetaArray {
    private final String key;
    private final List<String> value;

    public MessageMetaArray(String key, List<String> value) {
        this.key = key;
        this.value = value == null ? new ArrayList<>() : new ArrayList<>(value);
    }

    public String getKey() {
        return key;
    }

    public List<String> getValue() {
        return value;
    }
}
