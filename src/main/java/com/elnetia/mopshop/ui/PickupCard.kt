/*
 * Gives the shop one card for handing over an order: a code field, a confirm button and a scan
 * button. The code lives only in this composable and leaves it only through onConfirm, which both
 * the button and the keyboard's Done trigger. The caller's busy flag locks all three controls at
 * once and turns the confirm label into a spinner.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R

/**
 * Hands a customer's order over: the typed pickup code goes to [onConfirm], the scan button to
 * [onScan]. Both are off while [busy]; the code is checked by the caller, not here.
 */
@Composable
internal fun PickupCard(busy: Boolean, onConfirm: (String) -> Unit, onScan: () -> Unit) {
    // Saveable, so a half-typed code survives recreation; nothing here clears it after onConfirm.
    var code by rememberSaveable { mutableStateOf("") }
    // Sends the code as typed, without trimming; capitalization only asks the keyboard for
    // capitals, so lowercase can still arrive.
    val confirm = { onConfirm(code) }
    // The card lays its content out as a column.
    SectionCard {
        // A heading with no trailing text.
        SectionTitle(stringResource(R.string.pickup_title))
        // Gap below the heading.
        Spacer(Modifier.height(4.dp))
        // A muted hint on how to hand the order over.
        Text(stringResource(R.string.pickup_hint), color = MopTheme.colors.mutedStrong, fontSize = 12.sp, lineHeight = 17.sp)
        // Gap before the code field.
        Spacer(Modifier.height(10.dp))
        // Single line, and disabled while busy; Done submits like the confirm button.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text(stringResource(R.string.pickup_code_label)) },
            singleLine = true,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { confirm() }),
        )
        // Gap before the buttons.
        Spacer(Modifier.height(10.dp))
        // Equal weights give each button half the width left after the 10dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // Confirm, off while busy.
            Button(onClick = confirm, enabled = !busy, shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f)) {
                // A spinner replaces the label while busy, so the button keeps its place.
                if (busy) {
                    // No colour is given here, so the indicator uses its default.
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    // The idle confirm label.
                    Text(stringResource(R.string.pickup_confirm))
                }
            }
            // Scan does not read the typed code; it only calls onScan.
            OutlinedButton(onClick = onScan, enabled = !busy, shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f)) {
                // Decorative, so it has no content description; the label beside it names the
                // action.
                Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(16.dp))
                // Gap between the icon and its label.
                Spacer(Modifier.width(6.dp))
                // The scan label.
                Text(stringResource(R.string.pickup_scan))
            }
        }
    }
}
