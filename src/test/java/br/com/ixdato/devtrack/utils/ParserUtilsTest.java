/*
 * Unit tests that pin the expected results of ParserUtils conversions, its AES-128 helpers and the
 * LockUtils lock code. Every test builds its input bytes with the local hex helper, so each one
 * also depends on setByteArrayValue, which hexRoundTripKeepsStringOrder checks on its own.
 */
package br.com.ixdato.devtrack.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ParserUtilsTest {

    /**
     * Half as many bytes as digits, so the input needs an even digit count.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        ParserUtils.setByteArrayValue(bytes, 0, hex);
        return bytes;
    }

    @Test
    public void macAddressForms() {
        assertEquals("5C:CF:7F:0A:1B:2C", ParserUtils.formatMacAddress("5ccf7f0a1b2c"));
        assertEquals("5C:CF:7F:0A:1B:2C", ParserUtils.formatMacAddress("5c-cf-7f-0a-1b-2c"));
        assertEquals("5CCF7F0A1B2C", ParserUtils.cleanMacAddress("5C:CF:7F:0A:1B:2C"));
        // MQTT reports carry the address least significant byte first.
        String mac = ParserUtils.bytesToAddress(hex("FF2C1B0A7FCF5C"), 1);
        // Offset 1 skips the leading FF, the six bytes after it are expected in array order, and
        // invertMacAddress reverses the pairs into display order.
        assertEquals("2C:1B:0A:7F:CF:5C", mac);
        assertEquals("5C:CF:7F:0A:1B:2C", ParserUtils.invertMacAddress(mac));
    }

    @Test
    public void hexRoundTripKeepsStringOrder() {
        byte[] bytes = new byte[5];
        ParserUtils.setByteArrayValue(bytes, 1, "0a1B2c3D");
        assertArrayEquals(new byte[]{0, 0x0A, 0x1B, 0x2C, 0x3D}, bytes);
        assertEquals("0A1B2C3D", ParserUtils.bytesToHex(bytes, 1, 4, false));
        assertEquals("0x1B2C", ParserUtils.bytesToHex(bytes, 2, 2, true));
    }

    @Test
    public void intFormats() {
        byte[] b = hex("FEFF0180");
        // With FE FF 01 80, formats 17 and 33 read FE as 254 and -2, 18 and 34 read the first two
        // bytes low byte first as FFFE and -2, 20 reads all four as 0x8001FFFE, and 98 reads FE FF
        // high byte first.
        assertEquals(0xFE, ParserUtils.getIntValue(b, 0, 17));
        assertEquals(-2, ParserUtils.getIntValue(b, 0, 33));
        assertEquals(0xFFFE, ParserUtils.getIntValue(b, 0, 18));
        assertEquals(-2, ParserUtils.getIntValue(b, 0, 34));
        assertEquals(0x8001FFFE, ParserUtils.getIntValue(b, 0, 20));
        assertEquals(0xFEFF, ParserUtils.getIntValue(b, 0, 98));
        assertEquals(0x180, ParserUtils.decodeUint16BigEndian(b, 2));
        assertEquals(0xFEFF0180L, ParserUtils.decodeUint32BigEndian(b, 0));
        assertEquals("-4 dBm", ParserUtils.parse(hex("FC"), 0, 1, " dBm"));
    }

    @Test
    public void fixedPointMarkers() {
        assertEquals(-128f, ParserUtils.convertFixedPointToFloat(hex("8000"), 0), 0f);
        assertEquals(127f, ParserUtils.convertFixedPointToFloat(hex("7F00"), 0), 0f);
        // The high byte is the signed whole part and the low byte the fraction in 256ths: 0x19 is
        // 25 and 0x80/256 is 0.5, giving 25.5.
        assertEquals(25.5f, ParserUtils.convertFixedPointToFloat(hex("1980"), 0), 0f);
    }

    @Test
    public void eddystoneUrlAndUuid() {
        assertEquals("https://goo.gl/x.com",
                ParserUtils.decodeUri(hex("0003676F6F2E676C2F7807"), 1, 10));
        assertNull(ParserUtils.decodeUri(hex("09"), 0, 1));
        String uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
        assertEquals(UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0").toString(),
                ParserUtils.formatUuid(uuid).toLowerCase());
        // 93784000 ms is 86400000 + 7200000 + 180000 + 4000, that is one day, two hours, three
        // minutes and four seconds.
        assertEquals("1d 2h 3min 4s", ParserUtils.msToCalendar(93784000L, new StringBuilder(), null).toString());
    }

    @Test
    public void aesDecryptsInPlace() {
        // FIPS-197 appendix C.1
        SecretKeySpec key = new SecretKeySpec(hex("00CF3BA3E3CC6CC2887CA4115725F521"), "AES");
        byte[] data = ParserUtils.aes128Encrypt(hex("00112233445566778899AABBCCDDEEFF"), key);
        assertArrayEquals(hex("69C4E0D86A7B0430D8CDB78070B4C55A"), data);
        ParserUtils.aes128decrypt(data, key);
        assertArrayEquals(hex("00112233445566778899AABBCCDDEEFF"), data);
    }

    @Test
    public void lockCodeIsCrcOfReversedIdLowByteFirst() {
        // split leaves the id in element 1 of both arrays, after TAG in the first and after an
        // empty string in the second.
        assertArrayEquals(hex("6062B15B"), LockUtils.getLockCodeFromId("TAGDEV0A1B2C3D".split("DEV")));
        assertArrayEquals(hex("D2876DAF"), LockUtils.getLockCodeFromId("DEV12345678".split("DEV")));
    }
}
