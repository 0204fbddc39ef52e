package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's player, the host that loads the plug-in and can't run here. It prints each
 * message that the game would receive and keeps it, as "object.method(message)", in received.
 */
public class UnityPlayer {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String call = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("UnitySendMessage: " + call);
        received.add(call);
    }
}
