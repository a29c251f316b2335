/*
 * Outcome of a single validation check, stored per check in ValidationExtraData.
 */
package com.pellarel.model.events.validation;

public enum TestResult {

    UNAVAILABLE, FAILED, OK;

}
