/*
 * Static helpers turn raw Bluetooth bytes into numbers and display strings, and back: MAC and UUID
 * text forms, hex, integer formats, the Eddystone-URL encoding and AES-128 blocks.
 * formatMacAddress, bytesToAddress and the hex helpers build on one another. getIntValue sends a
 * format code either to the little-endian reader or to the big-endian decoders. No mutable state
 * is kept; only aes128decrypt writes into the array it is given.
 */
package br.com.ixdato.devtrack.utils;

import android.bluetooth.BluetoothGattCharacteristic;

import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte, hex, MAC and Eddystone conversions. Format codes are those of
 * BluetoothGattCharacteristic, plus 98 for an unsigned big-endian 16-bit value.
 */
public final class ParserUtils {

    /**
     * Sits beside the platform format codes in one switch, where a duplicate case label would not
     * compile, so this value must stay distinct from them.
     */
    private static final int FORMAT_UINT16_BIG_ENDIAN = 98;

    /**
     * The scheme prefix byte is the index, so the order must not change: byte 0 selects the first
     * entry.
     */
    private static final String[] URI_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * Bytes 0 to 13 expand to these suffixes by index; decodeUri copies any higher byte as a
     * single character.
     */
    private static final String[] URI_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/",
            ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private ParserUtils() {
    }

    /** Any MAC form (bare, dashed, lower case) to "AA:BB:CC:DD:EE:FF". */
    public static String formatMacAddress(String mac) {
        // Example: "aa-bb-cc-dd-ee-ff" cleans to "aabbccddeeff", is upper-cased, and gets a colon
        // before every pair after the first; an odd trailing digit stays on its own.
        String hex = cleanMacAddress(mac).toUpperCase(Locale.US);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0)
                builder.append(':');
            builder.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return builder.toString();
    }

    public static String cleanMacAddress(String mac) {
        return mac.replaceAll("[:-]", "");
    }

    public static String bytesToAddress(byte[] data, int offset) {
        // Takes six bytes from offset in array order, so an address sent least significant byte
        // first still needs invertMacAddress afterwards.
        return formatMacAddress(bytesToHex(data, offset, 6, false));
    }

    /** Reverses the octet order, for addresses sent least significant byte first. */
    public static String invertMacAddress(String mac) {
        // Expects the colon form: "AA:BB:CC" becomes "CC:BB:AA", and text without colons comes
        // back unchanged.
        String[] octets = mac.split(":");
        StringBuilder builder = new StringBuilder();
        for (int i = octets.length - 1; i >= 0; i--) {
            builder.append(octets[i]);
            if (i > 0)
                builder.append(':');
        }
        return builder.toString();
    }

    /** Upper-case hex; addZeroX puts "0x" in front, for display. */
    public static String bytesToHex(byte[] data, int start, int length, boolean addZeroX) {
        StringBuilder builder = new StringBuilder(addZeroX ? "0x" : "");
        // Reads data[start] to data[start + length - 1]; a range past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = start; i < start + length; i++)
            builder.append(String.format(Locale.US, "%02X", data[i]));
        return builder.toString();
    }

    /** Parses hex two digits a byte, the first pair into dst[offset]. */
    public static void setByteArrayValue(byte[] dst, int offset, String hex) {
        // Stops at the smaller of hex.length() / 2 pairs and the room left in dst, so an odd
        // trailing digit is ignored; "FF" parses to 255, and the cast stores it as -1.
        for (int i = 0; i < hex.length() / 2 && offset + i < dst.length; i++)
            dst[offset + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }

    public static int getIntValue(byte[] data, int offset, int format) {
        switch (format) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
                return data[offset] & 0xFF;
            case BluetoothGattCharacteristic.FORMAT_UINT16:
                // Little-endian: bytes 34 12 give 0x1234.
                return (int) littleEndian(data, offset, 2);
            case BluetoothGattCharacteristic.FORMAT_UINT32:
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                return (int) littleEndian(data, offset, 4);
            case BluetoothGattCharacteristic.FORMAT_SINT8:
                // The byte stays signed, so 0xFF returns -1.
                return data[offset];
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                // The short cast restores the sign: FF FF reads as 65535 and becomes -1.
                return (short) littleEndian(data, offset, 2);
            case FORMAT_UINT16_BIG_ENDIAN:
                return decodeUint16BigEndian(data, offset);
            default:
                throw new IllegalArgumentException("Unknown format " + format);
        }
    }

    /** Signed 8.8 fixed point, big-endian. */
    public static float convertFixedPointToFloat(byte[] data, int offset) {
        // The short cast turns the high bit into a sign: FF 80 is 0xFF80, which is -128 as a
        // short, and -128 / 256 gives -0.5.
        return (short) decodeUint16BigEndian(data, offset) / 256f;
    }

    public static int decodeUint16BigEndian(byte[] data, int offset) {
        // The masks keep both bytes unsigned before they are combined: 12 34 gives 0x1234 = 4660.
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    public static long decodeUint32BigEndian(byte[] data, int offset) {
        // The cast to long comes before the shift, so a high half of 0x8000 or more stays positive
        // instead of turning negative as it would in int arithmetic.
        return (long) decodeUint16BigEndian(data, offset) << 16 | decodeUint16BigEndian(data, offset + 2);
    }

    /** Signed big-endian value of the bytes, followed by unit. */
    public static String parse(byte[] data, int offset, int length, String unit) {
        // Starting from the signed first byte gives sign extension: FF 38 yields -256 | 0x38 =
        // -200, so the result is "-200" followed by unit.
        long value = data[offset];
        for (int i = offset + 1; i < offset + length; i++)
            value = value << 8 | data[i] & 0xFF;
        return value + unit;
    }

    /** Eddystone-URL: a scheme prefix byte, then characters and expansion codes. */
    public static String decodeUri(byte[] data, int offset, int length) {
        // The unsigned check also rejects negative bytes, so once it passes, the index used on the
        // next line is inside URI_SCHEMES.
        if (length < 1 || (data[offset] & 0xFF) >= URI_SCHEMES.length)
            return null;
        StringBuilder builder = new StringBuilder(URI_SCHEMES[data[offset]]);
        for (int i = offset + 1; i < offset + length; i++) {
            int code = data[i] & 0xFF;
            if (code < URI_EXPANSIONS.length)
                builder.append(URI_EXPANSIONS[code]);
            else
                builder.append((char) code);
        }
        return builder.toString();
    }

    /** Appends the elapsed time as days, hours, minutes and seconds. */
    public static StringBuilder msToCalendar(long ms, StringBuilder builder, Calendar calendar) {
        // Example: 3600000 ms is 3600 s, which gives "0d 1h 0min 0s".
        long seconds = ms / 1000;
        return builder.append(seconds / 86400).append("d ").append(seconds / 3600 % 24).append("h ")
                .append(seconds / 60 % 60).append("min ").append(seconds % 60).append("s");
    }

    /** 32 hex digits, with or without hyphens, to the 8-4-4-4-12 form. */
    public static String formatUuid(String uuid) {
        // If the input is not exactly 32 characters once hyphens are removed, the pattern does not
        // match and the hyphen-free string is returned as it is.
        return uuid.replace("-", "")
                .replaceFirst("^(.{8})(.{4})(.{4})(.{4})(.{12})$", "$1-$2-$3-$4-$5");
    }

    /** AES-128/ECB without padding; null on failure. */
    public static byte[] aes128Encrypt(byte[] data, SecretKeySpec key) {
        try {
            // ECB without padding accepts only whole 16-byte blocks; any other length throws a
            // GeneralSecurityException, so the method returns null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Decrypts data in place (callers keep using the same array) and returns it; null on failure. */
    public static byte[] aes128decrypt(byte[] data, SecretKeySpec key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Input and output are the same array, so the caller's bytes are overwritten with the
            // plaintext; a length that is not a multiple of 16 fails and yields null.
            cipher.doFinal(data, 0, data.length, data);
            return data;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static long littleEndian(byte[] data, int offset, int size) {
        // Walks from the last byte back to the first, so data[offset] ends up as the least
        // significant byte.
        long value = 0;
        for (int i = offset + size - 1; i >= offset; i--)
            value = value << 8 | data[i] & 0xFF;
        return value;
    }
}
