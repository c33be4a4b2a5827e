/*
 * Stand-in for EasyNDK's bridge between the game's C++ code (not built here) and Java.
 * Receivers are kept by name; CallReceiver is the game side's call into Java; the messages
 * sent to the game are kept, in order, in sentMessages, where the game side reads them.
 */
package com.easyndk.classes;

import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidNDKHelper {

    private static final Map<String, Object> receivers = new HashMap<>();
    public static final List<Map.Entry<String, JSONObject>> sentMessages =
            Collections.synchronizedList(new ArrayList<>());

    public static synchronized void AddNDKReceiver(Object receiver, String name) {
        receivers.put(name, receiver);
    }

    public static synchronized void RemoveNDKReceiver(String name) {
        receivers.remove(name);
    }

    /**
     * Only records the message here, whereas EasyNDK's own bridge passes it on to the game's C++
     * side through a native call.
     */
    public static void SendMessageWithParameters(String name, JSONObject parameters) {
        sentMessages.add(new AbstractMap.SimpleEntry<>(name, parameters));
    }

    /**
     * Runs the public method methodName(JSONObject) of the receiver registered as receiverName;
     * false when no receiver has that name.
     */
    public static boolean CallReceiver(String receiverName, String methodName, JSONObject parameters)
            throws ReflectiveOperationException {
        Object receiver;
        synchronized (AndroidNDKHelper.class) {
            receiver = receivers.get(receiverName);
        }
        if (receiver == null) {
            return false;
        }
        receiver.getClass().getMethod(methodName, JSONObject.class).invoke(receiver, parameters);
        return true;
    }
}
