/*
 * Holds two reusable composable slot lambdas: one that draws nothing and a back-arrow icon.
 */
package ru.jallario.app.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import ru.jallario.app.R
import ru.jallario.app.ui.theme.Palette

internal object SlotContents {
  @JvmField
  val empty: @Composable () -> Unit = @Composable {
    
  }

  @JvmField
  val backIcon: @Composable () -> Unit = @Composable {
    // Tinted with the accent colour; the string resource serves as the accessibility label.
    Icon(
        painter = painterResource(R.drawable.ic_back),
        contentDescription = stringResource(R.string.action_back),
        tint = Palette.accent,
    )
  }
}
