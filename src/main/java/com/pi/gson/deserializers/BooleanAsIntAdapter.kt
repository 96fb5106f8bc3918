package com.pi.gson.deserializers

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Booleans that the server sends and expects as 0 and 1. Reading also takes true/false and the
 * strings "0", "1", "true", "false"; any non-zero number is true.
 */
class BooleanAsIntAdapter : TypeAdapter<Boolean?>() {

    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(if (value) 1L else 0L)
        }
    }

    override fun read(reader: JsonReader): Boolean? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NUMBER -> reader.nextDouble() != 0.0
        JsonToken.STRING -> when (val text = reader.nextString().trim()) {
            "1" -> true
            "0" -> false
            else -> text.lowercase().toBooleanStrictOrNull() ?: throw JsonParseException("Not a boolean: $text")
        }
        else -> throw JsonParseException("Expected a boolean but was ${reader.peek()}")
    }
}
