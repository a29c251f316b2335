package com.pellarel.eco_popper.framework.interfaces;

/**
 * A callback without data, handed to the framework by the screens.
 */
public interface Action {
    /**
     * Takes and returns nothing, so any result must go through fields the callback closes over.
     */
    void execute();
}
