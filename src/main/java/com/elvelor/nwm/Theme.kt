/*
 * Holds the app's fixed colours and text styles. NwmTheme puts only Blue (as primary) and Danger
 * (as error) into a light Material 3 scheme. The other NwmColors and the NwmType styles sit
 * outside that scheme, so code has to reference them directly, and a change to the scheme does not
 * reach them.
 */
package com.elvelor.nwm

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object NwmColors {
    val Blue = Color(0xFF285CC4)
    val Rule = Color(0xFFE6EBF3)
    val Danger = Color(0xFFC94949)
    val MutedText = Color(0xFF748198)
    val Green = Color(0xFF087F5B)
    val Gold = Color(0xFF9B6400)
}

object NwmType {
    val BodyStrong = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF172840))
    val Sub = TextStyle(fontSize = 13.sp)
}

/** The app's colours on MaterialTheme: nwm_blue as primary. */
@Composable
fun NwmTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = lightColorScheme(primary = NwmColors.Blue, error = NwmColors.Danger), content = content)
