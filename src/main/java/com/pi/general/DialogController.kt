package com.pi.general

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Shows dialog fragments so that at most one is shown under a tag.
 */
class DialogController private constructor() {

    /**
     * Shows the dialog under the tag, replacing one shown under that tag before. Once the
     * fragment manager has saved its state the dialog can't be committed and is dropped.
     */
    fun show(dialogFragment: DialogFragment, fragmentManager: FragmentManager, tag: String) {
        if (fragmentManager.isStateSaved) return
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag(tag)?.let { transaction.remove(it) }
        dialogFragment.show(transaction, tag)
    }

    companion object {
        private val instance = DialogController()

        @JvmStatic
        fun getInstance(): DialogController = instance
    }
}
