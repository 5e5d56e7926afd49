package org.garbefen.util;

import java.util.ArrayList;

/**
 *  Multicasts an event to multiple listeners.
 */
public class Multicaster
    extends ArrayList
    implements EventListener
{
    /**
     *  Delivers an event to all listeners.
     *  @param e the event
     */
    public void handleEvent(Event e)
    {
        // Call toArray to create a copy, so listeners may be added or removed
        // while the event is being delivered.
        EventListener[] array = (EventListener[])this.toArray(prototype);
        // Iterates a snapshot, so listeners added or removed during delivery take effect only from
        // the next event.
        for (int i = 0; i < array.length; ++i) {
            array[i].handleEvent(e);
        }
    }


    /**
     *  Adds a listener to a listener to create a new listener.
     *  @param listener1 first listener or null
     *  @param listener2 second listener
     *  @return new listener which sends events to listener1 and listener2, or
     *          listener2 by itself if listener1 is null.
     */
    public static EventListener add(EventListener listener1, EventListener listener2)
    {
        if (listener1 == null) {
            return listener2;
        }
        if (listener1 instanceof Multicaster) {
            Multicaster mc = (Multicaster) listener1;
            // The existing multicaster is changed in place. Duplicates are kept, so a listener
            // added twice is notified twice.
            mc.add(listener2);
            return listener1;
        }
        Multicaster mc = new Multicaster();
        mc.add(listener1);
        mc.add(listener2);
        return mc;
    }

    /**
     *  Removes a listener from a listener to create a new listener.
     *  @param listener listener
     *  @param toRemove listener to remove, if present
     *  @return new listener which sends events to listener without toRemove.
     */
    public static EventListener remove
        (EventListener listener, EventListener toRemove)
    {
        // Compares by identity. A lone listener that is not toRemove is returned unchanged.
        if (listener == null || listener == toRemove) {
            return null;
        }

        if (listener instanceof Multicaster) {
            Multicaster mc = (Multicaster) listener;
            // ArrayList.remove removes only the first entry equal to toRemove.
            mc.remove(toRemove);
            // Collapses back to a plain listener when one is left. Removing B from [A, B] returns
            // A itself.
            if (mc.size() == 1) {
                return (EventListener) mc.get(0);
            }
            return listener;
        }
        return listener;
    }

    // No construction
    private Multicaster()
    {}

    // Bogus prototype for copies
    private final static EventListener[] prototype = new EventListener[0];
}
