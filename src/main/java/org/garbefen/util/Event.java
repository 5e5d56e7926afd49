/*
 * Holds an event's source, type and optional argument as final fields, with equality and hashing
 * over all three.
 */
package org.garbefen.util;

/**
 *  An event delivered by an emitter to its listeners.
 */
public class Event
{
    // Source object
    public final Object source;
    // Event type
    public final int type;
    // Optional event data
    public final Object arg;

    public int hashCode()
    {
        // A null arg adds nothing to the hash, which matches equals treating two null args as
        // equal.
        int result = source.hashCode() + type;
        if (arg != null) {
            result += arg.hashCode();
        }
        return result;
    }

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof Event)) {
            return false;
        }
        Event e = (Event)o;
        // The source must be non-null, because equals calls source.equals.
        return (type == e.type && source.equals(e.source) &&
            (arg == null? e.arg == null : arg.equals(e.arg)));
    }

    public Event(Object source, int type)
    {
        this(source, type, null);
    }

    public Event(Object source, int type, Object arg)
    {
        this.source = source;
        this.type   = type;
        this.arg    = arg;
    }
}
