/*
 * Stand-in for the data file the pump handset holds: writes a .IBF file from the format's layout
 * (records framed by their length and the checksum of their payload), for StandInHandset to
 * carry. settings() writes the records before the logs: versions, pdm version, manufacturing data,
 * basal program names, eeprom settings, eleven profiles and the log header; history(), log() and
 * record() append log records or any payload.
 */
package com.dortalia.fat12;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class StandInIbfFile {
    private final Bytes file = new Bytes();

    /** Payload bytes of a record, written field by field. */
    public static class Bytes extends ByteArrayOutputStream {
        public Bytes u8(int... values) {
            for (int v : values) write(v);
            return this;
        }

        public Bytes be16(int... values) {
            for (int v : values) u8(v >> 8, v);
            return this;
        }

        public Bytes le16(int... values) {
            for (int v : values) u8(v, v >> 8);
            return this;
        }

        public Bytes be32(int... values) {
            for (int v : values) be16(v >> 16, v);
            return this;
        }

        public Bytes le32(int... values) {
            for (int v : values) le16(v, v >> 16);
            return this;
        }

        public Bytes pad(int count) {
            return u8(new int[count]);
        }

        /** Zero-terminated text in a field of size bytes. */
        public Bytes text(String text, int size) {
            byte[] field = new byte[size];
            byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(t, 0, field, 0, Math.min(t.length, size - 1));
            write(field, 0, size);
            return this;
        }

        /** "yyyy-MM-dd HH:mm:ss" as day, month, LE year, second, minute, hour and a pad byte. */
        public Bytes dateTime(String dateTime) {
            String[] f = dateTime.split("[- :]");
            return u8(Integer.parseInt(f[2]), Integer.parseInt(f[1])).le16(Integer.parseInt(f[0]))
                    .u8(Integer.parseInt(f[5]), Integer.parseInt(f[4]), Integer.parseInt(f[3])).pad(1);
        }

        public Bytes bytes(Bytes more) {
            write(more.toByteArray(), 0, more.size());
            return this;
        }
    }

    /** Appends one record: BE length (its own two bytes and the payload), payload, BE checksum. */
    public StandInIbfFile record(Bytes payload) {
        int sum = 0;
        for (byte b : payload.toByteArray()) sum += b & 0xFF;
        file.be16(payload.size() + 2).bytes(payload).be16(sum);
        return this;
    }

    /**
     * ibf version 1.3.2, eng version 2.11.0; basal programs "weekday" (enabled), "weekend", "sick
     * day"; eeprom settings in mg/dL; profiles 11 to 21 whose half-hour values run base + 0 to
     * base + 47 with base = index * 100; a log header describing the history and pump alarm logs.
     */
    public static StandInIbfFile settings() {
        StandInIbfFile f = new StandInIbfFile();
        f.record(new Bytes().be16(1, 3, 2, 2, 11, 0).text("VENDOR", 8).text("HANDSET", 8));
        f.record(new Bytes().be16(2, 7, 0));
        f.record(new Bytes().text("MFG 0042 LINE 3", 16));
        f.record(new Bytes().be16(3, 0, 16).be16(0).text("weekday", 16).be16(1).text("weekend", 16)
                .be16(2).text("sick day", 16));
        f.record(new Bytes().pad(13).le32(5, 1000, 300, 1000).u8(1, 2).pad(4).u8(4).pad(5).u8(1).pad(1)
                .u8(1, 0).pad(8).le32(123456).pad(19).u8(1, 2, 0, 1, 1, 0, 1).le16(70, 80, 140).u8(8)
                .pad(19).u8(0).le32(0x0102));
        for (int index = 11; index <= 21; index++) {
            Bytes profile = new Bytes().u8(index).pad(6).be16(0).le32(3600 * index);
            for (int half = 0; half < 48; half++) profile.le32(index * 100 + half);
            f.record(profile);
        }
        return f.record(new Bytes().u8(1, 0, 0, 0, 2).u8(7, 3).be16(2024).u8(30, 15, 9).pad(1).be16(2)
                .be16(3, 1, 0, 0, 64).be32(1, 40).be16(5, 0, 1, 0, 48).be32(-1, 3));
    }

    /** A log record: the 21-byte header, then rest. */
    public StandInIbfFile log(int logId, int logIndex, String dateTime, Bytes rest) {
        return record(new Bytes().u8(logId).be32(logIndex).be16(21 + rest.size()).be16(0).dateTime(dateTime)
                .le32(600 + logIndex).bytes(rest));
    }

    /** A history log record (log id 3): type, flags, two pad bytes, then detail. */
    public StandInIbfFile history(int logIndex, String dateTime, int type, int flags, Bytes detail) {
        return log(3, logIndex, dateTime, new Bytes().le32(type).le16(flags).pad(2).bytes(detail));
    }

    public byte[] toByteArray() {
        return file.toByteArray();
    }
}
