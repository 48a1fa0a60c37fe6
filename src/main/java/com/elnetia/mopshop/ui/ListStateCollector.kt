/*
 * Pushes each list a Flow emits into a Compose MutableState, replacing the previous list
 * wholesale.
 */
package com.elnetia.mopshop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ListStateCollector<T>(
    private val itemsState: MutableState<List<T>>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        itemsState.value = value
    }
}
