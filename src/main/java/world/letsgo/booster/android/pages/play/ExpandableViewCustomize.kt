/*
 * An expandable list view that measures itself to the height of all its rows instead of a bounded
 * height.
 */
package world.letsgo.booster.android.pages.play

import android.content.Context
import android.util.AttributeSet
import android.widget.ExpandableListView

class ExpandableViewCustomize : ExpandableListView {

    constructor(context: Context) : super(context)

    /**
     * Uses AT_MOST with Int.MAX_VALUE shr 2, because a MeasureSpec keeps its mode in the top two
     * bits. The size is therefore the largest value that fits, letting the list take its full
     * content height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //重新定义 测量出高度
        val expandSpec = MeasureSpec.makeMeasureSpec(
            Int.MAX_VALUE shr 2,
            MeasureSpec.AT_MOST
        )

        super.onMeasure(widthMeasureSpec, expandSpec)
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)


}
