/*
 * Draws native Android text views over the Unity player and measures or renders text for it. init
 * builds two off-screen TextViews for measuring and posts a ClipLayout root into the activity's
 * content view. update stores JSON batches of removals, layouts and text changes, and one posted
 * runnable applies them on the UI thread in that order. Text and mask layouts live in two id-keyed
 * maps and are nested under a parent chosen by parentId. The measuring and image methods reuse the
 * off-screen views and return a size or compressed bitmap bytes. group is null before init's
 * runnable runs and after destroy, and update ignores calls while it is null.
 */
package com.elbeza.nativetext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeTextHandler{
    private static Activity activity;
    /**
     * Set only inside init's UI-thread runnable, so update calls made before that runnable runs
     * are dropped.
     */
    private static ViewGroup group;
    /**
     * Filled and cleared only by runnables posted to the UI thread, so the view tree and these
     * maps change on one thread.
     */
    private static final HashMap<Integer,NativeTextLayout> texts  = new HashMap<>();
    private static final HashMap<Integer,MaskLayout> maskLayouts = new HashMap<>();
    private static float systemFontScale;
    /**
     * Pending batch, replaced by update and nulled by the runnable once each array has been
     * applied.
     */
    private static JSONArray textArray,layoutArray,removeArray;
    /**
     * tempText is used for measuring and tempImageText for rendering. Neither is ever added to the
     * view tree.
     */
    private static TextView tempText,tempImageText;
    private static ClipLayout viewLayout;
    /**
     * Non-null from posting until the batch finishes, so at most one batch runnable is queued at a
     * time.
     */
    private static Runnable runnable;
    /**
     * Returns the styled text drawn into a bitmap of at most width wide, as PNG or JPEG bytes, or
     * null on failure. With truncate_height, height 100 and a line height of 30, the line count is
     * capped at 3. A zero line height throws, and the catch turns that into null.
     */
    public static byte[] createViewImage(String setting,float width, float height,int quality){
        try {
            systemFontScale = activity.getResources().getConfiguration().fontScale;
            JSONObject config = new JSONObject(setting);
            NativeTextLayout.updateText(tempImageText ,config,systemFontScale);
            if (config.getBoolean("truncate_height")){
                int lineHeight = tempImageText.getLineHeight();
                tempImageText.setMaxLines((int)height/lineHeight);
            }
            tempImageText.setBackgroundColor(config.getInt("backgroundColor"));
            // AT_MOST caps the width, and an UNSPECIFIED height lets the view grow to hold every
            // line it keeps.
            tempImageText.measure(View.MeasureSpec.makeMeasureSpec((int)width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int w = tempImageText.getMeasuredWidth();
            int h = tempImageText.getMeasuredHeight();

            // A zero measured side skips drawing and falls through to the null return.
            if (w > 0 && h > 0){
                // The view has no parent, so it must be laid out by hand before it will draw at
                // its measured size.
                tempImageText.layout(0, 0, w, h);
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                tempImageText.layout(tempImageText.getLeft(), tempImageText.getTop(), tempImageText.getRight(),tempImageText.getBottom());
                tempImageText.draw(c);

                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                // A negative quality selects lossless PNG, otherwise JPEG at that quality
                Bitmap.CompressFormat format = (quality < 0)?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG;

                // PNG gets 0 because it is lossless and ignores the quality value.
                b.compress(format, (quality < 0)?0:quality, blob);
                byte[] result = blob.toByteArray();
                blob.reset();
                blob.close();
                b.recycle();
                // Left invisible here; the next NativeTextLayout.updateText call makes it visible
                // again.
                tempImageText.setVisibility(View.INVISIBLE);
                return result;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing before init. group is null again at once, so an init right after it posts a new
     * root that is added once the old one is gone.
     */
    public static void destroy() {
        if (group == null) return;
        final ViewGroup root = group;
        group = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The maps are cleared without calling each layout's destroy. Removing all
                // children of viewLayout is what detaches them.
                texts.clear();
                maskLayouts.clear();
                viewLayout.removeAllViews();
                root.removeView(viewLayout);
                viewLayout = null;
            }
        });
    }

    /**
     * Returns the height the text needs when wrapped to width, or 0 on error. With
     * truncate_height, a text measured at 90 against a height of 60 and a line height of 30
     * reports 30, a single line.
     */
    public static float getDisplayHeight(String setting, float width,float height) {
        try {
            systemFontScale = activity.getResources().getConfiguration().fontScale;
            JSONObject config = new JSONObject(setting);
            NativeTextLayout.updateText(tempText,config,systemFontScale);
            tempText.measure(View.MeasureSpec.makeMeasureSpec((int)width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Color and visibility are set after measuring and do not change the measured size.
            tempText.setTextColor(Color.TRANSPARENT);
            tempText.setVisibility(View.INVISIBLE);
            float h = tempText.getMeasuredHeight();
            if (config.getBoolean("truncate_height") && h > height){
                h = tempText.getLineHeight();
            }
            return h;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * An UNSPECIFIED width imposes no wrap bound, so the result is the width of the text's widest
     * line.
     */
    public static float getDisplayWidth(String setting) {
        try {
            systemFontScale = activity.getResources().getConfiguration().fontScale;
            JSONObject config = new JSONObject(setting);
            NativeTextLayout.updateText(tempText,config,systemFontScale);
            tempText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST));
            tempText.setTextColor(Color.TRANSPARENT);
            tempText.setVisibility(View.INVISIBLE);
            return tempText.getMeasuredWidth();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A parentId of 0, or one that names no known mask, places the view directly in the root clip
     * layout.
     */
    private static RelativeLayout getParent(int parentId){
        RelativeLayout layout = viewLayout;
        if (parentId != 0){
            if (maskLayouts.containsKey(parentId)){
                layout = maskLayouts.get(parentId);
            }
        }
        return layout;
    }

    // Sums the margins of all enclosing layouts up to the root clip layout
    private static Point getParentPosition(RelativeLayout layout){
        RelativeLayout p;
        Point point = new Point(0,0);
        try {
            // If the chain never reaches viewLayout, the cast or a null parent throws, and the sum
            // gathered so far is returned.
            p = (RelativeLayout) layout.getParent();
            while (p != viewLayout){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) p.getLayoutParams();
                point.x += layoutParams.leftMargin;
                point.y += layoutParams.topMargin;
                p = (RelativeLayout) p.getParent();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return point;
    }

    /**
     * The temp views are built on the calling thread. Only the root layout is attached on the UI
     * thread.
     */
    public static void init(){
        if (group != null) return;
        activity = UnityPlayer.currentActivity;

        tempText = new TextView(activity);
        tempText.setTextColor(Color.TRANSPARENT);
        tempText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));

        tempImageText = new TextView(activity);
        tempImageText.setTextColor(Color.TRANSPARENT);
        tempImageText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                group = activity.findViewById(android.R.id.content);
                viewLayout = new ClipLayout(activity);

                group.addView(viewLayout,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * type 0 is a text, 1 is a mask and 2 is a clip rectangle on the root. Unknown text or mask
     * ids are ignored, and destroy detaches the view from its parent before its map entry is
     * dropped.
     */
    private static void removeView(JSONObject config) throws JSONException {
        int id = config.getInt("id");
        int type = config.getInt("type");
        if (type == 0){
            if (!texts.containsKey(id)) return;
            texts.get(id).destroy();
            texts.remove(id);
        }else if (type == 1){
            if (!maskLayouts.containsKey(id)) return;
            maskLayouts.get(id).destroy();
            maskLayouts.remove(id);
        }else if (type == 2){
            viewLayout.removeRect(id);
        }
    }

    /**
     * Each call replaces the pending batch. A parse error leaves the arrays after the failing one
     * at their earlier values. A call made while a batch is being applied waits for it to end.
     */
    public static synchronized void update(String remove, String layout, String text){
        if (group == null) return;

        try {
            removeArray = new JSONArray(remove);
            layoutArray = new JSONArray(layout);
            textArray = new JSONArray(text);

        }catch (Exception e){
            e.printStackTrace();
        }
        // A queued runnable that has not started reads the arrays only when it runs, so it applies
        // the newest ones.
        if (runnable != null) return;

        runnable = new Runnable() {
            @Override
            public void run() {
                // Shares update's lock, so the arrays cannot be replaced while a batch is being
                // applied.
                synchronized (NativeTextHandler.class) {
                    try {
                        // Removals go first, so an id removed and laid out in one batch is
                        // rebuilt. Layouts come before texts, so new text layouts exist before
                        // their text is set.
                        if (removeArray != null){
                            for (int i = 0;i < removeArray.length();i ++){
                                removeView(new JSONObject(removeArray.getString(i)));
                            }
                            removeArray = null;
                        }
                        if(layoutArray != null){
                            for (int i = 0;i < layoutArray.length();i ++){
                                updateView(new JSONObject(layoutArray.getString(i)));
                            }
                            layoutArray = null;
                        }
                        if (textArray != null){
                            // The font scale is read once per batch and passed to every text
                            // update in it.
                            systemFontScale = activity.getResources().getConfiguration().fontScale;
                            for (int i = 0;i < textArray.length();i ++){
                                updateText(new JSONObject(textArray.getString(i)));
                            }
                            textArray = null;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        // Cleared even after an exception, so the next update can post a new
                        // runnable.
                        runnable = null;
                    }
                }
            }
        };
        activity.runOnUiThread(runnable);
    }

    /**
     * Text for an id with no layout yet is skipped. A later batch must carry it again.
     */
    private static void updateText(JSONObject config) throws JSONException {
        int id = config.getInt("id");
        if (!texts.containsKey(id)) return;
        NativeTextLayout text = texts.get(id);
        text.update(config,systemFontScale);
    }

    /**
     * x and y arrive in root coordinates and are turned into margins within the parent. parentId
     * matters only when the view is first created; later values do not move it to another parent.
     */
    private static void updateView(JSONObject config) throws JSONException {
        int id = config.getInt("id");
        int parentId = config.getInt("parentId");
        int type =  config.getInt("type");
        int x = config.getInt("x");
        int y = config.getInt("y");
        int width = config.getInt("w");
        int height = config.getInt("h");
        boolean fit = config.getBoolean("fit");

        Point position;

        if (type == 2){
            viewLayout.setRect(id,x,y,width,height);
        }else if (type == 0){
            NativeTextLayout text = texts.get(id);
            if (text == null){
                text = new NativeTextLayout(activity,getParent(parentId),id,fit);
                texts.put(id,text);
            }
            position = getParentPosition(text);
            // Example: a mask at margins (10,20) in the root holds this text. A requested x of 50
            // and y of 50 become margins of 40 and 30.
            x = x - position.x;
            y = y - position.y;
            text.updateLayout(x,y,width,height);
        }else if (type == 1){
            MaskLayout mask = maskLayouts.get(id);
            if (mask == null){
                mask = new MaskLayout(activity,getParent(parentId));
                mask.setId(id);
                maskLayouts.put(id,mask);
            }
            position = getParentPosition(mask);
            x = x - position.x;
            y = y - position.y;
            mask.updateLayout(x,y,width,height);
        }
    }
}
