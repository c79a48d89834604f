/*
 * Checks the static decoders of ObdSession against fixed adapter replies: trouble codes in both
 * frame layouts, live PID values and readiness status.
 */
package com.fenraren.chatfix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class ObdSessionTest {

    @Test
    public void decodesCodesFromIsoAndCanReplies() {
        // Each code takes two bytes, and their top two bits choose P, C, B or U: 41 23 is C0123,
        // 90 00 is B1000 and C1 00 is U0100, while 00 00 pads the frame and yields no code.
        assertEquals(List.of("P0104", "C0123", "B1000", "U0100"),
                ObdSession.decodeCodes("43 01 04 41 23 90 00\r\n43 C1 00 00 00 00 00", "43"));
        // The 02 after 47 is not read as part of a code, and FF FF gives U3FFF.
        assertEquals(List.of("P0104", "U3FFF"), ObdSession.decodeCodes("47 02 01 04 FF FF", "47"));
    }

    @Test
    public void decodesLivePidsAndSkipsMissingData() {
        // 1A F8 is 6904, and a quarter of that is 1726 rpm.
        assertEquals(1726.0, ObdSession.pidValue("0C", ObdSession.pidBytes("SEARCHING...\r41 0C 1A F8", "0C", 2)), 0);
        assertNull(ObdSession.pidBytes("41 0C 1A", "0C", 2));
        assertNull(ObdSession.pidBytes("NO DATA", "0D", 1));
        assertEquals(50.2, ObdSession.pidValue("04", new int[]{0x80}), 0);
    }

    @Test
    public void decodesReadinessOfSparkAndCompressionEngines() throws Exception {
        assertEquals("{\"mil_on\":true,\"dtc_count\":3,\"monitors\":[{\"name\":\"Misfire\",\"complete\":false},"
                + "{\"name\":\"Catalyst\",\"complete\":true},{\"name\":\"EVAP\",\"complete\":false}]}",
                ObdSession.decodeReadiness(new int[]{0x83, 0x11, 0x05, 0x04}).toString());
        assertEquals("{\"mil_on\":false,\"dtc_count\":0,\"monitors\":[{\"name\":\"NOx\\/SCR\",\"complete\":false}]}",
                ObdSession.decodeReadiness(new int[]{0x00, 0x08, 0x02, 0x02}).toString());
    }
}
