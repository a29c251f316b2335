package com.pellarel.eco_popper.framework.interfaces;

/**
 * A callback that receives one value.
 */
public interface TAction<T> {
    /**
     * LocManager calls this and ignores the returned Boolean.
     */
    Boolean execute(T data);
}
