// Stand-in for the AVLoadingIndicatorView library, which no registry reached here serves: a plain
// indeterminate progress indicator.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A plain ProgressBar, without the library's choice of indicator styles.
 */
class AVLoadingIndicatorView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
