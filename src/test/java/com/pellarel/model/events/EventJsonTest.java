/*
 * Checks that the two event types survive a JSON round trip. Each test fills every nested part of
 * an event (meta data, devices, settings or extra data, and the data list), turns it into text
 * with toJson, and reads that text into a fresh, empty instance through buildFromJson. It then
 * asserts that sample fields from each part come back equal.
 */
package com.pellarel.model.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellarel.model.events.validation.TestResult;
import com.pellarel.model.events.validation.ValidationData;
import com.pellarel.model.events.validation.ValidationDataEvent;
import com.pellarel.model.events.validation.ValidationEventMetaData;
import com.pellarel.model.events.validation.ValidationExtraData;
import com.pellarel.model.events.validation.ValidationPopperDevice;

import java.util.Arrays;

import org.junit.Test;

public class EventJsonTest {

    @Test
    public void popperDataEventRoundTrips() throws Exception {
        // values()[0] takes the first constant whatever it is called, so the check at the end
        // compares the read type with the original's rather than with a literal.
        PopperDataEvent event = new PopperDataEvent(new EventMetaData(DataEventType.values()[0], 1),
                new PopperDevice("3.1", "AA:BB:CC:DD:EE:FF", "1.2"),
                new MobileDevice("android", "15", "phone", "Acme X1", "2.0", "1.0"),
                new AppSettings(2, 30, 2000, 25, 30, 1400));
        // Each record sets different fields, so the data checks also prove that list order is
        // kept: index 0 must hold the temperature and strike, and index 1 the salinity.
        PopperData first = new PopperData();
        first.setSensorTemp(21500);
        first.setStrike(true);
        PopperData second = new PopperData();
        second.setSalinity(420);
        event.setData(Arrays.asList(first, second));

        // buildFromJson is called on a new, empty event, and its return value is what gets
        // checked.
        PopperDataEvent read = new PopperDataEvent().buildFromJson(event.toJson());

        assertEquals("AA:BB:CC:DD:EE:FF", read.getPopperDevice().getId());
        assertEquals("Acme X1", read.getMobileDevice().getDeviceModel());
        assertEquals("1.0", read.getMobileDevice().getSdkVer());
        // 1400 is the last AppSettings argument and the only settings value read back.
        assertEquals(1400, read.getAppSettings().getMaxDatagramBytes());
        assertEquals(event.getMeta().getType(), read.getMeta().getType());
        assertEquals(2, read.getData().size());
        assertEquals(21500, read.getData().get(0).getSensorTemp());
        assertTrue(read.getData().get(0).getStrike());
        assertEquals(420, read.getData().get(1).getSalinity());
    }

    @Test
    public void validationDataEventRoundTrips() throws Exception {
        ValidationExtraData extra = new ValidationExtraData(TestResult.values()[0], TestResult.values()[0],
                TestResult.values()[0], TestResult.values()[0], TestResult.values()[0], TestResult.values()[0],
                TestResult.values()[0], "red", TestResult.values()[0], TestResult.values()[0]);
        ValidationPopperDevice device = new ValidationPopperDevice("3.1", "AA:BB:CC:DD:EE:FF", "1.2", "EXT-1", "PCB-1");
        // The 7 given to the meta data must come back as the test sequence number.
        ValidationDataEvent event = new ValidationDataEvent(new ValidationEventMetaData(1, 7, "factory"), device, extra);
        event.setData(Arrays.asList(new ValidationData(45000, 300, -60, 420, 21000, 3900)));

        ValidationDataEvent read = new ValidationDataEvent().buildFromJson(event.toJson());

        assertEquals("AA:BB:CC:DD:EE:FF", read.getPopperDevice().getMacAddress());
        assertEquals("EXT-1", read.getPopperDevice().getSnExternal());
        assertEquals(7, read.getMeta().getTestSequenceNumber());
        assertEquals("red", read.getExtraData().getPopperColor());
        assertEquals(21000, read.getData().get(0).getSensorTemp());
    }
}
