package com.elnetia.mopshop

/** Waits up to [millis] for [condition], which background work (DataStore, the session callback) makes true. */
fun pollUntil(millis: Long = 10_000, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + millis
    while (!condition()) {
        check(System.currentTimeMillis() < until) { "condition not met within $millis ms" }
        Thread.sleep(20)
    }
}
