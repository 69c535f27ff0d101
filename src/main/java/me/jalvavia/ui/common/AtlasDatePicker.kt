package me.jalvavia.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The kit's date picker: a Material date picker opened on [initialDate] (or [transactionDate]).
 * "U redu" hands the picked day to [onDateSelected] (or [onConfirm]) and then closes through
 * [onDismiss]. Days before [earliestDate] or after [latestDate] cannot be picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AtlasDatePickerDialog(
    title: String,
    onDismiss: () -> Unit,
    initialDate: LocalDate? = null,
    transactionDate: LocalDate? = null,
    onDateSelected: ((LocalDate) -> Unit)? = null,
    onConfirm: ((LocalDate) -> Unit)? = null,
    earliestDate: LocalDate? = null,
    latestDate: LocalDate? = null,
) {
    val start = initialDate ?: transactionDate ?: LocalDate.now()
    // The picker works in UTC midnight millis.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = start.utcMillis(),
        selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val day = utcTimeMillis.utcDate()
                return (earliestDate == null || !day.isBefore(earliestDate)) &&
                    (latestDate == null || !day.isAfter(latestDate))
            }
        },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { millis ->
                        val day = millis.utcDate()
                        (onDateSelected ?: onConfirm)?.invoke(day)
                    }
                    onDismiss()
                },
                enabled = state.selectedDateMillis != null,
                content = ComposableLambdas.AtlasDatePickerKt.confirmLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableLambdas.AtlasDatePickerKt.dismissLabel)
        },
    ) {
        DatePicker(
            state = state,
            title = {
                Text(
                    title,
                    modifier = Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            },
        )
    }
}

private fun LocalDate.utcMillis(): Long = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

private fun Long.utcDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
