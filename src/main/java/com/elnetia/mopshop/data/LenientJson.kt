package com.elnetia.mopshop.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

/**
 * Reads the loosely typed values the server sends: booleans as true/false, 1/0, "1"/"0" or
 * "true"/"false", and numbers as numbers or strings. A null or unreadable value gives the
 * default (false / 0) for a non-null field and null for a nullable one.
 */
object LenientJson {
    @FromJson fun boolean(reader: JsonReader): Boolean = booleanOrNull(reader) ?: false

    @FromJson fun booleanOrNull(reader: JsonReader): Boolean? = when (reader.peek()) {
        JsonReader.Token.NULL -> reader.nextNull()
        JsonReader.Token.BOOLEAN -> reader.nextBoolean()
        else -> reader.nextString().trim().lowercase().let { it == "true" || (it.toDoubleOrNull() ?: 0.0) != 0.0 }
    }

    @FromJson fun double(reader: JsonReader): Double = doubleOrNull(reader) ?: 0.0

    @FromJson fun doubleOrNull(reader: JsonReader): Double? = when (reader.peek()) {
        JsonReader.Token.NULL -> reader.nextNull()
        JsonReader.Token.BOOLEAN -> if (reader.nextBoolean()) 1.0 else 0.0
        else -> reader.nextString().trim().toDoubleOrNull()
    }

    @FromJson fun int(reader: JsonReader): Int = intOrNull(reader) ?: 0

    @FromJson fun intOrNull(reader: JsonReader): Int? = doubleOrNull(reader)?.toInt()

    @FromJson fun long(reader: JsonReader): Long = longOrNull(reader) ?: 0L

    @FromJson fun longOrNull(reader: JsonReader): Long? = when (reader.peek()) {
        JsonReader.Token.NULL -> reader.nextNull()
        JsonReader.Token.BOOLEAN -> if (reader.nextBoolean()) 1L else 0L
        else -> reader.nextString().trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
    }
}
