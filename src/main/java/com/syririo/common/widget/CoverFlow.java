/*
 * A Gallery that adds only the two-argument constructor used by layout inflation, with no
 * behaviour of its own.
 */
package com.syririo.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal strip of song covers.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
