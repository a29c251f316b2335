/*
 * Adds a test sequence number and a test type to the shared event metadata. The JSON meta object
 * therefore carries created, type and ver from EventMetaData plus these two keys.
 */
package com.pellarel.model.events.validation;

import com.pellarel.model.events.DataEventType;
import com.pellarel.model.events.EventMetaData;

import java.io.Serializable;

public class ValidationEventMetaData extends EventMetaData implements Serializable {

    // Test sequence number
    int testSequenceNumber;

    // Test type
    String testType;

    public int getTestSequenceNumber() {
        return testSequenceNumber;
    }

    public void setTestSequenceNumber(int testSequenceNumber) {
        this.testSequenceNumber = testSequenceNumber;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public ValidationEventMetaData() {
    }

    /**
     * Fixes the type to VALIDATION_DATA and, through the parent constructor, stamps created with
     * the current UTC time in milliseconds. The no-args constructor instead leaves created at 0
     * and type null.
     */
    public ValidationEventMetaData(int ver, int testSequenceNumber, String testType) {
        super(DataEventType.VALIDATION_DATA, ver);
        this.testSequenceNumber = testSequenceNumber;
        this.testType = testType;
    }

    @Override
    public String toString() {
        return "ValidationEventMetaData{" +
                "testSequenceNumber=" + testSequenceNumber +
                ", testType='" + testType + '\'' + "} " + super.toString();
    }
}
