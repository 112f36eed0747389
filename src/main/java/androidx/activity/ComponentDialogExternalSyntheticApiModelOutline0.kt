/*
 * Groups static one-line wrappers that each make a single platform call: a cast, a getter, a
 * constructor or a field write. The overloads of m differ only in their parameter types, and they
 * share no state.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

public object ComponentDialogExternalSyntheticApiModelOutline0 {
  @JvmStatic
  public fun m(callback: Any): OnBackInvokedCallback {
    // Throws ClassCastException when callback is not an OnBackInvokedCallback, so callers must
    // pass an object that implements that interface.
    return callback as OnBackInvokedCallback
  }

  @JvmStatic
  public fun m(): InspectionCompanion.UninitializedPropertyMapException {
    return InspectionCompanion.UninitializedPropertyMapException()
  }

  @JvmStatic
  public fun m(dialog: ComponentDialog): OnBackInvokedDispatcher {
    // Returns the dialog's own dispatcher, where back callbacks are registered.
    return dialog.getOnBackInvokedDispatcher()
  }

  @JvmStatic
  public fun m(context: Context, id: String): ShortcutInfo.Builder {
    return ShortcutInfo.Builder(context, id)
  }

  @JvmStatic
  public fun noOp() {
  }

  @JvmStatic
  public fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
    return NotificationChannel(id, name, importance)
  }

  @JvmStatic
  public fun m(intent: Intent): JobWorkItem {
    return JobWorkItem(intent)
  }

  @JvmStatic
  public fun m(configuration: Configuration, colorMode: Int) {
    // The value is written as given, with no range check.
    configuration.colorMode = colorMode
  }

  @JvmStatic
  public fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    // The mode is stored unchanged on the passed params object, which the caller still owns.
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
  }
}
