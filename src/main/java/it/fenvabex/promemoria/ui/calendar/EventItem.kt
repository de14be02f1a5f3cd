/*
 * Renders one event as a stateless card. The left column shows the title, the date and time built
 * from dateMillis, and the note and pre-warning badge when they are present. The right side shows
 * a completion icon and the edit and delete buttons. Edit and delete only invoke the lambdas
 * passed in, so the caller decides what happens to the event.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.fenvabex.promemoria.data.EventEntity
import it.fenvabex.promemoria.ui.alarms.PreWarningBadge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun EventItem(
    event: EventEntity,
    onDelete: () -> Unit,
    onEdit: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width the icons leave over, so the icons stay
            // at the end of the row even when the title is long.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = event.title, style = MaterialTheme.typography.titleMedium)
                // dateMillis is read as epoch milliseconds and formatted in the device's default
                // time zone as numeric day/month/year with 24-hour time.
                Text(
                    text = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALIAN).format(Date(event.dateMillis)),
                    style = MaterialTheme.typography.bodyMedium
                )
                // An empty note is skipped entirely, so the card shows no blank line for it.
                if (event.note.isNotEmpty()) {
                    Text(text = event.note, style = MaterialTheme.typography.bodySmall)
                }
                // A pre-warning of zero or less shows neither the spacer nor the badge, so no gap
                // is left under the text.
                if (event.preWarningMinutes > 0) {
                    Spacer(modifier = Modifier.height(4.dp))
                    PreWarningBadge(event.preWarningMinutes)
                }
            }
            // No placeholder is drawn when the event is not completed, so the edit and delete
            // buttons move over into that space.
            if (event.isCompleted) {
                Icon(Icons.Filled.CheckCircle, "Completato", tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Modifica") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Elimina") }
        }
    }
}
