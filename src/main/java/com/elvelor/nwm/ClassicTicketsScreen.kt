package com.elvelor.nwm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// ═══════════════════════════════════════════════════════════════
// HELPERS
// ═══════════════════════════════════════════════════════════════
// Reformats a "yyyy-MM-dd HH:mm:ss" timestamp; falls back to the raw value if it can't be parsed.
private fun ticketDate(value: String?): String{
        val parsed=runCatching{
            LocalDateTime.parse(value,DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy à HH:mm"))
        }

            // A null value also makes the parse fail and comes back as an empty string; any other
            // unparseable text is shown unchanged.
            return parsed.getOrElse{value ?: ""}
}

/**
 * Unknown states show "À vérifier" instead of failing.
 */
private fun ticketState(value: String):String=
    when(value){
        "PENDING"->"En préparation"
        "READY"->"Prêt à remettre"
        "EXPIRING"->"En cours de suppression"
        "EXPIRED"->"Terminé"
        "DELETED"->"Terminé"
        else->"À vérifier"
    }

@Composable
private fun TicketCredential(label: String,code: String){
    Column(
        modifier=Modifier.fillMaxWidth().padding(vertical=8.dp),
        verticalArrangement=Arrangement.Top,
        horizontalAlignment=Alignment.Start
    ){
        Text(
            text=label,
            color=MaterialTheme.colorScheme.onSurfaceVariant,
            style=MaterialTheme.typography.labelLarge
        )
        // Codes longer than 6 characters switch to 20sp with no letter spacing; a 6-character code
        // stays at 30sp with 2sp spacing.
        Text(
            text=code,
            color=Color(0xFF172840),
            fontSize=if(code.length>6)20.sp else 30.sp,
            fontWeight=FontWeight.Bold,
            fontFamily=FontFamily.Monospace,
            letterSpacing=if(code.length>6)0.sp else 2.sp
        )
    }
}

@Composable
private fun TicketStatePill(state: String){
    // PENDING and EXPIRING share one colour; EXPIRED, DELETED and unknown states all fall to grey.
    val color=when(state){
        "READY"->Color(0xFF087F5B)
        "PENDING"->Color(0xFF9B6400)
        "EXPIRING"->Color(0xFF9B6400)
        else->Color(0xFF637087)
    }

    // Background comes before padding so the 10% tint fills the padded pill.
    Text(
        text=ticketState(state),
        modifier=Modifier
            .background(color.copy(alpha=0.10f),RoundedCornerShape(50))
            .padding(horizontal=10.dp,vertical=5.dp),
        color=color,
        style=MaterialTheme.typography.labelSmall
    )
}
