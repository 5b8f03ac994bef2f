package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.TestSupport.kiz;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinevo.shtrihksamu.Utils.Codes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The format rules of Utils.Codes that every scan goes through. */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    private static final String KIZ = kiz("04601234567890AbCdEfGh12345");
    private static final String SSCC = "(00)146012345678900017";

    @Test
    public void formatCheckTakesFullKizAndSsccOnly() {
        assertTrue(Codes.checkCodeFLC(KIZ));
        assertTrue(Codes.checkCodeFLC(SSCC));
        assertTrue(Codes.checkCodeKIZ(KIZ) && !Codes.checkCodeKIZ(SSCC));
        assertTrue(Codes.checkCodeSSCC(SSCC) && !Codes.checkCodeSSCC(KIZ));
        // A group separator not yet turned into '~', a short SSCC, letters in an SSCC.
        assertFalse(Codes.checkCodeFLC(KIZ.replace('~', (char) 29)));
        assertFalse(Codes.checkCodeFLC("(00)14601234567890001"));
        assertFalse(Codes.checkCodeFLC("(00)14601234567890001A"));
        assertFalse(Codes.checkCodeFLC("146012345678900017"));
    }

    @Test
    public void findsEachCodeInAScan() {
        assertEquals(List.of(KIZ, SSCC, KIZ), Codes.findCodesInString(KIZ + "\n" + SSCC + " " + KIZ));
        // A code broken over lines is joined again.
        assertEquals(List.of(SSCC), Codes.findCodesInString("xx(00)1460123456\n78900017yy"));
        // Nothing recognised: the cleaned text itself.
        assertEquals(List.of("DOC-2026-0101"), Codes.findCodesInString(" DOC-2026-0101\n"));
    }

    @Test
    public void sgtinOfKizAndSscc() {
        assertEquals("04601234567890AbCdEfGh12345", Codes.getSGTIN(KIZ));
        assertEquals("146012345678900017", Codes.getSGTIN(SSCC));
        assertEquals("other", Codes.getSGTIN("other"));
    }
}
