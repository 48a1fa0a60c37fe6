/*
 * Sends the phone, amount and PIN to onSend on click.
 */
package com.elnetia.mopshop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.elnetia.mopshop.R

@Composable
internal fun SendMoneyFormSendButton(
    onSend: (String, Double, String) -> Unit,
    amount: Double,
    confirm: MutableState<Boolean>,
    phone: MutableState<String>,
    pin: MutableState<String>,
) {
    // confirm is set false before onSend runs, and the PIN state is emptied afterwards so the
    // entered PIN is not kept.
    Button(
        onClick = { confirm.value = false; onSend(phone.value, amount, pin.value); pin.value = "" },
    ) { Text(stringResource(R.string.send_button)) }
}
