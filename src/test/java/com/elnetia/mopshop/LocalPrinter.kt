package com.elnetia.mopshop

import com.elnetia.mopshop.printer.PrinterTarget
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * The shop's printer for runs and tests: Debian's ippeveprinter, a real IPP printer on a free loopback
 * port that keeps each printed document in its spool directory. Needs the DNS-SD daemons that
 * tools/dns-sd.sh starts. Stopped through its process.
 */
class LocalPrinter(val name: String = "DeskPrinter") : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val spool: File = Files.createTempDirectory("ipp-spool").toFile()
    private val process: Process = ProcessBuilder(
        "ippeveprinter", "-p", "$port", "-d", spool.path, "-f", "application/pdf", "-k", "-2",
        "-M", "Test", "-m", "Desk Printer", name,
    ).redirectErrorStream(true).redirectOutput(File.createTempFile("ippeveprinter", ".log")).start()

    init {
        val until = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < until) { "ippeveprinter did not start" }
            Thread.sleep(100)
        }
    }

    /** How the app addresses it, as discovery or a typed address would give it. */
    val target get() = PrinterTarget("127.0.0.1", port, "ipp/print", name, "Test Desk Printer")

    /** The documents the printer has received. */
    fun printed(): List<File> = spool.walk().filter { it.isFile && it.extension == "pdf" }.toList()

    override fun close() {
        process.destroy()
        process.waitFor()
        spool.deleteRecursively()
    }
}
