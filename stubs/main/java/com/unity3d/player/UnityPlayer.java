package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage, the call by which Android code
 * answers the game's C# scripts, prints {@code Unity <- object.method(message)} and keeps each
 * message (in that same "object.method(message)" form) for the start example and tests to read.
 */
public class UnityPlayer {
    private static final List<String> MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String entry = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("Unity <- " + entry);
        synchronized (MESSAGES) {
            MESSAGES.add(entry);
        }
    }

    /** The messages sent so far, oldest first, as "object.method(message)". */
    public static List<String> getMessages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }

    public static void clearMessages() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
    }
}
