/*
 * Drives NativeTextHandler once, end to end, under Robolectric. It sets the host activity, calls
 * init, and sends one update that builds a mask, two texts and a clip rect. It then measures and
 * renders a separate text setting, prints the view tree, and tears the overlay down. batch and
 * unity are static so that NativeTextHandlerTest reuses them to build Unity-style arrays and to
 * make each call off the main thread.
 */
package com.elbeza.nativetext;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Unity's part: calls NativeTextHandler from a host thread as Unity's scripts do, runs the
 * UI thread's posted blocks, and prints what came back and the overlay's view tree.
 * Start it with: mvn -q test -Dtest=NativeTextExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeTextExample {
    /** Unity hands each batch over as a JSON array of JSON strings; ' stands for " here. */
    static String batch(String... entries) {
        JSONArray array = new JSONArray();
        // Each entry is put as a string, so the result is an array of JSON text, not of objects:
        // batch("{'id':6}") gives ["{\"id\":6}"].
        for (String entry : entries) array.put(entry.replace('\'', '"'));
        return array.toString();
    }

    /** Runs a call on a host thread, as Unity does, then runs what it posted to the UI thread. */
    static <T> T unity(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get blocks until the call has returned on its own thread and rethrows any exception it
        // threw, wrapped in an ExecutionException, so a failing call fails the run.
        T result = task.get();
        // The blocks the call posted to the main looper run only now, after it has returned, so
        // views change here and not while the call runs.
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        unity(() -> { NativeTextHandler.init(); return null; });

        // A mask, a text at the root, a text inside the mask, and a clip rect over the lower part.
        String layouts = batch("{'id':6,'parentId':0,'type':1,'x':20,'y':100,'w':200,'h':60,'fit':false}",
                "{'id':7,'parentId':0,'type':0,'x':20,'y':20,'w':280,'h':40,'fit':false}",
                "{'id':8,'parentId':6,'type':0,'x':40,'y':110,'w':300,'h':40,'fit':true}",
                "{'id':9,'parentId':0,'type':2,'x':0,'y':300,'w':320,'h':100,'fit':false}");
        String texts = batch("{'id':7,'active':true,'text':'Kiwi and plum','font_size':20,'color':-16777216,"
                        + "'gravity':51,'single_line':true,'line_spacing':0}",
                "{'id':8,'active':true,'text':'Masked pear and fig','font_size':16,'color':-65536,"
                        + "'gravity':51,'single_line':false,'line_spacing':2}");
        // Text 8 is given in overlay coordinates, 40,110. As NativeTextHandlerTest checks, it
        // lands at 20,10 inside mask 6, which sits at 20,100. The remove batch is empty because
        // nothing exists yet.
        unity(() -> { NativeTextHandler.update("[]", layouts, texts); return null; });

        String setting = ("{'text':'Kiwi and plum and pear and fig','font_size':20,'color':-16777216,'gravity':51,"
                + "'single_line':false,'line_spacing':0,'truncate_height':false,'backgroundColor':-1}").replace('\'', '"');
        System.out.println("getDisplayWidth: " + unity(() -> NativeTextHandler.getDisplayWidth(setting)));
        System.out.println("getDisplayHeight at 150: " + unity(() -> NativeTextHandler.getDisplayHeight(setting, 150, 0)));
        // The last argument -1 gives PNG bytes, as the tests check by the byte 'P'. A quality such
        // as 80 gives JPEG bytes instead.
        byte[] png = unity(() -> NativeTextHandler.createViewImage(setting, 150, 0, -1));
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            out.write(png);
        }
        System.out.println("createViewImage: " + png.length + " PNG bytes, written to target/example.png");

        System.out.println("view tree:");
        // android.R.id.content is the activity's content frame, and the overlay is added there as
        // its last child.
        print(activity.findViewById(android.R.id.content), "  ");
        unity(() -> { NativeTextHandler.destroy(); return null; });
        System.out.println("after destroy, content children: "
                + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " id=" + view.getId() + " at "
                + view.getLeft() + "," + view.getTop() + " size " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
