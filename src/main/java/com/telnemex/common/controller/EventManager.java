/*
 * Static publish-subscribe bus keyed by event name. Listeners are stored per name in synchronized
 * lists inside a synchronized map. sendEvent queues work on one background thread, which snapshots
 * the listeners currently registered for the name and posts them with the arguments to a Handler.
 * The Handler then calls each listener's onEvent. It is created when the class initializes, so it
 * is bound to that thread's looper, and listeners run there in send order.
 */
package com.telnemex.common.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telnemex.common.MyLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class EventManager {

    private static final String TAG = EventManager.class.getSimpleName();
    /**
     * The static block wraps the map as synchronized, and each list stored in it is synchronized
     * too.
     */
    private static Map<String, List<EventListener>> eventListenerMap = new HashMap<String, List<EventListener>>();

    static {
        eventListenerMap = Collections.synchronizedMap(eventListenerMap);
    }

    /**
     * One worker thread takes the events in the order they were sent, so they are delivered in
     * that order.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public interface EventListener {
        void onEvent(String name, Object... args);
    }

    /**
     * A listener is stored at most once per name, because contains compares with equals.
     */
    public static void registerEventListener(String name, EventListener l) {
        List<EventListener> listeners = eventListenerMap.get(name);
        if (listeners == null) {
            listeners = new ArrayList<EventListener>();
            listeners = Collections.synchronizedList(listeners);
            eventListenerMap.put(name, listeners);
        }
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Removes every entry identical to the listener, not equal to it. An emptied list stays in the
     * map.
     */
    public static void unregisterEventListener(String name, EventListener l) {
        List<EventListener> listeners = eventListenerMap.get(name);
        if (listeners != null) {
            // Iterating a synchronized list needs its lock, as sendEvent copies it on the worker.
            synchronized (listeners) {
                Iterator<EventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    if (it.next() == l) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Removes the listener under every name. The map lock is held while iterating its values view,
     * as a synchronized map requires, and each list's own lock is held while removing from that
     * list.
     */
    public static void unregisterEventListener(EventListener l) {
        Collection<List<EventListener>> listenersList = eventListenerMap.values();
        ListIterator<EventListener> it;
        synchronized (eventListenerMap) {
            for (List<EventListener> listeners : listenersList) {
                synchronized (listeners) {
                    it = listeners.listIterator();
                    while (it.hasNext()) {
                        if (it.next() == l) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    public static void sendEvent(String name, Object... args) {

        MyLog.i(TAG, name + " " + args);

        // Copied to final locals so the anonymous Runnable can capture them.
        final String _name = name;
        final Object[] _args = args;

        // The listener snapshot is taken on the worker thread. A listener registered after the
        // snapshot misses this event, and one unregistered after it still receives the event.
        sender.execute(new Runnable() {
            @Override
            public void run() {

                EventParameter p = new EventParameter();

                ArrayList<EventListener> listeners = new ArrayList<EventListener>();
                List<EventListener> tmpListeners = eventListenerMap.get(_name);
                if (tmpListeners != null) {
                    // addAll takes the synchronized list's array under its lock, so a concurrent
                    // unregister cannot change the copy partway through.
                    listeners.addAll(tmpListeners);
                }
                p.listeners = listeners;
                p.args = _args;

                // The name travels in the message's Bundle, while the args and the listener
                // snapshot travel in msg.obj.
                Message msg = handler.obtainMessage();
                msg.obj = p;
                Bundle bundle = new Bundle();
                bundle.putString("name", _name);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Carries one event's arguments and listener snapshot from the worker thread to the handler.
     */
    private static class EventParameter {
        Object[] args;
        List<EventListener> listeners;
    }

    // Delivers events to the listeners on the handler's thread
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String name = msg.getData().getString("name");
            EventParameter p = (EventParameter)msg.obj;
            Object[] args = p.args;
            List<EventListener> listeners = p.listeners;
            // Listeners run in registration order. An exception thrown by one propagates out of
            // handleMessage and skips the ones after it.
            for (EventManager.EventListener l : listeners) {
                l.onEvent(name, args);
            }
        }
    };
}
