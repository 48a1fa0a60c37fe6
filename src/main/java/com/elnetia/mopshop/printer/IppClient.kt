package com.elnetia.mopshop.printer

import android.content.Context
import com.elnetia.mopshop.R
import com.elnetia.mopshop.str
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * IPP client for printing and printer monitoring, built on OkHttp ([Ipp], [PrinterTarget]).
 * It reads printer state, lists the job queue and sends documents to the printer.
 *
 * All network work is pushed to [Dispatchers.IO]; failures surface as [IppException].
 */
class IppClient(private val context: Context) {

    private val ippMedia = "application/ipp".toMediaType()

    // Short timeouts for status polls.
    private val monitorClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // Longer timeouts for document transfer.
    private val printClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * IPP request ids run from 1 upward; getAndIncrement keeps concurrent requests distinct.
     */
    private val requestId = AtomicInteger(1)

    /** Fetch the printer's live status attributes (Get-Printer-Attributes). */
    suspend fun getPrinterAttributes(target: PrinterTarget): Ipp.Response {
        val body = base(Ipp.OP_GET_PRINTER_ATTRIBUTES, target)
            .keywords(
                "requested-attributes",
                listOf(
                    "printer-name", "printer-info", "printer-make-and-model",
                    "printer-state", "printer-state-reasons", "printer-state-message",
                    "printer-is-accepting-jobs", "queued-job-count",
                    "marker-names", "marker-levels", "marker-low-levels", "marker-types", "marker-colors",
                    "document-format-supported", "print-color-mode-supported", "sides-supported",
                    "copies-supported",
                ),
            )
            .build()
        return send(target, monitorClient, body)
    }

    /** List queued/processing jobs (Get-Jobs). */
    suspend fun getJobs(target: PrinterTarget): Ipp.Response {
        // Capped at 25 unfinished jobs from all users.
        val body = base(Ipp.OP_GET_JOBS, target)
            .keyword("which-jobs", "not-completed")
            .boolean("my-jobs", false)
            .integer("limit", 25)
            .keywords(
                "requested-attributes",
                listOf(
                    "job-id", "job-name", "job-state", "job-state-reasons",
                    "job-originating-user-name", "job-impressions", "job-impressions-completed",
                    "job-media-sheets", "job-media-sheets-completed", "time-at-creation",
                ),
            )
            .build()
        return send(target, monitorClient, body)
    }

    /**
     * Enqueue one print job carrying [document] in a single Print-Job request.
     * Returns the printer-assigned job-id, or 0 if none is reported. Throws [IppException] on a
     * printer-level rejection.
     */
    suspend fun printDocument(
        target: PrinterTarget,
        document: ByteArray,
        jobName: String,
        copies: Int,
        colour: Boolean,
        sides: String,
        format: String = FORMAT_PDF,
    ): Int {
        // Attribute fidelity is off so the printer can ignore
        // unsupported attributes instead of refusing the job. Copies of 0 or less become 1.
        val body = base(Ipp.OP_PRINT_JOB, target)
            .name("job-name", jobName.take(120))
            .boolean("ipp-attribute-fidelity", false)
            .mimeType("document-format", format)
            .jobGroup()
            .integer("copies", copies.coerceAtLeast(1))
            .keyword("print-color-mode", if (colour) "color" else "monochrome")
            .keyword("sides", sides)
            .enum("print-quality", 5)
            .build(document)
        // Uses the long-timeout client because a large document may take a while to upload.
        val response = send(target, printClient, body)
        // An HTTP 200 can still carry an IPP error status, so the IPP status is checked
        // separately.
        if (!response.isSuccess) {
            throw IppException(
                str(context, R.string.err_ipp_refused, response.statusName())
            )
        }
        // Yields 0 when the response has no job group or no job-id.
        return response.jobGroups().firstOrNull()?.int("job-id") ?: 0
    }

    /** Skeleton request with the standard operation group, then ready for caller attributes. */
    private fun base(op: Int, target: PrinterTarget): Ipp.RequestBuilder =
        Ipp.RequestBuilder(op, requestId.getAndIncrement())
            .operationGroup()
            .charset("attributes-charset", "utf-8")
            .naturalLanguage("attributes-natural-language", "en")
            .uri("printer-uri", target.ippUri)
            .name("requesting-user-name", "Print Desk")

    private suspend fun send(target: PrinterTarget, client: OkHttpClient, body: ByteArray): Ipp.Response =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(target.httpUrl)
                .post(body.toRequestBody(ippMedia))
                .header("Accept", "application/ipp")
                .build()
            try {
                client.newCall(request).execute().use { resp ->
                    val bytes = resp.body?.bytes() ?: ByteArray(0)
                    // The body is read before the status check; a non-2xx reply becomes an
                    // IppException carrying the HTTP code, not a parsed response.
                    if (!resp.isSuccessful) throw IppException(str(context, R.string.err_ipp_http, resp.code))
                    Ipp.parse(bytes)
                }
            } catch (e: IppException) {
                // Rethrown unchanged so the generic catch below does not rewrap the HTTP status
                // message.
                throw e
            } catch (e: Exception) {
                // Timeouts, I/O errors and parse failures all surface as IppException; a null
                // message falls back to the unreachable text.
                throw IppException(e.message ?: str(context, R.string.err_printer_unreachable), e)
            }
        }

    companion object {
        const val FORMAT_PDF = "application/pdf"
    }
}
