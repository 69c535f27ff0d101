package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.auth.Company
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasTextField

/** Step 2 for a power user: the companies the account may enter, with a search. */
@Composable
fun CompanyPickerScreen(
    companies: List<Company>,
    onSelectCompany: (Company) -> Unit,
    isLoading: Boolean,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onBack: () -> Unit,
    signedInEmail: String?,
) {
    // Rows that would read alike show their schema as well.
    val readAlike = remember(companies) { companiesReadingAlike(companies) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()) {
        SignInStepHeader("Izaberite kompaniju", signedInEmail, onBack)
        AtlasTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = "Pretraga kompanija",
            leadingIcon = { Icon(AppIcons.search, contentDescription = null) },
            trailingIcon = if (searchQuery.isEmpty()) null else {
                { IconButton(onClick = ClearSearchAction(onSearchChange)) { Icon(AppIcons.close, contentDescription = "Obriši pretragu") } }
            },
        )
        Text(
            companyCountLabel(companies.size),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            items(
                count = companies.size,
                key = CompanyItemsKey(CompanyIdSelector, companies),
                contentType = CompanyItemsContentType(CompanyItemsNullKey, companies),
            ) { index -> CompanyItemContent(companies, readAlike, onSelectCompany)(this, index) }
        }
    }
}
