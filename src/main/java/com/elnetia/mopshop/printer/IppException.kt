package com.elnetia.mopshop.printer

/** Failure reaching or driving the printer, or a printer-level rejection of a request. */
class IppException(message: String, cause: Throwable? = null) : Exception(message, cause)
