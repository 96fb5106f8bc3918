package com.pi.general

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A DialogFragment whose dialog is made from the builder that getDialogBuilder hands out: the
 * caller sets message and buttons on it, then shows the fragment.
 */
class SimpleDialogFragment : DialogFragment() {

    private var dialogBuilder: AlertDialog.Builder? = null

    fun getDialogBuilder(context: Context): AlertDialog.Builder =
        dialogBuilder ?: AlertDialog.Builder(context).also { dialogBuilder = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = arguments?.getBoolean(ARG_CANCELABLE, true) ?: true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A recreated fragment has lost its builder and the listeners on it, so it goes away.
        val builder = dialogBuilder ?: run {
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
        val dialog = builder.create()
        if (arguments?.getBoolean(ARG_SHOW_BUTTON_BAR, true) == false) {
            dialog.setOnShowListener {
                listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
                    .forEach { dialog.getButton(it)?.visibility = View.GONE }
            }
        }
        return dialog
    }

    companion object {
        private const val ARG_CANCELABLE = "arg.cancelable"
        private const val ARG_SHOW_BUTTON_BAR = "arg.show_button_bar"

        @JvmStatic
        fun newInstance(isCancelable: Boolean = true, showButtonBar: Boolean = true) = SimpleDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_CANCELABLE, isCancelable)
                putBoolean(ARG_SHOW_BUTTON_BAR, showButtonBar)
            }
        }
    }
}
