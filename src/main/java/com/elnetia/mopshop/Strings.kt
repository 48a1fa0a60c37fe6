package com.elnetia.mopshop

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/** The string [id] in the app's language, formatted with [args] when there are any. */
fun str(context: Context, @StringRes id: Int, vararg args: Any?): String =
    if (args.isEmpty()) context.getString(id) else context.getString(id, *args)

// Its own JVM name: on the JVM it has the same signature as the function above.
@JvmName("contextStr")
fun Context.str(@StringRes id: Int, vararg args: Any?): String = str(this, id, *args)

/** The quantity string [id] for [count], formatted with [args]. */
fun Context.plural(@PluralsRes id: Int, count: Int, vararg args: Any?): String =
    resources.getQuantityString(id, count, *args)
