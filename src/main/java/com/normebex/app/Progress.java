/*
 * LinearLayout that inflates R.layout.progress into itself as its children.
 */
package com.normebex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Progress extends LinearLayout {

    public Progress(Context context) {

        // No inflation happens here, so a Progress built in code stays empty.
        super(context);
    }

    public Progress(Context context, AttributeSet attrs) {

        super(context, attrs);

        inflate(getContext(), R.layout.progress, this);
    }
}
