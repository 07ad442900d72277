/*
 * Reads length bytes from offset as an unsigned big-endian number; for example, bytes 0x01 0x02
 * give 258.
 */
package com.melraro.nms.server.netflow;

class Util {
    public static long toNumber(byte[] packet, int offset, int length){
        long number = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++){
            number = ((number << 8) & ~0L) + (packet[i] & 0xFF);
        }
        return number;
    }
    
    private Util(){
    }
}
