/*
 * Builds the app's look in light and dark variants: two Material color schemes, two matching
 * MopColors sets, one variable font, a text scale and corner shapes. MopShopTheme picks the light
 * or dark pair from one flag. It publishes the MopColors set through LocalMopColors and wraps
 * MaterialTheme around the content, so composables below can read both the Material values and the
 * extra MopColors values.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R

/**
 * Public so other screens can use it directly; it is also the light scheme's primary.
 */
val Indigo = Color(0xFF4F46E5)
/**
 * The dark scheme's primary, in place of Indigo.
 */
val IndigoLight = Color(0xFF818CF8)
/**
 * Used as text on light backgrounds and as the dark background itself, so it appears on both sides
 * of the dark and light schemes.
 */
val Ink = Color(0xFF0B1120)

/**
 * MopColors takes its fourteen values by position, so this order must match its constructor; any
 * insertion or reorder shifts every later value.
 */
private val LightMopColors = MopColors(
    Color(0xFF027A48),
    Color(0xFFD1FADF),
    Color(0xFFB54708),
    Color(0xFFFEF0C7),
    Color(0xFFB42318),
    Color(0xFFFEE4E2),
    Color(0xFF175CD3),
    Color(0xFFD1E9FF),
    Color(0xFF64748B),
    Color(0xFF475569),
    Color(0xFFF1F5F9),
    Color(0xFF312E81),
    Color.White,
    Color(0xFFC7D2FE)
)

/**
 * Kept in the same positional order as LightMopColors; the last two values are identical in both
 * sets, so only the first twelve change with the theme.
 */
private val DarkMopColors = MopColors(
    Color(0xFF4ADE80),
    Color(0xFF14532D),
    Color(0xFFFBBF24),
    Color(0xFF78350F),
    Color(0xFFF87171),
    Color(0xFF7F1D1D),
    Color(0xFF93C5FD),
    Color(0xFF1E3A8A),
    Color(0xFF94A3B8),
    Color(0xFFCBD5E1),
    Color(0xFF1E2640),
    Color(0xFF1E1B4B),
    Color.White,
    Color(0xFFC7D2FE)
)

/**
 * Material fields not named here keep the library's light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Indigo,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E7FF),
    onPrimaryContainer = Color(0xFF312E81),
    secondary = Color(0xFF0D9488),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0E7FF),
    onSecondaryContainer = Color(0xFF312E81),
    background = Color(0xFFF4F5FB),
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF475569),
    error = Color(0xFFB91C1C),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF991B1B),
    outline = Color(0xFFE2E8F0),
    outlineVariant = Color(0xFFE2E8F0),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF1F5F9),
    surfaceContainerLow = Color(0xFFF8FAFC)
)

/**
 * Mirrors LightColors field by field, so a slot added to one scheme should also be added here or
 * it falls back to the dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = IndigoLight,
    onPrimary = Ink,
    primaryContainer = Color(0xFF3730A3),
    onPrimaryContainer = Color(0xFFE0E7FF),
    secondary = Color(0xFF2DD4BF),
    onSecondary = Ink,
    secondaryContainer = Color(0xFF3730A3),
    onSecondaryContainer = Color(0xFFE0E7FF),
    background = Ink,
    onBackground = Color(0xFFE5E7EB),
    surface = Color(0xFF131A2E),
    onSurface = Color(0xFFE5E7EB),
    surfaceVariant = Color(0xFF1E2640),
    onSurfaceVariant = Color(0xFFCBD5E1),
    error = Color(0xFFF87171),
    onError = Ink,
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFECACA),
    outline = Color(0xFF2A3350),
    outlineVariant = Color(0xFF2A3350),
    surfaceContainer = Color(0xFF131A2E),
    surfaceContainerHigh = Color(0xFF1E2640),
    surfaceContainerLow = Color(0xFF0F1526)
)

// One variable font, pinned to a weight axis value for each FontWeight
private val MopFont = FontFamily(
    listOf(
        Font(R.font.plus_jakarta_sans, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.plus_jakarta_sans, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(R.font.plus_jakarta_sans, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
        Font(R.font.plus_jakarta_sans, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
        Font(R.font.plus_jakarta_sans, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800)))
    )
)

/**
 * Two passes run in this order: the first changes weights and line heights, and the second sets
 * the font. bodySmall is replaced by a fresh TextStyle with only a 12 sp size and 17 sp line
 * height, so it drops every other default. Because the font pass runs second, bodySmall still ends
 * up with MopFont; swapping the passes would leave it on the default family.
 */
private val MopTypography = Typography().let { baseTypography ->
    baseTypography.copy(
        titleLarge = baseTypography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
        titleMedium = baseTypography.titleMedium.copy(fontWeight = FontWeight.Bold),
        bodyMedium = baseTypography.bodyMedium.copy(lineHeight = 20.sp),
        bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 17.sp),
        labelLarge = baseTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
    )
}.let { typography ->
    // Apply the app font to every text style
    typography.copy(
        displayLarge = typography.displayLarge.copy(fontFamily = MopFont),
        displayMedium = typography.displayMedium.copy(fontFamily = MopFont),
        displaySmall = typography.displaySmall.copy(fontFamily = MopFont),
        headlineLarge = typography.headlineLarge.copy(fontFamily = MopFont),
        headlineMedium = typography.headlineMedium.copy(fontFamily = MopFont),
        headlineSmall = typography.headlineSmall.copy(fontFamily = MopFont),
        titleLarge = typography.titleLarge.copy(fontFamily = MopFont),
        titleMedium = typography.titleMedium.copy(fontFamily = MopFont),
        titleSmall = typography.titleSmall.copy(fontFamily = MopFont),
        bodyLarge = typography.bodyLarge.copy(fontFamily = MopFont),
        bodyMedium = typography.bodyMedium.copy(fontFamily = MopFont),
        bodySmall = typography.bodySmall.copy(fontFamily = MopFont),
        labelLarge = typography.labelLarge.copy(fontFamily = MopFont),
        labelMedium = typography.labelMedium.copy(fontFamily = MopFont),
        labelSmall = typography.labelSmall.copy(fontFamily = MopFont)
    )
}

/**
 * Corner radii grow with each size step: 8, 12, 16, 24 and 32 dp.
 */
private val MopShape = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/**
 * Static, so a new value recomposes the whole provided subtree rather than tracking readers. Code
 * read outside MopShopTheme gets the light set.
 */
val LocalMopColors = staticCompositionLocalOf { LightMopColors }

/**
 * By default it follows the system dark setting; passing darkTheme forces either variant.
 */
@Composable
fun MopShopTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The same flag drives both choices below, so the Material scheme and MopColors never mix
    // light and dark.
    val colorScheme = if (darkTheme) DarkColors else LightColors
    val mopColors = if (darkTheme) DarkMopColors else LightMopColors
    // MopColors is provided outside MaterialTheme, so content sees both.
    CompositionLocalProvider(LocalMopColors provides mopColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = MopShape,
            typography = MopTypography,
            content = content
        )
    }
}
