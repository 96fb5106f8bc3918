// Stand-in for the SendBird SDK class shadow.com.google.gson.JsonParser (its bundled Gson),
// written from the app's calls: it hands on to com.google.gson.
package com.sendbird.android.shadow.com.google.gson;

import com.google.gson.JsonElement;

public class JsonParser {
    public JsonElement parse(String json) {
        return com.google.gson.JsonParser.parseString(json);
    }
}
