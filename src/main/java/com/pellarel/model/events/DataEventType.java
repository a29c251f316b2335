package com.pellarel.model.events;

/**
 * Data event types
 */
public enum DataEventType {

    // popper data
    POPPER_DATA,

    // validation data
    VALIDATION_DATA;
}
