package org.garbefen.util;

/**
 *  An observer that an emitter notifies when something interesting happens.
 */
public interface EventListener
{
    /**
     *  Called by an emitter for each event it emits.
     *  @param e the event
     */
    void handleEvent(Event e);
}
