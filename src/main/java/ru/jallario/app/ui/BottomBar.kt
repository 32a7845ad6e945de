/*
 * Draws the app's bottom navigation without holding any state of its own. The caller passes the
 * current tab in and gets taps back through a callback. So the highlight only moves when the
 * caller recomposes with a new selection.
 */
package ru.jallario.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.ui.theme.Palette

// Bottom bar: a divider above a navigation bar with one item per tab, where the
// selected tab is highlighted and a tap reports the chosen tab through onSelect.
@Composable
fun BottomBar(selected: Tab, onSelect: (Tab) -> Unit) {
    // The Column stacks the divider directly above the bar, so the line marks the bar's top edge.
    Column {
        HorizontalDivider(color = Palette.line)
        // Tonal elevation is zero, so the bar draws flat in Palette.card beneath the divider.
        NavigationBar(containerColor = Palette.card, tonalElevation = 0.dp) {
            // Items follow Tab.entries declaration order, and any new Tab constant needs icon and
            // label resources. Only the entry equal to selected is highlighted.
            Tab.entries.forEach { t ->
                NavigationBarItem(
                    selected = t == selected,
                    onClick = { onSelect(t) },
                    icon = { Icon(painterResource(t.icon), null) },
                    label = { Text(stringResource(t.label), style = MaterialTheme.typography.labelSmall) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Palette.accent,
                        selectedTextColor = Palette.accent,
                        indicatorColor = Palette.accentTint,
                        unselectedIconColor = Palette.muted,
                        unselectedTextColor = Palette.muted,
                    ),
                )
            }
        }
    }
}
