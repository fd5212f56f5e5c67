/*
 * Collects a number and an amount, checks their form, then asks onCheckBreakLimit, whose callback
 * refuses the entry with a message, holds it for the partial-allowance dialog or adds it. Every
 * entry added to the cart also goes to onAddToLocalPending, and Remove and Clear undo it through
 * the other two pending callbacks, so those totals follow the cart. Submit hands a copy of the
 * cart, the session name and today's date to onSubmit without emptying the cart.
 */
package com.synerel.enduserapp.keypad

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.synerel.enduserapp.ledger.AppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Number and amount entry with the cart below it. Each Add is checked through onCheckBreakLimit
 * before it joins the cart; a partial allowance asks first. The cart lives in appState.
 */
@Composable
fun KeypadScreen(
    subUserName: String,
    sessionName: String,
    appState: AppState,
    onBackClick: () -> Unit,
    onCheckBreakLimit: (String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit,
    onAddToLocalPending: (String, Int) -> Unit,
    onSubtractFromLocalPending: (String, Int) -> Unit,
    onClearLocalPending: () -> Unit,
    onSubmit: (List<Batch>, String, String) -> Unit
) {
    var number by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Entry waiting for the partial-allowance dialog: number, allowed amount, warning text.
    var warning by remember { mutableStateOf<Triple<String, Int, String>?>(null) }

    // Shared by a direct add and the dialog's OK, so the cart and the pending totals change
    // together; the fields clear only here, so a refused or cancelled entry stays in them for
    // editing.
    fun addEntry(entryNumber: String, entryAmount: Int) {
        appState.batches.add(Batch(listOf(entryNumber to entryAmount)))
        onAddToLocalPending(entryNumber, entryAmount)
        number = ""
        amount = ""
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBackClick) { Text("Back") }
            Text("$subUserName · $sessionName", style = MaterialTheme.typography.titleMedium)
        }
        OutlinedTextField(
            value = number,
            onValueChange = { number = it },
            label = { Text("Number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it },
            label = { Text("Amount") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
        // Numbers need one to three digits and amounts plain digits that fit an Int: "-5" fails
        // the digit test though toIntOrNull would take it, "" and "99999999999" give null, and a
        // failed entry does nothing at all.
        Button(onClick = {
            val entryNumber = number
            val entryAmount = amount.takeIf { it.all(Char::isDigit) }?.toIntOrNull()
            if (entryNumber.length in 1..3 && entryNumber.all(Char::isDigit) && entryAmount != null) {
                message = ""
                // The callback uses the values captured at click time, so edits made before it
                // answers change nothing; canAdd is tested before shouldWarn.
                onCheckBreakLimit(entryNumber, entryAmount) { canAdd, allowedAmount, text, shouldWarn ->
                    when {
                        !canAdd -> message = text
                        // Keeps the allowed amount, not the typed one, until the dialog answers.
                        shouldWarn -> warning = Triple(entryNumber, allowedAmount, text)
                        else -> addEntry(entryNumber, entryAmount)
                    }
                }
            }
        }) { Text("Add") }
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.error)

        // weight(1f) gives the list the leftover height, so it scrolls while the total and the
        // buttons stay in view.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            appState.batches.forEachIndexed { index, batch ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(batch.numbers.joinToString { (n, a) -> "$n : $a" }, Modifier.weight(1f))
                    // Subtracts each pair of the removed batch, mirroring addEntry.
                    TextButton(onClick = {
                        appState.batches.removeAt(index)
                        batch.numbers.forEach { (n, a) -> onSubtractFromLocalPending(n, a) }
                    }) { Text("Remove") }
                }
            }
        }
        // For 555 : 500 and 42 : 100 this shows Total: 600.
        Text("Total: ${appState.batches.sumOf { batch -> batch.numbers.sumOf { it.second } }}")
        Row {
            OutlinedButton(onClick = {
                appState.batches.clear()
                onClearLocalPending()
            }) { Text("Clear") }
            Spacer(Modifier.weight(1f))
            // Locale.US keeps the date in ASCII digits whatever the device locale; toList gives
            // onSubmit a snapshot that later cart edits do not change.
            Button(onClick = {
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                onSubmit(appState.batches.toList(), sessionName, today)
            }) { Text("Submit") }
        }
    }

    // OK adds the allowed amount, so asking 600 with 500 allowed puts 555 : 500 in the cart;
    // Cancel or dismissing drops the entry.
    warning?.let { (entryNumber, allowedAmount, text) ->
        AlertDialog(
            onDismissRequest = { warning = null },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = { warning = null; addEntry(entryNumber, allowedAmount) }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { warning = null }) { Text("Cancel") } }
        )
    }
}
