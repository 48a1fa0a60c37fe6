/*
 * Renders an editable card for the shop's profile and turns what is typed into a ProfileEdit for
 * the caller. ShopProfileCard asks the caller to load once and shows a spinner until a profile
 * arrives. It then seeds local text and switch state from the profile, and each field edit clears
 * the shown error. The location can come from OfficeLocator after a runtime permission request, or
 * be typed by hand; either way the two text fields are parsed back through OfficeLocation on every
 * recomposition. Saving checks the name, then the prices, then the coordinates, and calls onSave
 * only when all pass, while the private helpers format and filter prices and open system settings
 * or a map app.
 */
package com.elnetia.mopshop.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.OfficeLocation
import com.elnetia.mopshop.data.OfficeLocator
import com.elnetia.mopshop.data.ProfileDto
import com.elnetia.mopshop.data.ProfileEdit
import kotlinx.coroutines.launch

/**
 * Drops a zero fraction so whole prices read cleanly: 1500.0 gives "1500" while 1.5 stays "1.5",
 * because the value is compared with itself truncated to a Long and widened back.
 */
private fun money(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

/** Parse a typed price, or null when it is not a usable non-negative number.
 *  A blank field is treated as "no price set" by the caller, not as an error. */
private fun priceOf(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it >= 0 && !it.isInfinite() && !it.isNaN() }

/** The shop's own profile: what it prints for, the finishing work it does, and
 *  where it is.
 */
@Composable
fun ShopProfileCard(
    profile: ProfileDto?,
    busy: Boolean,
    onLoad: () -> Unit,
    onSave: (ProfileEdit) -> Unit,
) {
    val context = LocalContext.current
    val colors = MopTheme.colors
    // This scope is tied to this composition, so a location lookup still running is cancelled when
    // the card leaves the screen.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so onLoad runs once when the card enters composition rather than on each
    // recomposition; the card then waits for profile to turn non-null.
    LaunchedEffect(Unit) { onLoad() }

    SectionCard {
        SectionTitle(stringResource(R.string.profile_title))
        Spacer(Modifier.height(10.dp))

        // Copied to a local so the null check smart-casts value for the rest of the lambda.
        val value = profile
        if (value == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.profile_loading),
                    fontSize = 13.sp,
                    color = colors.mutedStrong,
                )
            }
            // Leaves the SectionCard content early, so none of the field state below is created
            // until a profile exists.
            return@SectionCard
        }

        // Re-seed when a fresh copy of the profile arrives.
        var name by remember(value) { mutableStateOf(value.name) }
        // Every remember here is keyed on value, so a profile that differs from the previous one
        // replaces any unsaved edits. A price of zero or less seeds as an empty field rather than
        // "0", and the save button turns a blank back into 0.0; a stored 250.0 seeds as "250".
        var priceBw by remember(value) {
            mutableStateOf(if (value.priceBw > 0) money(value.priceBw) else "")
        }
        var priceColour by remember(value) {
            mutableStateOf(if (value.priceColour > 0) money(value.priceColour) else "")
        }
        var binds by remember(value) { mutableStateOf(value.providesBinding) }
        var bindingPrice by remember(value) {
            mutableStateOf(if (value.bindingPrice > 0) money(value.bindingPrice) else "")
        }
        var laminates by remember(value) { mutableStateOf(value.providesLamination) }
        var laminationPrice by remember(value) {
            mutableStateOf(if (value.laminationPrice > 0) money(value.laminationPrice) else "")
        }
        // Coordinates are shown through OfficeLocation.format and stay blank when the profile has
        // no location.
        var latText by remember(value) {
            mutableStateOf(value.location?.let { OfficeLocation.format(it.latitude) } ?: "")
        }
        var lngText by remember(value) {
            mutableStateOf(value.location?.let { OfficeLocation.format(it.longitude) } ?: "")
        }
        // Locator progress and the save error are re-seeded along with the fields, so a new
        // profile starts them at Idle and no error.
        var locate by remember(value) { mutableStateOf<LocateState>(LocateState.Idle) }
        var error by remember(value) { mutableStateOf<String?>(null) }

        // Recomputed from the two text fields on every recomposition; it drives the warnings, the
        // map button and the location that is saved.
        val typed = OfficeLocation.parse(latText, lngText)
        // True once either coordinate field holds non-blank text, so a lone latitude still counts
        // as an attempt to set a location.
        val half = latText.isNotBlank() || lngText.isNotBlank()

        // Ask the device for its position and fill the coordinates in.
        fun findMe() {
            // Set before the coroutine starts, so the locate button disables at once and a second
            // tap cannot start an overlapping lookup.
            locate = LocateState.Working
            scope.launch {
                // Each outcome maps to one LocateState; only Found writes the coordinate fields,
                // and it replaces whatever was typed there.
                when (val outcome = OfficeLocator.current(context)) {
                    is OfficeLocator.Outcome.Found -> {
                        latText = OfficeLocation.format(outcome.location.latitude)
                        lngText = OfficeLocation.format(outcome.location.longitude)
                        locate = LocateState.Done(outcome.accuracyMeters)
                    }
                    OfficeLocator.Outcome.Denied -> locate = LocateState.Denied
                    OfficeLocator.Outcome.Disabled -> locate = LocateState.Disabled
                    OfficeLocator.Outcome.NoFix -> locate = LocateState.NoFix
                }
            }
        }

        // Runtime permission, requested only at the moment an action needs it.
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { grants ->
            if (grants.values.any { it }) {
                // Either permission is enough: a grant of coarse location alone still starts the
                // lookup.
                findMe()
            } else {
                // Leads to the denied message below, which offers a way into the app's settings
                // page.
                locate = LocateState.Denied
            }
        }

        // ---- name ----
        OutlinedTextField(
            value = name,
            onValueChange = {
                name = it
                error = null
            },
            label = { Text(stringResource(R.string.profile_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(10.dp))

        // ---- printing prices ----
        if (value.pricesMissing) {
            // Driven by the loaded profile's pricesMissing flag, not by the fields being edited,
            // so the warning stays until a new profile arrives.
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    tint = colors.warning,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.profile_prices_missing),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = colors.warning,
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PriceField(
                value = priceBw,
                onChange = { priceBw = it; error = null },
                label = stringResource(R.string.profile_price_bw),
                modifier = Modifier.weight(1f),
            )
            PriceField(
                value = priceColour,
                onChange = { priceColour = it; error = null },
                label = stringResource(R.string.profile_price_colour),
                modifier = Modifier.weight(1f),
            )
        }

        // ---- finishing ----
        SwitchRow(
            title = stringResource(R.string.profile_binding),
            detail = stringResource(R.string.profile_binding_detail),
            checked = binds,
            onChange = { binds = it },
        )
        // Switching binding off only hides the field and keeps its text, but save ignores that
        // text and sends 0.0 while the switch is off.
        if (binds) {
            PriceField(
                value = bindingPrice,
                onChange = { bindingPrice = it; error = null },
                label = stringResource(R.string.profile_binding_price),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        SwitchRow(
            title = stringResource(R.string.profile_lamination),
            detail = stringResource(R.string.profile_lamination_detail),
            checked = laminates,
            onChange = { laminates = it },
        )
        // Same rule as binding: the lamination price is saved only while this switch is on.
        if (laminates) {
            PriceField(
                value = laminationPrice,
                onChange = { laminationPrice = it; error = null },
                label = stringResource(R.string.profile_lamination_price),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(12.dp))
        CardDivider()
        Spacer(Modifier.height(12.dp))

        // ---- location ----
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LocationOn, contentDescription = null, tint = colors.indigo, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.profile_location_title),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(8.dp))

        // Set / not set.
        Row(verticalAlignment = Alignment.Top) {
            // Reflects the saved profile, not the typed coordinates, so it keeps saying not set
            // until a save brings back a profile with a location.
            val set = value.location != null
            Icon(
                imageVector = if (set) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                contentDescription = null,
                tint = if (set) colors.success else colors.warning,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (set) {
                    stringResource(R.string.profile_location_set)
                } else {
                    stringResource(R.string.profile_location_missing)
                },
                fontSize = 12.sp,
                lineHeight = 16.sp,
                color = if (set) colors.success else colors.warning,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.profile_location_help),
            fontSize = 12.sp,
            lineHeight = 17.sp,
            color = colors.mutedStrong,
        )
        Spacer(Modifier.height(10.dp))

        // Fill the coordinates from the device's location.
        Button(
            onClick = {
                if (OfficeLocator.hasPermission(context)) {
                    // Permission is already held, so the system dialog is skipped.
                    findMe()
                } else {
                    // Asks for fine and coarse together; the launcher callback above decides
                    // whether the lookup runs.
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }
            },
            enabled = locate != LocateState.Working,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            if (locate == LocateState.Working) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.profile_finding), fontSize = 13.sp)
                }
            } else {
                Text(stringResource(R.string.profile_use_location))
            }
        }

        // Feedback for the locator.
        when (val current = locate) {
            is LocateState.Done -> {
                // Done with a null accuracy shows nothing, and Idle and Working fall to the empty
                // else branch.
                current.accuracyMeters?.let { accuracy ->
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.profile_location_accuracy, accuracy),
                        fontSize = 12.sp,
                        color = colors.mutedStrong,
                    )
                }
            }
            LocateState.Denied -> {
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.profile_location_denied),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = colors.warning,
                )
                // Opens this app's details page in system settings, where a denied permission can
                // be granted again.
                TextButton(onClick = { openAppSettings(context) }) {
                    Text(stringResource(R.string.profile_open_settings))
                }
            }
            LocateState.Disabled -> {
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.profile_location_disabled),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = colors.warning,
                )
                // Here location services are off for the whole device, so this opens the location
                // settings screen rather than the app's page.
                TextButton(onClick = { openLocationSettings(context) }) {
                    Text(stringResource(R.string.profile_location_open_location_settings))
                }
            }
            LocateState.NoFix -> {
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.profile_location_nofix),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = colors.warning,
                )
            }
            else -> {}
        }
        Spacer(Modifier.height(10.dp))

        // Manual coordinates, as a fallback.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Typing in either coordinate drops the locator back to Idle, which hides the accuracy
            // or failure message from an earlier lookup.
            OutlinedTextField(
                value = latText,
                onValueChange = {
                    latText = it
                    locate = LocateState.Idle
                    error = null
                },
                label = { Text(stringResource(R.string.profile_latitude)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            )
            OutlinedTextField(
                value = lngText,
                onValueChange = {
                    lngText = it
                    locate = LocateState.Idle
                    error = null
                },
                label = { Text(stringResource(R.string.profile_longitude)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
            )
        }

        // The two warnings exclude each other: unparseable text takes priority, and the
        // outside-area note shows only for a location that parsed.
        if (half && typed == null) {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.profile_location_invalid),
                fontSize = 12.sp,
                color = colors.warning,
            )
        } else if (typed != null && !typed.looksLikeTanzania) {
            // Suspicious, but not blocked.
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.profile_location_outside),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                color = colors.warning,
            )
        }

        // Let the shop check the pin on a map.
        if (typed != null) {
            // Uses the typed, unsaved coordinates and name, so the shop can check the pin before
            // saving.
            OutlinedButton(
                onClick = { openMap(context, typed, name) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(stringResource(R.string.profile_view_map))
            }
        }

        // Holds the message from the last failed save; any edit to a text field clears it.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, fontSize = 12.sp, lineHeight = 16.sp, color = colors.warning)
        }
        Spacer(Modifier.height(14.dp))

        // Resolved here because stringResource is composable and cannot be called inside the
        // onClick lambda.
        val errName = stringResource(R.string.profile_err_name)
        val errPrice = stringResource(R.string.profile_err_price)
        val errLocation = stringResource(R.string.profile_location_invalid)

        Button(
            onClick = {
                // Blank prices count as zero; anything else typed must parse.
                val parsedBw = if (priceBw.isBlank()) 0.0 else priceOf(priceBw)
                val parsedColour = if (priceColour.isBlank()) 0.0 else priceOf(priceColour)
                val parsedBinding = if (!binds || bindingPrice.isBlank()) 0.0 else priceOf(bindingPrice)
                val parsedLamination =
                    if (!laminates || laminationPrice.isBlank()) 0.0 else priceOf(laminationPrice)

                when {
                    // Checks run in order and only the first failure is shown: a blank name with a
                    // bad price reports only the name.
                    name.isBlank() -> error = errName
                    // priceOf accepts a comma as the decimal point, so "1,5" saves as 1.5, while
                    // "1.2.3" parses to null and stops the save with the price error.
                    parsedBw == null ||
                        parsedColour == null ||
                        parsedBinding == null ||
                        parsedLamination == null -> error = errPrice
                    // Half-typed coordinates are refused, not silently cleared.
                    half && typed == null -> error = errLocation
                    else -> {
                        // Only this branch reaches onSave; when both coordinate fields are blank
                        // the location check passes and whatever parse returned for them is sent.
                        error = null
                        onSave(
                            ProfileEdit(
                                name = name.trim(),
                                priceBw = parsedBw,
                                priceColour = parsedColour,
                                providesBinding = binds,
                                bindingPrice = parsedBinding,
                                providesLamination = laminates,
                                laminationPrice = parsedLamination,
                                location = typed,
                            ),
                        )
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            // While busy the label becomes a spinner and, through enabled, further taps are
            // blocked.
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.wallet_saving), fontSize = 13.sp)
                }
            } else {
                Text(stringResource(R.string.profile_save))
            }
        }
    }
}

/**
 * Wraps OutlinedTextField with a decimal keyboard and filters every change before passing it up,
 * so the parent state only ever holds digits, '.' and ','.
 */
@Composable
private fun PriceField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
) {
    // Filtering runs before the length cut: typing "12a.5" yields "12.5", and pasting
    // "1,234,567.89" keeps "1,234,567", which priceOf turns into "1.234.567" and rejects at save.
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            // Keep it to a price: digits and decimal separators, at most 9 characters.
            val cleaned = raw.filter { it.isDigit() || it == '.' || it == ',' }.take(9)
            onChange(cleaned)
        },
        label = { Text(label, maxLines = 1) },
        singleLine = true,
        modifier = modifier,
        keyboardOptions =
            KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
    )
}

/**
 * runCatching swallows a failed startActivity, for example when no activity handles the intent, so
 * the tap then does nothing.
 */
private fun openAppSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ),
        )
    }
}

/**
 * Same swallow-on-failure pattern as openAppSettings, aimed at the system location settings
 * screen.
 */
private fun openLocationSettings(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
}

/** Hand the pin to whatever map the phone has, so the shop can check it. */
private fun openMap(context: Context, location: OfficeLocation, name: String) {
    // Builds a geo URI centred on the pin with a labelled query; a blank name becomes "MOP", and
    // the label is URI-encoded so spaces or brackets in the name cannot break the query.
    val uri = Uri.parse(
        "geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}" +
            "(${Uri.encode(name.ifBlank { "MOP" })})",
    )
    // Only a failure of the first startActivity, such as no app handling geo URIs, triggers the
    // web map search; if that also fails, the error is dropped.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure {
        // No map app: fall back to a browser URL.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.google.com/maps/search/?api=1&query=${location.latitude},${location.longitude}",
                )),
            )
        }
    }
}
