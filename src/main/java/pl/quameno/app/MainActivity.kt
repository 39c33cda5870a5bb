package pl.quameno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import pl.quameno.app.ui.theme.MnowandroidTheme

/**
 * Full-screen, centred two-line message with 24dp padding. Both lines come from string resources,
 * so the wording lives in the resource files.
 */
@Composable
fun ConfigurationError(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.configuration_error))
        Text(stringResource(R.string.configuration_error_contact_admin))
    }
}

/**
 * Wrapped in the app theme so the preview matches runtime styling.
 */
@Preview(showBackground = true)
@Composable
private fun ConfigurationErrorPreview() {
    MnowandroidTheme { ConfigurationError() }
}
