// Stand-in for the Unity engine's UnityPlayer class, so that the plug-in compiles and runs
// outside the engine. In a Unity app the engine's own class is used and this one is not packaged.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity that the engine runs in; the engine sets it before calling the plug-in. */
    public static Activity currentActivity;
}
