/*
 * Applies ViewSizeResolver's size logic to one view and subtree flag. Equality and hashCode cover
 * both fields, so targets for the same view with different flags differ.
 */
package view.size

import android.view.View

class ViewTarget(
        override val view: View,
        override val subtree: Boolean,
) : ViewSizeResolver {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ViewTarget && view == other.view && subtree == other.subtree
    }

    override fun hashCode(): Int {
        return view.hashCode() * 31 + subtree.hashCode()
    }
}
