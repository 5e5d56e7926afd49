package org.garbefen.util;

/**
 *  An <code>Emitter</code> refers to one or more observers, and notifies them when
 *  something interesting happens.
 */
public abstract class Emitter
{
    // Listener
    private transient EventListener listener = null;

    /**
     *  Adds a listener so that it will be notified when this emitter emits.
     *  @param listener listener to add
     */
    public void addListener(EventListener listener)
    {
        // The single field holds null, one listener, or a Multicaster; Multicaster.add and remove
        // choose which form it takes.
        this.listener = Multicaster.add(this.listener, listener);
    }

    /**
     *  Removes a listener so that it will no longer be notified when this emitter emits.
     *  @param listener listener to remove
     */
    public void removeListener(EventListener listener)
    {
        this.listener = Multicaster.remove(this.listener, listener);
    }

    /**
     *  Notifies all listeners.  Convenience method calls emit(type, null).
     *  @param type event type
     */
    protected void emit(int type)
    {
        emit(type, null);
    }

    /**
     *  Notifies all listeners.
     *  @param type event type
     *  @param arg optional information about event, or null.
     */
    protected void emit(int type, Object arg)
    {
        if (listener != null) {
            // Every listener receives the same Event instance.
            listener.handleEvent(new Event(this, type, arg));
        }
    }

    /**
     *  Determines if I have any listeners.
     */
    protected boolean hasListener()
    {
        // Lets subclasses skip building costly event data when no one listens.
        return (listener != null);
    }
}
