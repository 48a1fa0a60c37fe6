/*
 * Sorts OrderDto values by ascending orderId using compareValues.
 */
package com.elnetia.mopshop.data

private class PendingOrderComparator : Comparator<OrderDto> {
    override fun compare(a: OrderDto, b: OrderDto): Int = compareValues(a.orderId, b.orderId)
}
