/*
 * Per-check results of one validation run plus the popper colour, carried as extraData in
 * ValidationDataEvent. It has no JSON methods of its own; Jackson handles it as a nested object
 * through its getters and setters and writes each TestResult by its constant name.
 */
package com.pellarel.model.events.validation;

import java.io.Serializable;

@SuppressWarnings("UnusedDeclaration")
public class ValidationExtraData implements Serializable{

    /**
     * Each check stays null until set, so a check that was never reported differs from
     * UNAVAILABLE, and a null result is written as JSON null. When parsing, the value must match a
     * constant name such as OK exactly, or reading fails.
     */
    TestResult activTest;
    TestResult balanceTest;
    TestResult chargingTest;
    TestResult firmwareTest;
    TestResult leakTest;
    TestResult ledTest;
    TestResult onoffTest;
    /**
     * The only free-text field among the results; any string is accepted without a check.
     */
    String popperColor;
    TestResult videoTest;
    TestResult paintingTest;

    public ValidationExtraData() {
    }

    /**
     * Argument order matches the declaration, with popperColor between onoffTest and videoTest.
     * Nine parameters share the TestResult type, so a swapped pair still compiles.
     */
    public ValidationExtraData(TestResult activTest, TestResult balanceTest, TestResult chargingTest, TestResult firmwareTest, TestResult leakTest, TestResult ledTest, TestResult onoffTest, String popperColor, TestResult videoTest, TestResult paintingTest) {
        this.activTest = activTest;
        this.balanceTest = balanceTest;
        this.chargingTest = chargingTest;
        this.firmwareTest = firmwareTest;
        this.leakTest = leakTest;
        this.ledTest = ledTest;
        this.onoffTest = onoffTest;
        this.popperColor = popperColor;
        this.videoTest = videoTest;
        this.paintingTest = paintingTest;
    }

    public TestResult getActivTest() {
        return activTest;
    }

    public void setActivTest(TestResult activTest) {
        this.activTest = activTest;
    }

    public TestResult getBalanceTest() {
        return balanceTest;
    }

    public void setBalanceTest(TestResult balanceTest) {
        this.balanceTest = balanceTest;
    }

    public TestResult getChargingTest() {
        return chargingTest;
    }

    public TestResult getFirmwareTest() {
        return firmwareTest;
    }

    public void setFirmwareTest(TestResult firmwareTest) {
        this.firmwareTest = firmwareTest;
    }

    public void setChargingTest(TestResult chargingTest) {
        this.chargingTest = chargingTest;
    }

    public TestResult getLeakTest() {
        return leakTest;
    }

    public void setLeakTest(TestResult leakTest) {
        this.leakTest = leakTest;
    }

    public TestResult getLedTest() {
        return ledTest;
    }

    public void setLedTest(TestResult ledTest) {
        this.ledTest = ledTest;
    }

    public TestResult getOnoffTest() {
        return onoffTest;
    }

    public void setOnoffTest(TestResult onoffTest) {
        this.onoffTest = onoffTest;
    }

    public String getPopperColor() {
        return popperColor;
    }

    public void setPopperColor(String popperColor) {
        this.popperColor = popperColor;
    }

    public TestResult getVideoTest() {
        return videoTest;
    }

    public void setVideoTest(TestResult videoTest) {
        this.videoTest = videoTest;
    }

    public TestResult getPaintingTest() {
        return paintingTest;
    }

    public void setPaintingTest(TestResult paintingTest) {
        this.paintingTest = paintingTest;
    }

    /**
     * Prints null for unreported checks and quotes only popperColor.
     */
    @Override
    public String toString() {
        return "ValidationExtraData{" +
                "activTest=" + activTest +
                ", balanceTest=" + balanceTest +
                ", chargingTest=" + chargingTest +
                ", firmwareTest=" + firmwareTest +
                ", leakTest=" + leakTest +
                ", ledTest=" + ledTest +
                ", onoffTest=" + onoffTest +
                ", popperColor='" + popperColor + '\'' +
                ", videoTest=" + videoTest +
                ", paintingTest=" + paintingTest +
                '}';
    }
}
