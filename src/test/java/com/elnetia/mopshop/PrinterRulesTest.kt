/*
 * Unit-tests the printer side in Robolectric, without the UI. The pure tests build IPP messages by
 * hand, or through read, which wraps attribute pairs into a printer group and optional job groups
 * and passes them to PrinterReading.read. ShopSnapshot and effectiveOnline are checked with
 * PrinterStatus values built by status. The last two tests use withShop, which points the app's
 * repository at a new VendorServer, signs in and stores a LocalPrinter as the B/W printer.
 * Afterwards it stops the printer and the server and clears the property, even when the block
 * throws.
 */
package com.elnetia.mopshop

import androidx.test.core.app.ApplicationProvider
import com.elnetia.mopshop.data.ActivityEntry
import com.elnetia.mopshop.data.ShopRepository
import com.elnetia.mopshop.data.ShopSettings
import com.elnetia.mopshop.data.ShopSnapshot
import com.elnetia.mopshop.printer.Ipp
import com.elnetia.mopshop.printer.IppException
import com.elnetia.mopshop.printer.PrinterReading
import com.elnetia.mopshop.printer.PrinterStatus
import com.elnetia.mopshop.printer.PrinterTarget
import com.elnetia.mopshop.printer.QueueJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VendorServer

/** The printer side: the IPP codec, how a printer's reply becomes its state, the shop's snapshot and the print cycle's rules. */
@RunWith(RobolectricTestRunner::class)
class PrinterRulesTest {
    /**
     * Serves both for string lookups and for its repository.
     */
    private val app: MopShopApplication = ApplicationProvider.getApplicationContext()
    /**
     * Nothing is contacted through this target: read and status only place it in the PrinterStatus
     * they return.
     */
    private val target = PrinterTarget("127.0.0.1", displayName = "Desk")

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Builds a status from fields alone and skips reply parsing, so snapshot ranking can be tested
     * on state, reachability and queued pages only.
     */
    private fun status(state: String, reachable: Boolean = true, pages: Int = 0) =
        PrinterStatus(target = target, reachable = reachable, stateCode = state, queuePages = pages)

    /** Reads a printer group of [attributes] (a list gives several values) and, when given, a Get-Jobs reply of [jobs]. */
    private fun read(vararg attributes: Pair<String, Any>, jobs: List<Map<String, Any>>? = null, threshold: Int = 20): PrinterStatus {
        // A List value gives several values and any other value gives one, with nulls dropped. So
        // "marker-levels" to listOf(80, 0) stores two values and "printer-state" to 3 stores [3].
        fun group(tag: Int, values: Map<String, Any>) = Ipp.Group(tag).apply {
            values.forEach { (name, v) -> this.attributes[name] = ((v as? List<*>) ?: listOf(v)).filterNotNull().toMutableList() }
        }
        // Each job map becomes its own group with tag 2, the job group. With no jobs given,
        // jobsReply stays null and read sees no Get-Jobs reply.
        val jobsReply = jobs?.let { Ipp.Response(0, it.map { job -> group(2, job) }) }
        // All printer attributes go in one group with tag 4, the printer group. Status 0 is a
        // successful reply. The threshold is the ink percentage below which ink counts as low.
        return PrinterReading.read(app, target, Ipp.Response(0, listOf(group(4, attributes.toMap()))), jobsReply, threshold)
    }

    /** Runs [block] with the app's repository signed in to the vendor replacement and [printer] as its B/W printer. */
    private fun withShop(printer: LocalPrinter, block: suspend (ShopRepository, VendorServer) -> Unit) {
        // A new server for each call, so orders changed in one test don't carry over to the next.
        val server = VendorServer.start()
        try {
            // Points the app at this server before its first request. It is cleared in finally so
            // that later tests don't pick it up.
            System.setProperty("mopshop.baseUrl", server.baseUrl)
            val repo = app.repository
            runBlocking {
                // getOrThrow turns a failed login into a test failure instead of leaving the
                // repository signed out.
                repo.login("shop@example.com", "print1234").getOrThrow()
                // Writes straight into the settings store and skips the picker that the UI tests
                // drive.
                repo.store.setBwPrinter(printer.target)
                block(repo, server)
            }
        } finally {
            printer.close()
            server.stop()
            System.clearProperty("mopshop.baseUrl")
        }
    }

    /**
     * Builds a Print-Job request with charset, keyword-list, integer, boolean, enum and name
     * values. It checks the raw header and tail bytes, then parses the body back.
     */
    @Test
    fun ippRequestsEncodeToTheWireFormatAndParseBack() {
        val document = "%PDF-1.4 test".toByteArray()
        val body = Ipp.RequestBuilder(Ipp.OP_PRINT_JOB, 0x01020304).operationGroup()
            .charset("attributes-charset", "utf-8")
            .keywords("requested-attributes", listOf("printer-state", "marker-levels"))
            .integer("limit", -1).boolean("my-jobs", true).enum("print-quality", 5)
            .jobGroup().name("job-name", "Café №1")
            .build(document)
        // Version 2.0, the operation, the request id, the operation group's tag; the document follows the end tag as it is.
        assertArrayEquals(byteArrayOf(2, 0, 0, 2, 1, 2, 3, 4, 1), body.copyOf(9))
        // The slice starts one byte before the document, so it takes in the end-of-attributes tag,
        // byte 3.
        assertArrayEquals(byteArrayOf(3) + document, body.copyOfRange(body.size - document.size - 1, body.size))

        val parsed = Ipp.parse(body)
        val operation = parsed.groups.first()
        assertEquals(listOf("printer-state", "marker-levels"), operation.strings("requested-attributes"))
        // -1 comes back as a signed integer, and the enum reads back through int as 5.
        assertEquals(listOf<Any?>(-1, true, 5), listOf(operation.int("limit"), operation.boolean("my-jobs"), operation.int("print-quality")))
        // A name holding é and № comes back intact, so the writer and the parser agree on an
        // encoding that can carry both.
        assertEquals(mapOf("job-name" to listOf("Café №1")), parsed.jobGroups().single().attributes)
    }

    /**
     * Assembles a reply by hand with odd values, to pin down what the parser tolerates and what it
     * drops.
     */
    @Test
    fun ippRepliesParseLeniently() {
        // A big-endian two-byte number, as IPP uses for name and value lengths. 0x0406 gives the
        // bytes 4 and 6.
        fun short(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
        // Tag byte, name length and name, then value length and value. The length argument lets a
        // value claim more bytes than it carries.
        fun attr(tag: Int, name: String, value: ByteArray, length: Int = value.size) =
            byteArrayOf(tag.toByte()) + short(name.length) + name.toByteArray() + short(length) + value
        // Header: version 2.0, status 0x0406 and request id 1. printer-state-message is text with
        // a language: "en" and "hello", each after a two-byte length. queued-job-count carries 2
        // bytes, not an integer's 4. printer-current-time is an 11-byte date, a type the parser
        // doesn't read. printer-info claims 50 bytes but carries 4.
        val reply = byteArrayOf(2, 0) + short(0x0406) + byteArrayOf(0, 0, 0, 1) +
            attr(0x47, "attributes-charset", "utf-8".toByteArray()) +
            byteArrayOf(4) +
            attr(0x35, "printer-state-message", short(2) + "en".toByteArray() + short(5) + "hello".toByteArray()) +
            attr(0x21, "queued-job-count", short(7)) +
            attr(0x31, "printer-current-time", ByteArray(11)) +
            attr(0x22, "printer-is-accepting-jobs", byteArrayOf(2)) +
            attr(0x41, "printer-info", "Desk".toByteArray(), length = 50)
        val parsed = Ipp.parse(reply)
        assertEquals(listOf(false, "timed out"), listOf(parsed.isSuccess, parsed.statusName()))
        // An attribute before any group opens an operation group.
        assertEquals(listOf(1, 4), parsed.groups.map { it.tag })
        assertEquals("utf-8", parsed.groups[0].string("attributes-charset"))
        val printer = parsed.printerGroup()!!
        // Only the text part of the text-with-language value comes back from string.
        assertEquals("hello", printer.string("printer-state-message"))
        // A value of the wrong size or an unread type leaves the name with no value.
        assertEquals(emptyList<Any>(), printer.attributes["queued-job-count"])
        assertEquals(emptyList<Any>(), printer.attributes["printer-current-time"])
        // A one-byte boolean holding 2 reads as false and raises no error.
        assertEquals(false, printer.boolean("printer-is-accepting-jobs"))
        // A value cut short reads what is there.
        assertEquals("Desk", printer.string("printer-info"))

        // A status code with no name of its own is shown as four hex digits.
        assertEquals("IPP error 0x0999", Ipp.Response(0x0999, emptyList()).statusName())
        // Eight bytes, a header with nothing after it, make parse throw IppException rather than
        // return an empty reply.
        assertThrows(IppException::class.java) { Ipp.parse(ByteArray(8)) }
    }

    /**
     * Puts single printer groups through read and checks the state code, headline and issue list
     * together. The state is the most pressing one among the reasons, and the issues list the
     * problems found.
     */
    @Test
    fun aPrintersReplyMapsToItsMostPressingState() {
        fun check(status: PrinterStatus, state: String, headline: String, vararg issues: String) {
            assertEquals(listOf(state, headline, issues.toList()), listOf(status.stateCode, status.headline, status.issues))
        }
        check(read("printer-state" to 3, "printer-state-reasons" to "none"), "ready", text(R.string.printer_headline_ready))
        // printer-state 4, processing, still counts as ready; only the headline changes to
        // printing.
        check(read("printer-state" to 4), "ready", text(R.string.printer_headline_printing))
        // Offline outranks a jam; -error/-warning/-report suffixes are dropped.
        check(read("printer-state-reasons" to listOf("media-jam-error", "offline-report")), "disconnected",
            text(R.string.printer_headline_offline), text(R.string.issue_jam), text(R.string.issue_offline))
        // The printer's own message is added as the last issue, after the mapped ones.
        check(read("printer-state-reasons" to "media-empty-warning", "printer-state-message" to "Load tray 2"), "no_paper",
            text(R.string.printer_headline_no_paper), text(R.string.issue_paper_out), "Load tray 2")
        // A marker at 0 is no ink, which outranks an open door; the low-ink line isn't added as well.
        check(read("marker-levels" to listOf(80, 0), "printer-state-reasons" to "cover-open"), "no_ink",
            text(R.string.printer_headline_no_ink), text(R.string.issue_ink_empty), text(R.string.issue_door_open))
        // State 5, stopped, with an unmapped reason reads as needs_service.
        check(read("printer-state" to 5, "printer-state-reasons" to "other"), "needs_service",
            text(R.string.printer_headline_needs_attention), text(R.string.issue_needs_service))
        // A printer that doesn't accept jobs and a moving-to-paused reason both give paused, each
        // with its own issue.
        check(read("printer-is-accepting-jobs" to false), "paused", text(R.string.printer_headline_paused), text(R.string.issue_not_accepting))
        check(read("printer-state-reasons" to "moving-to-paused"), "paused", text(R.string.printer_headline_paused), text(R.string.issue_paused))
        // Ink: the lowest level in 0..100, against the shop's threshold or the marker's own low level.
        check(read("marker-levels" to listOf(80, -2, 15)), "ink_low", text(R.string.printer_headline_ready_ink, 15), text(R.string.issue_ink_low_pct, 15))
        check(read("marker-levels" to listOf(80, 15), threshold = 10), "ready", text(R.string.printer_headline_ready))
        // The second marker reads 80, under its own low level of 85, so ink is low although both
        // levels clear threshold 10. The percentage shown is still the lowest level, 50.
        check(read("marker-levels" to listOf(50, 80), "marker-low-levels" to listOf(10, 85), threshold = 10), "ink_low",
            text(R.string.printer_headline_ready_ink, 50), text(R.string.issue_ink_low_pct, 50))
        // A toner-low reason with no marker levels gives the headline and issue without a
        // percentage.
        check(read("printer-state-reasons" to "toner-low"), "ink_low", text(R.string.printer_headline_ready_ink_low), text(R.string.issue_ink_low))
        check(read("printer-state-reasons" to "media-low-report"), "paper_low",
            text(R.string.printer_headline_ready_paper_low), text(R.string.issue_paper_low))
        // Warnings leave the printer ready; a blocking state doesn't.
        assertEquals(listOf(true, true, false, false), listOf("toner-low", "media-low", "media-jam", "door-open").map { read("printer-state-reasons" to it).ready })

        // With no application/pdf among the formats the printer gets an issue, and a two-sided
        // value turns duplex on.
        val formats = read("document-format-supported" to listOf("image/pwg-raster"), "sides-supported" to listOf("one-sided", "two-sided-long-edge"))
        assertEquals(listOf(false, true, listOf(text(R.string.issue_no_pdf))), listOf(formats.supportsPdf, formats.supportsDuplex, formats.issues))
        // With neither attribute, PDF is taken as supported and duplex as not.
        assertEquals(listOf(true, false), read().let { listOf(it.supportsPdf, it.supportsDuplex) })

        // A successful reply with no printer group at all counts as unreachable and disconnected.
        val silent = PrinterReading.read(app, target, Ipp.Response(0, emptyList()), null, 20)
        assertEquals(listOf(false, "disconnected", listOf(text(R.string.err_printer_no_description))), listOf(silent.reachable, silent.stateCode, silent.issues))
    }

    @Test
    fun theQueueHoldsUnfinishedJobsAndTheirPagesLeft() {
        // Job 1 is state 5, processing, and reports more impressions done than it has, so done is
        // capped at 3. Job 2 is state 3, pending, counted in sheets, with 1 of 4 done. Job 3 is
        // state 9, completed, and is dropped, as is the fourth, which has no job-id. Pages left: 0
        // + 3 = 3.
        val status = read(
            "queued-job-count" to 9,
            jobs = listOf(
                mapOf("job-id" to 1, "job-state" to 5, "job-impressions" to 3, "job-impressions-completed" to 5),
                mapOf("job-id" to 2, "job-state" to 3, "job-media-sheets" to 4, "job-media-sheets-completed" to 1, "job-name" to "CV.pdf"),
                mapOf("job-id" to 3, "job-state" to 9, "job-impressions" to 10),
                mapOf("job-state" to 3),
            ),
        )
        // A job with no name gets the numbered name, and sheets are used when impressions are
        // absent.
        assertEquals(
            listOf(
                QueueJob(1, text(R.string.job_document, 1), "", text(R.string.job_state_printing), pages = 3, pagesDone = 3, printing = true),
                QueueJob(2, "CV.pdf", "", text(R.string.job_state_waiting), pages = 4, pagesDone = 1),
            ),
            status.jobs,
        )
        // With a job list, the job count comes from the list (2), not from queued-job-count (9).
        assertEquals(listOf(2, 3), listOf(status.queueJobs, status.queuePages))
        // Without a job list the printer's own count stands.
        assertEquals(9, read("queued-job-count" to 9).queueJobs)
    }

    @Test
    fun theSnapshotRanksTheWorstPrinterAndAddsUpTheQueue() {
        val none = ShopSnapshot()
        // With no pages the wait is 0; the one-minute floor applies only when pages are waiting.
        assertEquals(listOf("not_configured", false, 0), listOf(none.stateCode, none.ready, none.queueWaitMinutes(12)))
        // Warnings outrank ready, and on a tie the first printer decides.
        val warned = ShopSnapshot(listOf(status("ready", pages = 10), status("paper_low", pages = 15), status("ink_low")))
        // paper_low and ink_low rank above ready and tie, so paper_low wins as the earlier of the
        // two. The shop stays ready because both are only warnings.
        assertEquals(listOf("paper_low", true), listOf(warned.stateCode, warned.ready))
        // 25 pages at 12 a minute take 3 minutes; a speed below 1 counts as 1; any pages take at least a minute.
        assertEquals(listOf(3, 25, 1), listOf(warned.queueWaitMinutes(12), warned.queueWaitMinutes(0), ShopSnapshot(listOf(status("ready", pages = 1))).queueWaitMinutes(200)))
        // jam and no_paper both block, and jam decides because it comes first.
        val blocked = ShopSnapshot(listOf(status("ready"), status("jam"), status("no_paper")))
        assertEquals(listOf("jam", false), listOf(blocked.stateCode, blocked.ready))
        // An unknown state ranks with the blocking ones.
        assertEquals("mystery", ShopSnapshot(listOf(status("ink_low"), status("mystery"), status("jam"))).stateCode)
        // One unreachable printer makes the shop not ready, even though both report ready.
        assertFalse(ShopSnapshot(listOf(status("ready"), status("ready", reachable = false))).ready)
    }

    @Test
    fun theShopIsOnlineOnlyWhenWantedWithAReachableHealthyPrinter() {
        // The cases show that online needs the operator's wish, at least one printer, each printer
        // reachable and not disconnected, and no blocking state when requireHealthyPrinter is on.
        val repo = app.repository
        val wanted = ShopSettings(desiredOnline = true, requireHealthyPrinter = false)
        val jammed = ShopSnapshot(listOf(status("jam")))
        assertTrue(repo.effectiveOnline(wanted, jammed))
        assertFalse(repo.effectiveOnline(wanted.copy(requireHealthyPrinter = true), jammed))
        // ink_low is only a warning, so it passes the health check.
        assertTrue(repo.effectiveOnline(wanted.copy(requireHealthyPrinter = true), ShopSnapshot(listOf(status("ink_low")))))
        assertFalse(repo.effectiveOnline(wanted.copy(desiredOnline = false), ShopSnapshot(listOf(status("ready")))))
        assertFalse(repo.effectiveOnline(wanted, ShopSnapshot()))
        assertFalse(repo.effectiveOnline(wanted, ShopSnapshot(listOf(status("ready"), status("paused", reachable = false)))))
        // A printer that answers but reports itself offline.
        assertFalse(repo.effectiveOnline(wanted, ShopSnapshot(listOf(status("disconnected")))))
    }

    /**
     * Runs against a real ippeveprinter. Repeat probes in the same state add no activity entry, a
     * stopped printer adds one warning, and printPendingOrders sends nothing while the printer is
     * down.
     */
    @Test
    fun probesLogOnlyStateChangesAndAStoppedPrinterHoldsAutoPrint() {
        val printer = LocalPrinter()
        withShop(printer) { repo, server ->
            val logged = repo.activity.value.size
            // ippeveprinter's own reply: ready, taking PDF, printing both sides.
            val answered = repo.probePrinters().printers.single()
            assertEquals(listOf("ready", true, true, true), listOf(answered.stateCode, answered.reachable, answered.supportsPdf, answered.supportsDuplex))
            // The count is compared with the one taken before either probe, so neither probe of
            // the answering printer added an entry.
            repo.probePrinters()
            assertEquals(logged, repo.activity.value.size)

            // Stopping ippeveprinter makes the next probe fail to connect.
            printer.close()
            assertFalse(repo.probePrinters().ready)
            // dropLast(logged) keeps only the entries added since the count, because the activity
            // list holds the newest first. It shows that exactly one warning was added.
            assertEquals(
                listOf(text(R.string.log_printer_state, text(R.string.printer_not_reachable)) to ActivityEntry.Level.WARNING),
                repo.activity.value.dropLast(logged).map { it.text to it.level },
            )
            // Orders are fetched first, so the 0 below comes from the printer being down and not
            // from an empty list.
            repo.refreshOrders().getOrThrow()
            assertEquals(0, repo.printPendingOrders())
            assertEquals(3, synchronized(server) { server.orders.count { it.shop.id == 7 && it.status == "pending" } })
        }
    }

    @Test
    fun autoPrintStopsAtTheFirstOrderThatFails() {
        val printer = LocalPrinter()
        withShop(printer) { repo, server ->
            repo.probePrinters()
            repo.refreshOrders().getOrThrow()
            // Order 202 leaves the server after the list came, so its download fails; 203 waits behind it.
            synchronized(server) { server.orders.removeIf { it.id == 202 } }
            // The returned count is the number of orders printed. The loop stops at 202, so only
            // 201 is recorded in the store's printed set.
            assertEquals(1, repo.printPendingOrders())
            assertEquals(setOf("201"), repo.store.printedOrders())
            // The spool file may appear only after printPendingOrders has returned, so the test
            // polls before counting files.
            pollUntil { printer.printed().isNotEmpty() }
            assertEquals(1, printer.printed().size)
            assertEquals(listOf("printed", "pending"), synchronized(server) { listOf(201, 203).map { id -> server.orders.first { it.id == id }.status } })
            // The newest entry, first in the list, is the ERROR logged for 202.
            val failed = repo.activity.value.first()
            assertEquals(ActivityEntry.Level.ERROR, failed.level)
            assertTrue(failed.text, failed.text.startsWith(text(R.string.log_order_failed, 202, "")))
        }
    }
}
