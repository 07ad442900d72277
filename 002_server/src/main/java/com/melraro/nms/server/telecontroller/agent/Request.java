/*
 * Serializes outgoing commands as "@@", the package flag, a length, the comma-separated IMEI,
 * command code and fields, "*", a two-digit hex checksum and CRLF.
 */
package com.melraro.nms.server.telecontroller.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

class Request extends Message {

    private static final String HEADER = "@@";
    private static final String CHECKSUM_SEPARATOR = "*";
    private static final String ENDING_CHARACTERS = "\r\n";

    Request(char packageFlag, String imei, Command command, String... fields) {
        super(packageFlag, imei, command, fields);
    }

    @Override
    public String toString() {
        StringBuilder trailing = new StringBuilder();

        trailing.append(FIELD_SEPARATOR).append(getImei()).append(FIELD_SEPARATOR).append(getCommand().getCode());
        if (!fields.isEmpty()) {
            for (Iterator<String> iterator = fields.iterator(); iterator.hasNext();) {
                String field = iterator.next();
                trailing.append(FIELD_SEPARATOR).append(field);
            }
        }
        trailing.append(CHECKSUM_SEPARATOR);

        // The declared length counts the trailing text plus two checksum digits and CRLF. Example:
        // IMEI "123" with command A10 and no fields gives ",123,A10*" (9 characters), so the
        // length is 13 and the message starts "@@A13".
        int trailingLength = trailing.length() + 4;
        StringBuilder format = new StringBuilder(HEADER.length() + 4 + trailingLength);

        format.append(HEADER).append(getPackageFlag()).append(trailingLength).append(trailing);

        // The checksum covers everything written so far, from the header through the "*".
        long checksum = checksum(format.toString().getBytes());
        String hexChecksum = Long.toHexString(checksum).toUpperCase();
        // The checksum is at most one byte, so one hex digit is padded with a leading zero to keep
        // it at two.
        format.append(hexChecksum.length() == 1 ? "0" : "").append(hexChecksum).append(ENDING_CHARACTERS);

        return format.toString();
    }

    /**
     * Returns this request so that calls can be chained.
     */
    Request addField(String field) {
        fields.add(field);
        return this;
    }

    /**
     * Runs the bytes through Adler32, subtracts one and keeps only the low 8 bits, giving a value
     * from 0 to 255.
     */
    static long checksum(byte[] bytes) {
        CheckedInputStream cis = new CheckedInputStream(new ByteArrayInputStream(bytes), new Adler32());
        try {
            cis.read(new byte[bytes.length]);
        } catch (IOException e) {
        }
        return (long) (cis.getChecksum().getValue() - 1) & 0xFF;
    }

}
