package com.melraro.nms.common.licensing;

import com.melraro.nms.common.ObfuscatedString;
import com.melraro.nms.common.SystemUtil;

/**
 * License-related properties and constants
 *
 */
public class Licenses {

    /**
     * Each public String constant is fixed once, at class initialization, from its long array.
     */
    public static final String LICENSE_ID = new ObfuscatedString(
            new long[] { -5594467355504839825L, 9149195108414121274L,
                    -7361938682378370918L, }).toString();

    public static final String LICENSE_DEVICE_COUNT = new ObfuscatedString(
            new long[] { -7737379443105064880L, -5744071456919319316L,
                    1831482455173958210L, -5365433434599388657L, }).toString();

    public static final String LICENSE_INTERFACE_COUNT = new ObfuscatedString(
            new long[] { -2913859505693523047L, -7989734578543150907L,
                    -35364749915219998L, 6324013021618722042L, }).toString();

    public static final String LICENSE_INSTALL_ID = new ObfuscatedString(
            new long[] { -6013178275729531839L, 4099986003868929288L,
                    -4985329371744379549L, 8931667483203298216L, }).toString();

    public static final String HOLDER_NAME = new ObfuscatedString(
            new long[] { -5568732977486613699L, -7912672715801475562L,
                    -812001253164046178L, }).toString();

    public static final String HOLDER_COMPANY = new ObfuscatedString(
            new long[] { 4795639251164273255L, 7216348973762213402L,
                    8839677469568561933L, }).toString();

    public static final String HOLDER_EMAIL = new ObfuscatedString(
            new long[] { -208961185394187269L, -8684802289064245202L,
                    -9222865659141796527L, }).toString();

    public static final String HOLDER_ADDRESS = new ObfuscatedString(
            new long[] { 5325134662208773748L, -7595741014380840085L,
                    -2657652045880791385L, }).toString();

    public static final String HOLDER_COUNTRY = new ObfuscatedString(
            new long[] { 6439954847989889820L, 3879104019937443537L,
                    -8070329406648922321L, }).toString();

    public static final ObfuscatedString KEY_ALIAS = new ObfuscatedString(
            new long[] { 2576365309075326183L, 6462593665003643381L });

    public static final ObfuscatedString CIPHER_PASSWORD = new ObfuscatedString(
            new long[] { -7193883598987546678L, -7903358291218322238L,
                    -1772266371286485560L, 7147755173809492110L,
                    4711759033270669157L, });

    public static final String DEVICE_COUNT_QUERY = new ObfuscatedString(
            new long[] { -5743444030621260871L, 4035897426205299581L,
                    -5157766137712226175L, -230590155275949588L,
                    2349319104510536620L, }).toString();

    public static final String INTERFACE_COUNT_QUERY = new ObfuscatedString(
            new long[] { 4384007383743960589L, -1488724863773499463L,
                    -7697195757018342419L, 7346979673456830553L,
                    -5923034385837212595L, 5582469625085215225L,
                    -7241329950035309728L, -5056906887191840010L, }).toString();

    /**
     * A private table read only by getInstallId, which calls toString on it on every call.
     */
    private static final ObfuscatedString CHARACTERS = new ObfuscatedString(
            new long[] { 5306473705720405300L, 276062916307074066L,
                    -203661164844500787L, 463011667352995192L,
                    1385030981697814649L, -1715242772954668262L,
                    6223102654314846478L, -370662534860458143L,
                    8178879199804845625L, });

    /**
     * Creates the License install ID based on the system's serial number
     * 
     * @return an install ID derived from the system's serial number
     */
    public static String getInstallId() {
        String serialNumber = SystemUtil.getSerialNumber();
        // The ID has exactly one character per serial-number character, so an empty serial number
        // yields an empty ID.
        StringBuilder installId = new StringBuilder(serialNumber.length());
        String characters = CHARACTERS.toString();
        for (int i = 0; i < serialNumber.length(); i++) {
            // The index is the character code times 37, modulo the table length: with a table of
            // length n, 'A' (code 65) picks index 2405 % n. The product stays below 2,500,000, so
            // it cannot overflow, and the index is non-negative and below the table length; the
            // same serial number always gives the same ID.
            installId.append(characters.charAt(
                    serialNumber.charAt(i) * 37 % characters.length()));
        }
        return installId.toString();
    }
}
