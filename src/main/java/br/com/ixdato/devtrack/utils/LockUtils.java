/*
 * Turns the second array element into a four-byte lock code: its four parsed bytes are reversed,
 * checksummed with CRC32, and the checksum is returned.
 */
package br.com.ixdato.devtrack.utils;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class LockUtils {

    public static byte[] getLockCodeFromId(String[] idArray) {

        String id = idArray[1];
        byte[] idByteArray = new byte[4];
        ParserUtils.setByteArrayValue(idByteArray, 0, id);
        byte[] inverseId = new byte[4];
        for (int counter = 0; counter < idByteArray.length; counter++) {
            inverseId[counter] = idByteArray[idByteArray.length - counter - 1];
        }
        CRC32 crc = new CRC32();
        crc.update(inverseId);

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(crc.getValue());
        byte[] crcBytes = buffer.array();

        // The CRC32 value fills the low 32 bits, which sit at indexes 4 to 7 of the big-endian
        // buffer; reading them backwards returns the least-significant byte first.
        return new byte[]{crcBytes[7], crcBytes[6], crcBytes[5], crcBytes[4]};
    }
}
