/*
 * Builds the loading dialog's view in code: a horizontal row with a spinner, then the text as
 * child 1, which UpdateTest reads by index.
 */
package ins.update.loading

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import ins.update.helper.Helper_val

/** The dialog shown while Helper talks to a device: a spinner beside Helper_val's loading text. */
class showLoading : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(TextView(context).apply {
                // The text is read once, when the view is made, so Helper_val's text must be set
                // before the dialog shows.
                text = Helper_val.getTextLoading()
                setPadding(32, 0, 0, 0)
            })
        }
    }
}
