/*
 * Parses incoming telecontroller lines into a Message that keeps the raw text and exposes typed
 * views of its fields. Field indexes count from the first field after the command code: 0 is the
 * event code, 1 and 2 the location, 3 the date and 14 the hex port inputs.
 */
package com.melraro.nms.server.telecontroller.agent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

class Response extends Message {

    private static final String FIELD_SEPARATOR = ",";
    private static final String CHECKSUM_SPLIT = "\\*";
    public static final int DATE_FIELD = 3;
    public static final int AD_FIELD = 15;
    /**
     * One formatter instance is shared by every Response.
     */
    private static final SimpleDateFormat TELECONTROLLER_DATE_FORMAT = new SimpleDateFormat("yyMMddHHmmss");

    private final String format;

    Response(String format, char packageFlag, String imei, Command command, String... fields) {
        super(packageFlag, imei, command, fields);
        this.format = format;
    }

    @Override
    public String toString() {
        return format;
    }

    /**
     * Returns null when the event code is not one of the Event constants.
     */
    Event getEvent() {
        return Event.fromCode(getField(0));
    }

    String getLocation() {
        return getField(1) + "," + getField(2);
    }

    /**
     * Takes the low five bits of the hex field, least significant bit first, and inverts them.
     * Example: "03" gives 3 and binary "11", padded to "00011", reversed to "11000", and inverted
     * to "00111".
     */
    String getPortsStatus() {
        int status = Integer.parseInt(getField(14), 16) & 0x1F;
        String binary = Integer.toBinaryString(status);
        StringBuilder portsStatus = new StringBuilder(5).append("00000", 0, 5 - binary.length()).append(binary)
                .reverse();
        return switchBits(portsStatus).toString();
    }

    /**
     * Returns null when the date field does not match yyMMddHHmmss.
     */
    Date getDate() {
        try {
            return TELECONTROLLER_DATE_FORMAT.parse(getField(Response.DATE_FIELD));
        } catch (ParseException e) {
        }
        return null;
    }

    /**
     * Drops the checksum part and splits the rest on commas, keeping empty trailing fields.
     * Element 0 is the header, whose third character is the package flag; element 1 is the IMEI
     * and element 2 the command code. Any failure, including an unknown command code, becomes an
     * IllegalArgumentException that carries the raw text.
     */
    static Response parse(String format) {
        try {
            String[] checksumSplit = format.trim().split(CHECKSUM_SPLIT);
            String[] leading = checksumSplit[0].split(FIELD_SEPARATOR, -1);
            String[] fields = Arrays.copyOfRange(leading, 3, leading.length);
            char packageFlag = leading[0].charAt(2);
            String imei = leading[1];
            Command command = Command.fromCode(leading[2]);
            return new Response(format, packageFlag, imei, command, fields);
        } catch (Exception e) {
            throw new IllegalArgumentException("Incorrect message format : " + format);
        }
    }

    /**
     * Inverts '0' and '1' in place and leaves any other character as it is; the same builder is
     * returned.
     */
    static StringBuilder switchBits(StringBuilder portsStatus) {
        for (int i = 0; i < portsStatus.length(); i++) {
            char bit = portsStatus.charAt(i);
            if (bit == '0') {
                portsStatus.setCharAt(i, '1');
            } else if (bit == '1') {
                portsStatus.setCharAt(i, '0');
            }
        }

        return portsStatus;
    }

    /**
     * Parses one sample line and prints its date, raw text, flag, IMEI, fields and event field.
     */
    public static void main(String[] args) throws Exception {
        Response response = Response
                .parse("$$f145,862170010186508,AAA,2,20.625205,-103.322931,120928140018,V,0,13,0,282,3.1,1587,11845161,2687159,334|20|0853|29BB,0200,01F1|0081||02D5|00FA,*6D");
        System.out.println(response.getDate());

        System.out.println(response.toString());
        System.out.println(response.getPackageFlag());
        System.out.println(response.getImei());
        System.out.println(response.getFields());
        System.out.println(response.getField(0));
    }
}
