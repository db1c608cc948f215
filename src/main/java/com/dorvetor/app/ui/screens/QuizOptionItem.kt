/*
 * Draws one tappable answer row for a quiz question. Its colours, border width and trailing icon
 * come from three flags, which are worked out from the option index, the chosen index and whether
 * the answer is confirmed. Before confirmation, only the chosen row stands out. After it, the
 * correct row turns mint and a wrongly chosen row turns coral. Taps report the row's index through
 * onSelect, and the caller holds the selected and confirmed state.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dorvetor.app.data.QuizQuestion
import com.dorvetor.app.ui.theme.KivoCoral
import com.dorvetor.app.ui.theme.KivoCoralSoft
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoMintSoft
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite

/*
 One answer option of the current question in the quiz list.
 Once confirmed, the correct answer is marked and, if another was picked,
 that one is marked wrong; it can no longer be tapped.
*/
@Composable
internal fun LazyItemScope.QuizOptionItem(
    index: Int,
    confirmed: Boolean,
    question: QuizQuestion,
    selected: Int?,
    onSelect: (Int) -> Unit,
    letters: List<String>,
) {
    // Once confirmed, the correct row is marked even when nothing or another option was picked;
    // with answer 2 and selected 0, row 2 is correct and row 0 is wrong.
    val isCorrect = confirmed && index == question.answer
    // This needs both a pick and a mismatch, so when selected is null no row is ever marked wrong.
    val isWrong = confirmed && selected == index && index != question.answer
    // This is not tied to confirmed, so a confirmed correct pick is both correct and selected;
    // every when below checks correct first, so mint wins.
    val isSelected = selected == index

    val optShape = RoundedCornerShape(18.dp)
    // Any highlighted state raises the border from 1 dp to 2 dp.
    val optBorder = if (isCorrect || isWrong || isSelected) 2.dp else 1.dp
    val optBorderColor = when {
        isCorrect -> KivoMint
        isWrong -> KivoCoral
        isSelected -> KivoPurple
        else -> KivoLine
    }

    // The same shape is used for clip and border so the fill and outline line up, and the click
    // handler is turned off after confirmation so the choice can no longer change.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(optShape)
            .background(
                when {
                    isCorrect -> KivoMintSoft
                    isWrong -> KivoCoralSoft
                    isSelected -> KivoPurpleSoft
                    else -> KivoWhite
                },
            )
            .border(optBorder, optBorderColor, optShape)
            .clickable(enabled = !confirmed) { onSelect(index) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The letter badge uses the same order as the row: correct, then wrong, then selected,
        // then plain.
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    when {
                        isCorrect -> KivoMint
                        isWrong -> KivoCoral
                        isSelected -> KivoPurple
                        else -> KivoWarm
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The option's letter, or its number when that index has no letter
            Text(
                text = if (index in letters.indices) letters[index] else (index + 1).toString(),
                style = MaterialTheme.typography.labelLarge,
                color = if (!isCorrect && !isWrong && !isSelected) KivoInkSoft else KivoWhite,
            )
        }
        Spacer(Modifier.width(11.dp))
        // index must be a valid position in question.options; weight 1f gives this text the
        // leftover width and pushes any icon to the row's end.
        Text(
            question.options[index],
            style = MaterialTheme.typography.bodyMedium,
            color = KivoInk,
            modifier = Modifier.weight(1f),
        )
        // Plain rows and rows that are only selected get no icon, and neither icon has a content
        // description.
        when {
            isCorrect -> Icon(
                Icons.Rounded.CheckCircle,
                tint = KivoMint,
                modifier = Modifier.size(20.dp),
                contentDescription = null,
            )
            isWrong -> Icon(
                Icons.Rounded.Close,
                tint = KivoCoral,
                modifier = Modifier.size(20.dp),
                contentDescription = null,
            )
        }
    }
}
