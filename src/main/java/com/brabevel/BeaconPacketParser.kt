package com.brabevel

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Reads the iBeacon frame (Apple manufacturer data 0x004C, prefix 0x02 0x15) out of a raw scan
 * record.
 */
object BeaconPacketParser {

    /**
     * Returns the upper-case UUID, major and minor (Short) and tx power (String), or null when the
     * record holds no iBeacon frame.
     */
    @JvmStatic
    fun parseAdvertisement(scanRecord: ByteArray?): Map<String, Any>? {
        if (scanRecord == null) return null
        var i = 0
        // AD structures: length, type, data; a zero length ends the record
        while (i < scanRecord.size) {
            // Kotlin bytes are signed, so the mask is needed. For example, byte 0xC8 reads as -56
            // but means a length of 200.
            val length = scanRecord[i].toInt() and 0xFF
            // The structure ends at index i+length, which must lie inside the record. This keeps
            // every read below in bounds.
            if (length == 0 || i + length >= scanRecord.size) break
            // 26 = type byte + 2 company id bytes (0x4C 0x00, little-endian) + 2 prefix bytes + 21
            // frame bytes.
            if (length >= 26 && scanRecord[i + 1] == 0xFF.toByte() && scanRecord[i + 2] == 0x4C.toByte() &&
                    scanRecord[i + 3] == 0.toByte() && scanRecord[i + 4] == 2.toByte() && scanRecord[i + 5] == 0x15.toByte()) {
                // The 21 frame bytes are 16 of UUID, 2 of major, 2 of minor and 1 of tx power,
                // read big-endian.
                val frame = ByteBuffer.wrap(scanRecord, i + 6, 21)
                val uuid = UUID(frame.long, frame.long).toString().uppercase()
                // Major and minor above 32767 come out negative (0xFFFF gives -1). Tx power is
                // signed, so 0xC5 gives "-59".
                return mapOf("kPTRUuidKey" to uuid, "kPTRMajorKey" to frame.short, "kPTRMinorKey" to frame.short,
                        "kPTRTxPowerKey" to frame.get().toString())
            }
            // Skip the length byte plus the length bytes of type and data.
            i += length + 1
        }
        // Reached on a zero length, a structure running past the end, or no iBeacon frame.
        return null
    }
}
