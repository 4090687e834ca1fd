/*
 * Wraps the inflated channel cell layout in a FrameLayout so it can be used as a custom view with
 * a title, a frequency text and a selectable container. Every constructor inflates the layout and
 * adds it as the only child, so the three view fields are set before any setter can run.
 */
package com.dalnolio.truedx.android.ui.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dalnolio.truedx.android.R

class ChannelView : FrameLayout {

    private val TAG = ChannelView::class.java.simpleName

    internal lateinit var viewContainer: View
    internal lateinit var tvFrequency: TextView
    internal lateinit var tvTitle: TextView

    constructor(context: Context) : super(context) {
        addView(initView(context , null))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addView(initView(context , attrs))
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        addView(initView(context , attrs))
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        addView(initView(context , attrs))
    }

    /**
     * Inflates with no parent, then caches the three child views that the setters write to; the
     * attrs argument is not read here.
     */
    private fun initView(context: Context, attrs: AttributeSet?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.cell_items_channel ,null)

        viewContainer = view.findViewById(R.id.view_container)
        tvFrequency = view.findViewById(R.id.tv_frequency)
        tvTitle = view.findViewById(R.id.tv_title)

        return view
    }

    /**
     * Changes only the container's selected state and leaves both texts as they are.
     */
    fun setIsSelected(isSelected: Boolean) {
        viewContainer.isSelected = isSelected
    }

    fun setTitleLabel(titleLabel: String) {
        tvTitle.text = titleLabel
        invalidate()
    }

    /**
     * The content label is shown in the frequency text view.
     */
    fun setContentLabel(contentLabel: String) {
        tvFrequency.text = contentLabel
        invalidate()
    }


}
