package com.elnetia.mopshop.ui

/** One example of what the customer pays and what the shop receives. */
data class FeeExample(val customerPays: Long, val shopReceives: Long)
