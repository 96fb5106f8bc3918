/*
 * Both directions use one formatter, so a value survives a round trip only as far as its pattern
 * goes: with a date-only pattern the time is dropped, and parsing yields the start of that day.
 */
package com.pi.gson.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter

/**
 * Writes and reads joda DateTime values as strings in the formatter's format.
 */
class DateTimeSerializerDeserializer(private val formatter: DateTimeFormatter) :
    JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    override fun serialize(src: DateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(formatter.print(src))

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DateTime =
        try {
            // Text that does not match the pattern throws IllegalArgumentException; wrapping it
            // gives Gson its usual parse error.
            formatter.parseDateTime(json.asString)
        } catch (e: IllegalArgumentException) {
            throw JsonParseException(e)
        }
}
