/*
 * Top-level message of a validation run, bundling metadata, device identity, per-check results and
 * a list of readings. Jackson reaches all four parts through their getters, so toJson nests each
 * one. buildFromJson rebuilds them through the no-args constructors and setters of each nested
 * type.
 */
package com.pellarel.model.events.validation;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Validation event holding meta data, popper device details, test results and popper data
 */
@SuppressWarnings("UnusedDeclaration")
public class ValidationDataEvent implements Serializable {

    ValidationEventMetaData meta;

    ValidationPopperDevice popperDevice;

    ValidationExtraData extraData;

    /**
     * Neither constructor sets this; it stays null until setData is called, and a null list is
     * written as JSON null.
     */
    List<ValidationData> data;

    public ValidationDataEvent() {
    }

    public ValidationDataEvent(ValidationEventMetaData meta, ValidationPopperDevice popperDevice, ValidationExtraData extraData) {
        this.meta = meta;
        this.popperDevice = popperDevice;
        this.extraData = extraData;
    }

    public ValidationEventMetaData getMeta() {
        return meta;
    }

    public void setMeta(ValidationEventMetaData meta) {
        this.meta = meta;
    }

    public ValidationPopperDevice getPopperDevice() {
        return popperDevice;
    }

    public void setPopperDevice(ValidationPopperDevice popperDevice) {
        this.popperDevice = popperDevice;
    }

    public List<ValidationData> getData() {
        return data;
    }

    public void setData(List<ValidationData> data) {
        this.data = data;
    }

    public String toJson() throws IOException {
        return new ObjectMapper().writeValueAsString(this);
    }

    /**
     * Ignores this instance and returns a fresh event. The nested meta gets whatever created value
     * the JSON holds, not the current time, because Jackson builds it with the no-args
     * constructor.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ValidationDataEvent buildFromJson(String json) throws IOException {
        return new ObjectMapper().readValue(json, ValidationDataEvent.class);
    }

    public ValidationExtraData getExtraData() {
        return extraData;
    }

    public void setExtraData(ValidationExtraData extraData) {
        this.extraData = extraData;
    }


    @Override
    public String toString() {
        return "ValidationDataEvent{" +
                "meta=" + meta +
                ", popperDevice=" + popperDevice +
                ", extraData=" + extraData +
                ", data=" + data +
                '}';
    }
}
