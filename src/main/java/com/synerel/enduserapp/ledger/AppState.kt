/*
 * The cart as a snapshot-state list; adding or removing a batch redraws its readers.
 */
package com.synerel.enduserapp.ledger

import androidx.compose.runtime.mutableStateListOf
import com.synerel.enduserapp.keypad.Batch

/** The keypad's cart: one batch a confirmed entry, kept as Compose state so the screen redraws. */
class AppState {
    val batches = mutableStateListOf<Batch>()
}
