/*
 * Static wrappers that each forward a single call to an Android platform or library object and
 * return its result unchanged, keeping no state of their own. Each method stands alone, so they
 * may be called in any order.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.content.res.TypedArray
import android.support.wearable.view.BoxInsetLayout
import android.util.AttributeSet
import android.view.WindowInsets
import android.window.OnBackInvokedDispatcher
import androidx.coordinatorlayout.widget.CoordinatorLayout

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createJobWorkItem(intent: Intent?) : JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun createShortcutInfoBuilder(context: Context?, id: String?) : ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id);
    }

    @JvmStatic
    fun getRootWindowInsets(boxInsetLayout: BoxInsetLayout): WindowInsets? {
        // Yields null while the layout is not attached to a window.
        return boxInsetLayout.getRootWindowInsets();
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.getOnBackInvokedDispatcher();
    }

    // Intentionally does nothing.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // The assignment replaces the whole colorMode field, so any gamut or HDR bits not present
        // in colorMode are cleared.
        configuration.colorMode = colorMode;
    }

    @JvmStatic
    fun saveAttributeDataForStyleable(coordinatorLayout: CoordinatorLayout, context: Context?, styleable: IntArray?, attributeSet: AttributeSet?, typedArray: TypedArray?, defStyleAttr: Int, defStyleRes: Int) {
        // All seven arguments pass through unchanged, including the default style attribute and
        // resource ids.
        coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
