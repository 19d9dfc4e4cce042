package com.elvelor.nwm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun LoadingBlock() = Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator()
}

@Composable
fun EmptyState(text: String) = Text(
    text,
    Modifier.fillMaxWidth().background(Color(0xFFF3F6FB), RoundedCornerShape(20.dp)).padding(24.dp),
    color = NwmColors.MutedText,
)

@Composable
fun StatusChip(text: String, color: Color) = Text(
    text,
    Modifier.background(color.copy(alpha = .10f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 5.dp),
    color = color,
    style = MaterialTheme.typography.labelMedium,
    fontWeight = FontWeight.Bold,
)

@Composable
fun SectionTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

/** An error or a notice with its dismiss button; nothing when text is null. */
@Composable
fun Message(text: String?, isError: Boolean, onDismiss: () -> Unit) {
    if (text == null) return
    val color = if (isError) NwmColors.Danger else NwmColors.Green
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = color.copy(alpha = .10f))) {
        Row(Modifier.padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f).padding(vertical = 12.dp), color = color, style = NwmType.BodyStrong.copy(color = color))
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    }
}

/** Previous and next page buttons; hidden while everything fits on one page. */
@Composable
fun Pagination(page: Int, total: Int, pageSize: Int, onPage: (Int) -> Unit) {
    val pages = (total + pageSize - 1) / pageSize
    if (pages <= 1) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton({ onPage(page - 1) }, enabled = page > 1) { Text("Précédent") }
        Text("Page $page / $pages", color = NwmColors.MutedText)
        TextButton({ onPage(page + 1) }, enabled = page < pages) { Text("Suivant") }
    }
}

/** A date typed as AAAA-MM-JJ, the form the server's date filters take. */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) = OutlinedTextField(
    value = value,
    onValueChange = { typed -> onChange(typed.filter { it.isDigit() || it == '-' }.take(10)) },
    modifier = modifier,
    label = { Text(label) },
    placeholder = { Text("AAAA-MM-JJ") },
    singleLine = true,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
)
