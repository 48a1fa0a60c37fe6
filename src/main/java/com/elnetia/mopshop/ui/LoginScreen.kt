/*
 * Draws the signed-out screen as one scrolling column over a dark gradient: the logo and tagline,
 * then a light card with the intro, the two fields, an error notice when there is a message, and
 * the button. The typed values stay in this composable. The caller owns signingIn and message and
 * decides what the submitted pair means. The keyboard's Done on the password field and the button
 * both call the same lambda, so the two ways of submitting behave alike.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R

/**
 * The sign-in form shown while signed out: e-mail, password with a show/hide toggle, and the
 * sign-in button, which is off and shows progress while [signingIn]. Both fields go to [onSignIn]
 * as typed; the checks are the caller's. [message] is the last sign-in outcome, if any.
 */
@Composable
fun LoginScreen(signingIn: Boolean, message: String?, onSignIn: (String, String) -> Unit) {
    // The app's own palette, for colours the Material scheme does not carry.
    val colors = MopTheme.colors
    // Saveable, so the e-mail survives the activity being recreated, such as after a language
    // change.
    var email by rememberSaveable { mutableStateOf("") }
    // The password is kept out of the saved state.
    var password by remember { mutableStateOf("") }
    // Starts hidden and goes back to hidden whenever this screen is composed afresh.
    var showPassword by remember { mutableStateOf(false) }
    // Reads both fields when it is called, not when it is built, so the latest typed values are
    // sent.
    val signIn = { onSignIn(email, password) }

    // The same dark backdrop as the splash, so the one follows the other without a flash.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.ink, Color(0xFF1E1B4B), Color(0xFF312E81))))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The description comes from resources, so screen readers announce it in the app's
        // language.
        BrandLogoCard(height = 110.dp, contentDescription = stringResource(R.string.login_logo_desc))
        // Gap between the logo and the tagline.
        Spacer(Modifier.height(18.dp))
        // White text, so it stands out on the dark gradient.
        Text(
            stringResource(R.string.login_tagline),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        // Gap before the form card.
        Spacer(Modifier.height(24.dp))
        // The form sits on the surface colour with rounded corners, set apart from the dark
        // backdrop.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
                .padding(20.dp),
        ) {
            // A short intro in the muted text colour.
            Text(stringResource(R.string.login_intro), color = colors.mutedStrong, fontSize = 13.sp, lineHeight = 18.sp)
            // Gap before the fields.
            Spacer(Modifier.height(14.dp))
            // Next on the keyboard moves on to the password field; disabled while a sign-in is
            // running.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text(stringResource(R.string.login_email)) },
                placeholder = { Text(stringResource(R.string.login_email_hint)) },
                singleLine = true,
                enabled = !signingIn,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            )
            // Gap between the two fields.
            Spacer(Modifier.height(10.dp))
            // Masked unless the toggle is on; Done on the keyboard submits just like the button.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.login_password)) },
                singleLine = true,
                enabled = !signingIn,
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { signIn() }),
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) {
                        // The icon and its description name what a tap will do: while the password
                        // is shown, they offer to hide it.
                        Icon(
                            if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = stringResource(
                                if (showPassword) R.string.login_hide_password else R.string.login_show_password
                            ),
                        )
                    }
                },
            )
            // Any non-null message shows the notice, even an empty one, which then shows only the
            // title.
            if (message != null) {
                // The gap appears only together with the notice, so without a message the layout
                // closes up.
                Spacer(Modifier.height(12.dp))
                // Drawn in the danger colours under a fixed failure title.
                InlineNotice(
                    text = message,
                    textColor = colors.danger,
                    backgroundColor = colors.dangerContainer,
                    icon = Icons.Default.ErrorOutline,
                    title = stringResource(R.string.login_failed_title),
                )
            }
            // Gap before the button.
            Spacer(Modifier.height(16.dp))
            // Off while signingIn, so a second tap cannot start another sign-in while one is
            // running.
            Button(
                onClick = signIn,
                enabled = !signingIn,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                // While signing in, the button shows a spinner beside a label, in place of the
                // plain label.
                if (signingIn) {
                    // Drawn in onPrimary so it shows against the button's fill.
                    CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    // Gap between the spinner and its label.
                    Spacer(Modifier.width(10.dp))
                    // The in-progress label, shown only together with the spinner.
                    Text(stringResource(R.string.login_signing_in), fontWeight = FontWeight.SemiBold)
                } else {
                    // The idle label.
                    Text(stringResource(R.string.login_sign_in), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
