package com.pellarel.model.events;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Represents an event that containing popper collected data. The value of `data` is the list of popper data items
 * decoded from the uploaded file.
 */
@SuppressWarnings("UnusedDeclaration")
public class PopperDataEvent extends AbstractDataEvent<PopperDataEvent> implements Serializable {

    /**
     * Null until set; the full constructor does not fill it.
     */
    List<PopperData> data;

    public PopperDataEvent() {
    }

    /**
     * Full constractor
     */
    public PopperDataEvent(EventMetaData meta, PopperDevice popperDevice, MobileDevice mobileDevice, AppSettings appSettings) {
        super(meta, popperDevice, mobileDevice, appSettings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toJson() throws IOException {
        // Writes the inherited meta, device and settings through their getters together with data.
        return new ObjectMapper().writeValueAsString(this);
    }

    /**
     * Returns a new event and leaves this one untouched.
     */
    @Override
    public PopperDataEvent buildFromJson(String json) throws IOException {
        return new ObjectMapper().readValue(json, PopperDataEvent.class);
    }

    @Override
    public String toString() {
        // A null list prints as "null" here, unlike the inherited parts, which print as empty.
        return String.format("PopperDataEvent{data= %s }", this.data)
                + super.toString();
    }

    public List<PopperData> getData() {
        return data;
    }

    public void setData(List<PopperData> data) {
        this.data = data;
    }
}
