/*
 * Cuts every rect in its id-keyed map out of the canvas before its children draw, so no descendant
 * shows inside any of them. setRect replaces the rect under an id and always redraws, while
 * removeRect redraws only if the id was held.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * The overlay's root. It draws its children everywhere except inside the rects it holds, so a
 * part of the game drawn over the native text can hide it.
 */
public class ClipLayout extends RelativeLayout{
    private final HashMap<Integer,Rect> rects = new HashMap<>();
    public ClipLayout(Context context) {
        super(context);
    }

    public void setRect(int id,int x,int y,int w,int h){
        rects.put(id,new Rect(x,y,x + w,y + h));
        invalidate();
    }

    public void removeRect(int id){
        if (rects.remove(id) != null) invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        for (Rect rect : rects.values()){
            // Each DIFFERENCE clip narrows the one before it, so a pixel draws only if it lies
            // outside every rect.
            canvas.clipRect(rect, Region.Op.DIFFERENCE);
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
