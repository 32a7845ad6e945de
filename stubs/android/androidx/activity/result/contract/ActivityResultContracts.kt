/*
 * Stands in for androidx.activity.result.contract (ActivityResultContract and
 * ActivityResultContracts.RequestPermission), which the served androidx.activity AAR holds (see
 * androidx/activity/ComponentActivity.kt). Reduced to the permission request the app makes, over
 * the framework's Activity.requestPermissions and onRequestPermissionsResult.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

abstract class ActivityResultContract<I, O> {
    /** The result when it is known without asking, else null. */
    abstract fun getSynchronousResult(context: Context, input: I): O?

    /** Asks [activity]; the answer comes to its onRequestPermissionsResult under [requestCode]. */
    abstract fun start(activity: Activity, input: I, requestCode: Int)

    abstract fun parseResult(grantResults: IntArray): O
}

class ActivityResultContracts private constructor() {
    /** Asks for one runtime permission; the result is whether it is granted. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun getSynchronousResult(context: Context, input: String): Boolean? =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) true else null

        override fun start(activity: Activity, input: String, requestCode: Int) {
            activity.requestPermissions(arrayOf(input), requestCode)
        }

        override fun parseResult(grantResults: IntArray): Boolean =
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    }
}
