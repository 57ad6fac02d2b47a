/*
 * Wraps one TextView in a RelativeLayout that joins its parent as soon as it is built. fit chooses
 * between a wrap-content text height and a text that fills the layout. The static updateText
 * applies JSON styling to any TextView, the handler's off-screen measuring views included.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class NativeTextLayout extends RelativeLayout{
    TextView text;
    RelativeLayout parent;
    boolean fit;
    public NativeTextLayout(Context context,RelativeLayout layout,int id,boolean fit) {
        super(context);
        parent = layout;
        this.fit = fit;
        setId(id);
        text = new TextView(getContext());
        // Added without params, so the parent's generated RelativeLayout params are what
        // updateLayout later casts and edits.
        parent.addView(this);
        if (fit){
            addView(text,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        }else{
            addView(text,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        }
    }

    public static void updateText(TextView text, JSONObject config,float fontScale){
        try{
            text.setVisibility(View.VISIBLE);
            text.setText(config.getString("text"));
            // Dividing by the system font scale cancels it: a font_size of 16 at scale 1.25
            // becomes 12.8sp, which renders the same as 16dp.
            text.setTextSize((float) (config.getDouble("font_size") / fontScale));
            text.setTextColor(config.getInt("color"));
            text.setGravity(config.getInt("gravity"));
            text.setSingleLine(config.getBoolean("single_line"));
            // line_spacing is extra space added to each line, with the multiplier kept at 1.
            text.setLineSpacing((float) config.getDouble("line_spacing"),1);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void destroy(){
        removeView(text);
        parent.removeView(this);
    }

    public void update(JSONObject config,float fontScale){
        try{
            if (config.getBoolean("active")){
                updateText(text,config,fontScale);
            }else{
                // An inactive text is hidden but keeps its layout and place in the tree.
                text.setVisibility(INVISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateLayout(int x,int y,int w,int h){
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = w;
        // Fitted layouts keep their wrap-content height
        if (!fit) layoutParams.height = h;
        setLayoutParams(layoutParams);
    }
}
