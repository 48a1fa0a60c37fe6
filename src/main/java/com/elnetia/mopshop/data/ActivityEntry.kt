package com.elnetia.mopshop.data

/** One line of the home screen's activity log; [at] is epoch milliseconds. */
data class ActivityEntry(
    val at: Long,
    val text: String,
    val level: Level = Level.INFO,
) {
    enum class Level { SUCCESS, WARNING, ERROR, INFO }
}
