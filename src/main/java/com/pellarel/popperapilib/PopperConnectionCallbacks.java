package com.pellarel.popperapilib;

/**
 * Just setup this interface as a callback and implement the two methods to know whether popper is already connected
 * or disconnected
 */

public interface PopperConnectionCallbacks
{
    void onPopperConnected();
    void onPopperDisconnected();
}
