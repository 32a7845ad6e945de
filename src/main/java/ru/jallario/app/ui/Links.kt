package ru.jallario.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import ru.jallario.app.R

// Whitelist: only https and tel are opened; every other scheme is rejected.
private val ALLOWED = setOf("https", "tel")

/** Opens an external link; tel goes to the dialer, https to a viewer. */
fun Context.openExternal(url: String) {
    // Trimmed first so surrounding whitespace does not end up in the parsed scheme.
    val uri = Uri.parse(url.trim())
    // A link without a scheme has a null scheme, which is never in ALLOWED, so it is rejected.
    if (uri.scheme?.lowercase() !in ALLOWED) {
        toast(R.string.error_no_app)
        return
    }
    // ACTION_DIAL only fills in the dialer; the user still places the call.
    val action = if (uri.scheme.equals("tel", true)) Intent.ACTION_DIAL else Intent.ACTION_VIEW
    try {
        startActivity(Intent(action, uri))
    } catch (_: ActivityNotFoundException) {
        toast(R.string.error_no_app)
    }
}

/** Opens an https page in an in-app browser (Custom Tab); other schemes are handed to openExternal. */
fun Context.openInApp(url: String) {
    val uri = Uri.parse(url.trim())
    // Any non-https link, tel included, goes through openExternal's whitelist.
    if (!uri.scheme.equals("https", true)) { openExternal(url); return }
    val tab = CustomTabsIntent.Builder()
        .setShowTitle(true)
        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
        .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(0xFFFFFFFF.toInt()).build())
        .build()
    // With no app to show the tab, openExternal tries a plain intent and toasts if that also
    // fails.
    try { tab.launchUrl(this, uri) } catch (_: ActivityNotFoundException) { openExternal(url) }
}

/**
 * message is a string resource id, not the text itself.
 */
fun Context.toast(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
