package com.dalnolio.truedx.android.ui.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class TrueDXTextViewExtralight(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
