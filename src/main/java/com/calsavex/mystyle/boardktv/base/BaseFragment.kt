package com.calsavex.mystyle.boardktv.base

import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments.
 */
open class BaseFragment : Fragment() {

    /**
     * Loads the fragment's data again (its refresh flag was set, or its page button pressed).
     */
    open fun reload() {
    }
}
