/*
 * Shared Compose building blocks for the app's screens: cards, tags, banners, buttons, a chip, a
 * text field, headers and a loading screen. Shapes and text styles come from MaterialTheme, so
 * these look right only inside the app theme, and colours come from the Kivo palette constants.
 * The two filled buttons share ButtonLabel for their row of icon and text, KivoTopBar uses
 * HeaderIconButton for its back action, and LoadingScreen draws KivoMascot. Apart from LiveDot's
 * running animation, what each one shows comes from its arguments.
 */
package com.dorvetor.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.ui.theme.KivoCoral
import com.dorvetor.app.ui.theme.KivoCoralSoft
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWhite

// ---------- Cards, tags and banners ----------

/**
 * A rounded card, white by default, whose children stack in a column. With onClick the whole card
 * is clickable; a clickable child still takes its own taps first.
 */
@Composable
fun KivoCard(
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    color: Color = KivoWhite,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for the clip and the border, so the 1 dp outline follows the clipped
    // corners.
    val shape = MaterialTheme.shapes.medium
    // Modifier order matters: clip before background rounds the fill, and clickable before padding
    // makes the whole card, padding included, take taps with its ripple clipped to the shape.
    // Without onClick the added Modifier is empty.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color)
            .border(1.dp, KivoLine, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/** A small rounded tag: bg behind, fg for the text, and an optional leading emoji. */
@Composable
fun PillTag(text: String, bg: Color, fg: Color, icon: String? = null) {
    // Clip before background makes a pill. Padding comes after the background, so it stays inside
    // the coloured area.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon there is also no spacer, so the text starts right at the padding.
        if (icon != null) {
            Text(icon, color = fg, fontSize = 11.sp)
            Spacer(Modifier.width(4.dp))
        }
        // One line with an ellipsis keeps every tag the same height in a row of tags.
        Text(
            text,
            color = fg,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A soft coral strip with a warning icon and the error text. */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so outer padding it adds sits outside the clip and fill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(KivoCoralSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decoration only; the message text carries the meaning for accessibility.
        Icon(Icons.Rounded.Warning, contentDescription = null, modifier = Modifier.size(18.dp), tint = KivoCoral)
        Spacer(Modifier.width(8.dp))
        // No line limit: a long message wraps and makes the banner taller.
        Text(message, color = KivoInk, style = MaterialTheme.typography.bodySmall)
    }
}

/** A soft info strip with a leading emoji. */
@Composable
fun InfoBanner(text: String, emoji: String, bg: Color = KivoPurpleSoft) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emoji is sized in sp, so it scales with the user's font size along with the text.
        Text(emoji, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = KivoInk, style = MaterialTheme.typography.bodySmall)
    }
}

/** A small dot that pulses slowly, marking something live. */
@Composable
fun LiveDot(color: Color = KivoMint, size: Dp) {
    // Alpha runs from 0.35 to 1 in 900 ms and back, because of Reverse, so one full pulse takes
    // 1.8 s and the dot never fully disappears.
    val pulse by rememberInfiniteTransition(label = "liveDot").animateFloat(
        0.35f,
        1f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "alpha",
    )
    // The alpha is read in the layer block, so the pulse redraws without recomposing.
    Box(
        Modifier
            .size(size)
            .graphicsLayer { alpha = pulse }
            .clip(CircleShape)
            .background(color),
    )
}

// ---------- Buttons ----------

/**
 * The main filled purple button. icon sits before the label and trailingIcon after it. While
 * loading a spinner replaces the label and taps are ignored.
 */
@Composable
fun KivoPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
) {
    // heightIn keeps at least 52 dp for touch but lets large text grow the button. When enabled is
    // false, the disabled colours apply: purple at 40% behind white at 85%.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(
            containerColor = KivoPurple,
            contentColor = KivoWhite,
            disabledContainerColor = KivoPurple.copy(alpha = 0.4f),
            disabledContentColor = KivoWhite.copy(alpha = 0.85f),
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) {
        if (loading) {
            // The spinner is 20 dp like the icons in ButtonLabel, so swapping label and spinner
            // changes the height little.
            CircularProgressIndicator(Modifier.size(20.dp), color = KivoWhite, strokeWidth = 2.dp)
        } else {
            ButtonLabel(text, icon, trailingIcon)
        }
    }
}

/** The soft counterpart of the primary button: pale purple with dark purple text. */
@Composable
fun KivoSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    // Same minimum height, shape and padding as KivoPrimaryButton, so the two line up side by
    // side. It has no enabled or loading parameter.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(
            containerColor = KivoPurpleSoft,
            contentColor = KivoPurpleDark,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // The secondary button only has a leading icon, so the trailing slot is always null.
        ButtonLabel(text, icon, null)
    }
}

// Icon, label and trailing icon in one line; the colour comes from the button.
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?, trailingIcon: ImageVector?) {
    // These calls go into the Button's row content, so icon, text and trailing icon sit on one
    // line. A spacer appears only beside an icon that is present.
    if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
    }
    // A single line with an ellipsis stops a long label from making the button taller.
    Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    if (trailingIcon != null) {
        Spacer(Modifier.width(8.dp))
        Icon(trailingIcon, contentDescription = null, modifier = Modifier.size(20.dp))
    }
}

/** A round white icon button for headers and top bars. */
@Composable
fun HeaderIconButton(icon: ImageVector, onClick: () -> Unit, tint: Color = KivoInk) {
    // Clip comes before clickable, so the ripple stays round. Role.Button lets accessibility
    // services announce it as a button.
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(KivoWhite)
            .border(1.dp, KivoLine, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 22 dp icon is centred in the 42 dp circle, leaving 10 dp on each side.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
    }
}

/** A selectable chip for a row of equal choices; the selected one is filled purple. */
@Composable
fun KivoChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = MaterialTheme.shapes.small
    // selectable reports the selected state with the radio button role. onClick fires even on the
    // already selected chip, so the caller decides what a repeat tap does and keeps only one
    // selected.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) KivoPurple else KivoWhite)
            .border(1.dp, if (selected) KivoPurple else KivoLine, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // White text on the purple fill when selected, ink on white otherwise.
        Text(
            text,
            color = if (selected) KivoWhite else KivoInk,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ---------- Input ----------

/**
 * An outlined text field on white. One line when maxLines is 1, otherwise it wraps up to
 * maxLines.
 */
@Composable
fun KivoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    label: String? = null,
    maxLines: Int = 1,
) {
    // singleLine is on only for maxLines 1. With maxLines 4 the field wraps and grows to four
    // lines, then scrolls. The label lambda is built only for a non-null label, so null leaves no
    // label slot.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        label = if (label != null) { { Text(label) } } else null,
        placeholder = { Text(placeholder, color = KivoInkSoft) },
        singleLine = maxLines == 1,
        maxLines = maxLines,
        shape = MaterialTheme.shapes.small,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = KivoInk,
            unfocusedTextColor = KivoInk,
            focusedContainerColor = KivoWhite,
            unfocusedContainerColor = KivoWhite,
            focusedBorderColor = KivoPurple,
            unfocusedBorderColor = KivoLine,
            focusedLabelColor = KivoPurple,
            unfocusedLabelColor = KivoInkSoft,
            cursorColor = KivoPurple,
        ),
    )
}

// ---------- Headers and full-screen states ----------

/** A top bar with a back button, a title, an optional subtitle and an optional end action. */
@Composable
fun KivoTopBar(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button is always present, so every top bar needs an onBack.
        HeaderIconButton(Icons.AutoMirrored.Rounded.ArrowBack, onBack)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title column all the width between the back button and the trailing
        // action, so a long title is cut with an ellipsis instead of pushing the action off
        // screen.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = KivoInk,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = KivoInkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The spacer is added only with an action, so without one the title can run to the end
        // padding.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/** The header of a tab screen: a large title, a subtitle and end actions. */
@Composable
fun ScreenHeader(title: String, subtitle: String, actions: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the remaining width and actions keep their natural size at the
        // end. These texts have no line limit, so they wrap.
        Column(Modifier.weight(1f)) {
            Text(title, color = KivoInk, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(12.dp))
        actions()
    }
}

/** Fills the space left under a top bar with the user's mascot and a loading message. */
@Composable
fun LoadingScreen(message: String, characterId: String) {
    // fillMaxSize with centred arrangement places the mascot and message in the middle of whatever
    // space the caller gives; KivoApp uses it as the whole screen while booting.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // characterId goes straight to KivoMascot; KivoApp passes the user's character, or "nova"
        // when no user is loaded.
        KivoMascot(characterId = characterId, size = 140.dp)
        Spacer(Modifier.size(12.dp))
        Text(
            message,
            color = KivoInkSoft,
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
        )
    }
}
