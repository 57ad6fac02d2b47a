/*
 * Adds itself to the given RelativeLayout when built and removes itself from it on destroy.
 * updateLayout writes x and y into its left and top margins and w and h into its size.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that holds text views, positioned inside its parent by margins. Its children
 * are clipped to its bounds.
 */
public class MaskLayout extends RelativeLayout{
    RelativeLayout parent;
    public MaskLayout(Context context,RelativeLayout layout) {
        super(context);
        parent = layout;
        // Attaching here gives the view layout params from its RelativeLayout parent, which
        // updateLayout later casts.
        parent.addView(this);
    }

    public void destroy(){
        parent.removeView(this);
    }

    public void updateLayout(int x,int y,int w,int h){
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = w;
        layoutParams.height = h;
        // Setting the params again asks the parent for a new layout pass; changing their fields
        // alone would not.
        setLayoutParams(layoutParams);
    }
}
