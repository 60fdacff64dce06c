/*
 * Stand-in for the game engine's com.unity3d.player.UnityPlayer (not the engine): it holds the
 * activity the engine runs in and keeps and prints each message the plug-in sends to the engine.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The activity the engine runs in; the engine (or a test, or the example) sets it. */
    public static Activity currentActivity;

    /** Every message received, in order, as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
