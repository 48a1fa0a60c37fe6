package com.elnetia.mopshop.printer

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * A minimal IPP codec — just what's needed to ask a printer for its capabilities and to hand it
 * a job.
 *
 * IPP is tagged attributes carried inside an ordinary HTTP POST, with the print data simply appended
 * after the end of the attributes.
 *
 * Binary I/O is always big-endian, and each value is its type tag, name length, name, value length,
 * value — which is the entire grammar that matters here.
 */
object Ipp {

    // Operations we send.
    const val OP_PRINT_JOB = 0x0002

    const val OP_GET_JOBS = 0x000A
    const val OP_GET_PRINTER_ATTRIBUTES = 0x000B

    // Group delimiters.
    private const val TAG_OPERATION_GROUP = 0x01
    private const val TAG_JOB_GROUP = 0x02
    private const val TAG_END_OF_ATTRIBUTES = 0x03
    private const val TAG_PRINTER_GROUP = 0x04
    private const val TAG_UNSUPPORTED_GROUP = 0x05

    // Value tags.
    private const val TAG_UNSUPPORTED_VALUE = 0x10
    private const val TAG_UNKNOWN_VALUE = 0x12
    private const val TAG_NO_VALUE = 0x13
    private const val TAG_INTEGER = 0x21
    private const val TAG_BOOLEAN = 0x22
    private const val TAG_ENUM = 0x23
    private const val TAG_RANGE_OF_INTEGER = 0x33
    private const val TAG_TEXT_WITH_LANGUAGE = 0x35
    private const val TAG_NAME_WITH_LANGUAGE = 0x36
    private const val TAG_BEG_COLLECTION = 0x34
    private const val TAG_END_COLLECTION = 0x37
    private const val TAG_MEMBER_ATTR_NAME = 0x4A
    private const val TAG_DATE_TIME = 0x31
    private const val TAG_RESOLUTION = 0x32
    private const val TAG_OCTET_STRING = 0x30
    private const val TAG_TEXT = 0x41
    private const val TAG_NAME = 0x42
    private const val TAG_KEYWORD = 0x44
    private const val TAG_URI = 0x45
    private const val TAG_CHARSET = 0x47
    private const val TAG_NATURAL_LANGUAGE = 0x48
    private const val TAG_MIME_MEDIA_TYPE = 0x49

    /** Builds an IPP request: header, attribute groups, and optionally the document. */
    class RequestBuilder(private val operation: Int, private val requestId: Int = 1) {
        private var groupOpen = false
        private val out = ByteArrayOutputStream(512)

        /**
         * The fixed 8-byte header goes first: two version bytes, the 2-byte operation, then the
         * 4-byte request id.
         */
        init {
            out.write(0x02) // version 2.0
            out.write(0x00)
            writeShort(operation)
            writeInt(requestId)
        }

        fun operationGroup(): RequestBuilder = group(TAG_OPERATION_GROUP)

        fun jobGroup(): RequestBuilder = group(TAG_JOB_GROUP)

        /**
         * Nothing checks the order of calls. A group must be opened before its attributes are
         * added.
         */
        private fun group(tag: Int): RequestBuilder {
            out.write(tag)
            groupOpen = true
            return this
        }

        fun charset(name: String, value: String): RequestBuilder = attribute(TAG_CHARSET, name, value)
        fun naturalLanguage(name: String, value: String): RequestBuilder = attribute(TAG_NATURAL_LANGUAGE, name, value)
        fun uri(name: String, value: String): RequestBuilder = attribute(TAG_URI, name, value)
        fun keyword(name: String, value: String): RequestBuilder = attribute(TAG_KEYWORD, name, value)
        fun name(name: String, value: String): RequestBuilder = attribute(TAG_NAME, name, value)
        fun mimeType(name: String, value: String): RequestBuilder = attribute(TAG_MIME_MEDIA_TYPE, name, value)

        @Throws(IOException::class)
        fun integer(name: String, value: Int): RequestBuilder {
            writeAttributeHeader(TAG_INTEGER, name)
            writeShort(4)
            writeInt(value)
            return this
        }

        @Throws(IOException::class)
        fun enum(name: String, value: Int): RequestBuilder {
            writeAttributeHeader(TAG_ENUM, name)
            writeShort(4)
            writeInt(value)
            return this
        }

        @Throws(IOException::class)
        fun boolean(name: String, value: Boolean): RequestBuilder {
            writeAttributeHeader(TAG_BOOLEAN, name)
            writeShort(1)
            out.write(if (value) 1 else 0)
            return this
        }

        /**
         * A multi-valued keyword: the first value carries the name, the rest are written with an
         * empty name, which marks an additional value of the previous attribute.
         */
        fun keywords(name: String, values: List<String>): RequestBuilder {
            // An empty list writes nothing at all, not even the name.
            values.forEachIndexed { i, v -> attribute(TAG_KEYWORD, if (i == 0) name else "", v) }
            return this
        }

        private fun attribute(tag: Int, name: String, value: String): RequestBuilder {
            writeAttributeHeader(tag, name)
            val bytes = value.toByteArray(Charsets.UTF_8)
            writeShort(bytes.size)
            out.write(bytes)
            return this
        }

        @Throws(IOException::class)
        private fun writeAttributeHeader(tag: Int, name: String) {
            out.write(tag)
            val bytes = name.toByteArray(Charsets.UTF_8)
            writeShort(bytes.size)
            out.write(bytes)
        }

        /**
         * Only the low 16 bits are written, so names and values must stay under 65536 bytes.
         */
        private fun writeShort(value: Int) {
            out.write((value shr 8) and 0xFF)
            out.write(value and 0xFF)
        }

        private fun writeInt(value: Int) {
            out.write((value shr 24) and 0xFF)
            out.write((value shr 16) and 0xFF)
            out.write((value shr 8) and 0xFF)
            out.write(value and 0xFF)
        }

        /**
         * Builds the body. The document, when present, follows the end-of-attributes tag directly —
         * IPP has no length marker for it.
         */
        fun build(document: ByteArray? = null): ByteArray {
            // Each call appends another end tag, so build is called once per builder.
            out.write(TAG_END_OF_ATTRIBUTES)
            if (document != null) out.write(document)
            return out.toByteArray()
        }
    }

    /** An attribute group of a response, keyed by attribute name in arrival order. */
    class Group(val tag: Int) {
        val attributes: LinkedHashMap<String, MutableList<Any>> = LinkedHashMap()

        /**
         * Only the first value is read. A missing name or a value of another type gives null.
         */
        fun string(name: String): String? = attributes[name]?.firstOrNull() as? String
        fun strings(name: String): List<String> = attributes[name]?.filterIsInstance<String>().orEmpty()
        fun int(name: String): Int? = attributes[name]?.firstOrNull() as? Int
        fun ints(name: String): List<Int> = attributes[name]?.filterIsInstance<Int>().orEmpty()
        fun boolean(name: String): Boolean? = attributes[name]?.firstOrNull() as? Boolean
    }

    /** The parsed form of a response. */
    class Response(
        /** Status code; <= 0x00FF is success (informational through successful-ok-with-attrs). */
        val statusCode: Int,
        val groups: List<Group>,
    ) {
        val isSuccess: Boolean get() = statusCode <= 0x00FF

        fun printerGroup(): Group? = groups.firstOrNull { it.tag == TAG_PRINTER_GROUP }

        fun jobGroups(): List<Group> = groups.filter { it.tag == TAG_JOB_GROUP }

        fun statusName(): String = when {
            statusCode <= 0x00FF -> "ok"
            statusCode == 0x0400 -> "bad request"
            statusCode == 0x0401 -> "forbidden"
            statusCode == 0x0402 -> "authentication required"
            statusCode == 0x0403 -> "not authorised"
            statusCode == 0x0405 -> "not possible"
            statusCode == 0x0406 -> "timed out"
            statusCode == 0x040A -> "document format not supported"
            statusCode == 0x040B -> "attributes not settable"
            statusCode == 0x0501 -> "printer busy"
            statusCode == 0x0503 -> "service unavailable"
            statusCode == 0x0506 -> "printer not accepting jobs"
            else -> "IPP error 0x%04X".format(statusCode)
        }
    }

    /**
     * Parses an IPP response body. Values are kept as the few types we actually read rather than
     * being modelled fully — enough for capabilities and job state, not a general IPP library.
     */
    fun parse(body: ByteArray): Response {
        // Nine bytes is the smallest possible reply: 2 of version, 2 of status, 4 of request id
        // and at least one tag.
        if (body.size < 9) throw IppException("Printer replied with ${body.size} bytes, which is not an IPP message")
        val r = Reader(body)
        r.skip(2) // version
        val statusCode = r.short()
        r.skip(4) // request id

        val groups = mutableListOf<Group>()
        var current: Group? = null
        var lastName: String? = null

        while (r.hasMore()) {
            val tag = r.byte()
            if (tag == TAG_END_OF_ATTRIBUTES) break
            // Tags 0x00 to 0x05 are delimiters. End-of-attributes is handled just above, so any
            // other tag in that range opens a new group and resets the name a continuation value
            // would attach to.
            if (tag <= TAG_UNSUPPORTED_GROUP) {
                current = Group(tag).also { groups.add(it) }
                lastName = null
                continue
            }
            val nameLen = r.short()
            val name = if (nameLen > 0) r.string(nameLen) else null
            val valueLen = r.short()
            val value = readValue(r, tag, valueLen)
            // An attribute that arrives before any delimiter is placed in an implicit operation
            // group.
            val group = current ?: Group(TAG_OPERATION_GROUP).also { groups.add(it); current = it }
            // An empty-named attribute continues the previous one (an additional value).
            val key = name ?: lastName ?: continue
            if (name != null) lastName = name
            // An unreadable or skipped value still records the name with an empty list. The
            // attribute then shows as present, while string() and int() return null for it.
            if (value != null) group.attributes.getOrPut(key) { mutableListOf() }.add(value)
            else group.attributes.getOrPut(key) { mutableListOf() }
        }
        return Response(statusCode, groups)
    }

    private fun readValue(r: Reader, tag: Int, length: Int): Any? = when (tag) {
        // A value whose length is not 4 is skipped whole, keeping the reader aligned with the next
        // tag.
        TAG_INTEGER, TAG_ENUM -> if (length == 4) r.int() else { r.skip(length); null }
        // Only a byte of exactly 1 reads as true. Any other single byte reads as false.
        TAG_BOOLEAN -> if (length == 1) r.byte() == 1 else { r.skip(length); null }
        TAG_TEXT, TAG_NAME, TAG_KEYWORD, TAG_URI, TAG_CHARSET, TAG_OCTET_STRING,
        TAG_NATURAL_LANGUAGE, TAG_MIME_MEDIA_TYPE, TAG_MEMBER_ATTR_NAME -> r.string(length)
        TAG_TEXT_WITH_LANGUAGE, TAG_NAME_WITH_LANGUAGE -> {
            val bytes = r.bytes(length)
            // text-with-language: language length, language, text length, text. We keep the text.
            if (bytes.size >= 4) {
                // Example: bytes 00 02 'e' 'n' 00 05 'h' 'e' 'l' 'l' 'o' give langLen 2 and
                // textOffset 6, so the text is "hello". The inner text length is not read;
                // everything after it is taken as the text.
                val langLen = ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
                val textOffset = 2 + langLen + 2
                if (textOffset <= bytes.size) String(bytes, textOffset, bytes.size - textOffset, Charsets.UTF_8) else null
            } else null
        }
        TAG_BEG_COLLECTION, TAG_END_COLLECTION -> { r.skip(length); null }
        TAG_DATE_TIME, TAG_RESOLUTION, TAG_RANGE_OF_INTEGER -> { r.skip(length); null }
        TAG_NO_VALUE, TAG_UNKNOWN_VALUE, TAG_UNSUPPORTED_VALUE -> { r.skip(length); null }
        else -> { r.skip(length); null }
    }

    private class Reader(private val bytes: ByteArray) {
        private var index = 0
        fun hasMore(): Boolean = index < bytes.size

        /**
         * Reading past the end yields 0 instead of throwing. A truncated body therefore parses as
         * zero lengths and values rather than failing.
         */
        fun byte(): Int =
            if (index < bytes.size) bytes[index++].toInt() and 0xFF else 0

        fun short(): Int = (byte() shl 8) or byte()

        /**
         * The top byte shifted by 24 sets the sign, so FF FF FF FF reads as -1, matching IPP's
         * signed integers.
         */
        fun int(): Int = (byte() shl 24) or (byte() shl 16) or (byte() shl 8) or byte()

        fun bytes(length: Int): ByteArray {
            // The length is clamped to the bytes that remain, so a declared length that overruns
            // the body returns a short array.
            val safe = length.coerceAtMost(bytes.size - index).coerceAtLeast(0)
            return bytes.copyOfRange(index, index + safe).also { index += safe }
        }

        fun string(length: Int): String = String(bytes(length), Charsets.UTF_8)

        /**
         * Skipping past the end stops at the end, which makes hasMore() false and ends the parse
         * loop.
         */
        fun skip(length: Int) { index = (index + length).coerceAtMost(bytes.size) }
    }
}
