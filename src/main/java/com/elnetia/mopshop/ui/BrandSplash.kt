/*
 * Shows a full-screen branded splash whose animations run one after another in a single coroutine,
 * then calls back so the caller can move on. BrandSplash keeps three Animatables that each go from
 * 0 to 1. It reads their values during composition and inside graphicsLayer blocks, so each frame
 * draws the current progress. Logo and text sizes come from the shorter screen side and are
 * clamped. BrandLogoCard is the white rounded card that frames the logo image, and the splash
 * passes its scale and fade in through the modifier.
 */
package com.elnetia.mopshop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Width-to-height ratio for the logo image; aspectRatio makes the image height equal its width
 * divided by this value.
 */
private const val BRAND_LOGO_RATIO = 1.4277583f

/**
 * Brand splash — the logo scales and fades in, the tagline is typed
 * character-by-character, the subtitle fades in, then [onFinished] is called.
 */
@Composable
fun BrandSplash(onFinished: () -> Unit) {
    val tagline = stringResource(R.string.login_tagline)

    val logoScale = remember { Animatable(0f) }
    val typed = remember { Animatable(0f) }            // 0→1 maps to characters revealed
    val subtitle = remember { Animatable(0f) }

    // The Unit key starts this coroutine once, when the splash enters composition. Each animateTo
    // suspends until it ends, so the steps take 550 + 1300 + 350 + 550 ms, about 2.75 s, before
    // onFinished. If the splash leaves composition first, the coroutine is cancelled and
    // onFinished is not called.
    LaunchedEffect(Unit) {
        logoScale.animateTo(1f, tween(550, easing = FastOutSlowInEasing))
        typed.animateTo(1f, tween(1300, easing = LinearEasing))
        subtitle.animateTo(1f, tween(350))
        delay(550)
        onFinished()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MopTheme.colors.ink, Color(0xFF1E1B4B), Color(0xFF312E81)))),
    ) {
        // Sizes follow the shorter side of the screen
        val side = min(maxWidth, maxHeight)
        // A 400dp side gives a 120dp logo; a 250dp side gives 75, clamped up to 88; a 700dp side
        // gives 210, clamped down to 168.
        val logoHeight = (side.value * 0.30f).coerceIn(88f, 168f).dp
        // A 400dp side gives 24.8sp, which stays inside the 18–30sp range.
        val taglineSize = (side.value * 0.062f).coerceIn(18f, 30f).sp
        // For a 20-character tagline at typed = 0.5, 10 characters are shown. The clamp keeps the
        // count a valid index for take and drop.
        val visibleCount = (tagline.length * typed.value)
            .roundToInt().coerceIn(0, tagline.length)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The card is sized by width, so it is 1.25 × logoHeight wide. Scale grows from 0.6 to
            // 1 while alpha grows from 0 to 1. Because graphicsLayer applies this at draw time,
            // layout does not change during the animation.
            BrandLogoCard(
                height = logoHeight * 1.25f,
                modifier = Modifier.graphicsLayer {
                    scaleX = 0.6f + logoScale.value * 0.4f
                    scaleY = 0.6f + logoScale.value * 0.4f
                    alpha = logoScale.value
                },
            )

            Spacer(Modifier.height(28.dp))

            // Untyped characters stay laid out but transparent so the text doesn't shift
            Text(
                buildAnnotatedString {
                    // take and drop split at the same index, so the whole tagline is always
                    // measured and only its colors change.
                    withStyle(SpanStyle(color = Color.White)) { append(tagline.take(visibleCount)) }
                    withStyle(SpanStyle(color = Color.Transparent)) { append(tagline.drop(visibleCount)) }
                },
                modifier = Modifier.fillMaxWidth(),
                fontSize = taglineSize,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = taglineSize * 1.25f,
                maxLines = 2,
            )

            Spacer(Modifier.height(10.dp))
            // Its alpha is read in graphicsLayer, so the text keeps its space while it is
            // invisible.
            Text(
                stringResource(R.string.splash_subtitle),
                modifier = Modifier.graphicsLayer { alpha = subtitle.value },
                color = Color(0xFFC7D2FE),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Footer pinned to the bottom of the screen
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(bottom = 22.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Text(
                stringResource(R.string.splash_footer),
                color = IndigoLight,
                fontSize = 11.sp,
                letterSpacing = 1.sp,
            )
        }
    }
}

/**
 * The height argument sets the card's width, the 18% corner radius and the 10% padding; the real
 * height comes from the image ratio plus padding. With 150dp, the image is 120dp wide and about
 * 84dp tall, so the card is about 114dp tall.
 */
@Composable
fun BrandLogoCard(
    height: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val shape = RoundedCornerShape(height * 0.18f)
    Box(
        modifier = modifier
            .width(height)
            .clip(shape)
            .background(Color.White)
            .padding(height * 0.10f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fit scales the drawable to fit inside the box that aspectRatio sizes for it.
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(BRAND_LOGO_RATIO),
            contentScale = ContentScale.Fit,
        )
    }
}
