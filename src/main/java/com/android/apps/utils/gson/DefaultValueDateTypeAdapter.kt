/*
 * Gson adapter for Date that writes in a US medium date-time format. It reads by trying several
 * formats in turn, then ISO 8601, and returns createFirstDate() instead of throwing when none of
 * them parse. The US format is always first in the list, and write uses it. FACTORY creates an
 * adapter only for the raw Date type, so other types fall through to Gson's other factories.
 */
package com.android.apps.utils.gson

import android.util.Log
import com.android.apps.extensions.createFirstDate
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.internal.JavaVersion
import com.google.gson.internal.PreJava9DateFormatProvider
import com.google.gson.internal.bind.util.ISO8601Utils
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.DateFormat
import java.text.ParseException
import java.text.ParsePosition
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class DefaultValueDateTypeAdapter : TypeAdapter<Date?>() {
    private val dateFormats: MutableList<DateFormat> = ArrayList()

    init {
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US)
        this.dateFormats.add(dateFormat)
        // The default-locale format is added only when the default locale differs from US, which
        // avoids a duplicate entry.
        if (Locale.getDefault() != Locale.US) {
            this.dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM))
        }
        // On Java 9 and later, the older US date-time pattern is also tried, so strings in that
        // form still parse.
        if (JavaVersion.isJava9OrLater()) {
            this.dateFormats.add(PreJava9DateFormatProvider.getUSDateTimeFormat(DateFormat.MEDIUM, DateFormat.MEDIUM))
        }
    }

    override fun read(`in`: JsonReader): Date? {
        return if (`in`.peek() == JsonToken.NULL) {
            `in`.nextNull()
            null
        } else {
            this.deserializeToDate(`in`.nextString())
        }
    }

    /**
     * DateFormat instances are not thread-safe, so write and deserializeToDate both lock on the
     * adapter instance.
     */
    @Synchronized
    override fun write(out: JsonWriter, value: Date?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(dateFormats[0].format(value))
        }
    }

    // Unparseable dates fall back to a default date instead of failing
    @Synchronized
    private fun deserializeToDate(json: String): Date {
        // Formats are tried in list order, and the first successful parse wins. parse may stop
        // before the end of the string, so a string with trailing text can still be accepted.
        for (format in dateFormats) {
            try {
                return format.parse(json)
            } catch (_: ParseException) {
            }
        }
        return try {
            ISO8601Utils.parse(json, ParsePosition(0))
        } catch (e: ParseException) {
            Log.e("DateParser", "Failed to parse date, return default value", JsonSyntaxException(json, e))
            createFirstDate()
        }
    }

    companion object {
        val FACTORY: TypeAdapterFactory = object : TypeAdapterFactory {
            override fun <T> create(gson: Gson, typeToken: TypeToken<T>): TypeAdapter<T>? {
                return if (typeToken.rawType == Date::class.java) DefaultValueDateTypeAdapter() as TypeAdapter<T> else null
            }
        }
    }
}
