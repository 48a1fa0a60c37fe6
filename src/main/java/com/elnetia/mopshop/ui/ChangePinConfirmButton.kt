/*
 * Shows a confirm button for a PIN change that reads four shared text states, passes their current
 * values to onSubmit, then calls onDismiss.
 */
package com.elnetia.mopshop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.elnetia.mopshop.R

@Composable
internal fun ChangePinConfirmButton(
    onSubmit: (String, String, String, String) -> Unit,
    onDismiss: () -> Unit,
    busy: Boolean,
    password: MutableState<String>,
    current: MutableState<String>,
    newPin: MutableState<String>,
    confirm: MutableState<String>,
) {
    // The old PIN or the account password must be given to authorise the change.
    val enabled = !busy && newPin.value.length in 4 .. 6 && confirm.value == newPin.value &&
        (current.value.length in 4 .. 6 || password.value.isNotBlank())
    // onDismiss runs in the same click right after onSubmit returns. Example: newPin and confirm
    // both "1234", current empty and password "x" gives enabled.
    Button(onClick = { onSubmit(password.value, current.value, newPin.value, confirm.value); onDismiss() }, enabled = enabled) {
        Text(stringResource(R.string.wallet_pin_update))
    }
}
