/*
 * Holds an immutable snapshot of one pen: identity fields decoded from its 8-byte system ID, plus
 * the configuration, internal clock start, dose log and error dose added later. The session
 * creates it with fromByteArray during association. Each package-private set method and
 * withDoseLogSize then returns a new copy with one part replaced, leaving earlier instances as
 * they were. Through the NovoPen interface, getSystemId returns the uid and getSerialNumber the
 * base-32 extension ID.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.DoseLog;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.NovoPenConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class NovoPenNfc implements NovoPen {

    public static final long serialVersionUID = 3;
    /**
     * The eight system ID bytes read as one big-endian long, which fromUid turns back into the
     * same bytes.
     */
    private final long uid;
    private final ByteArray systemIdByteArray;
    private final int companyCode;
    private final int productCode;
    private final String extensionId;
    private final Date lastInternalClockStart;
    private final NovoPenConfiguration novoPenConfiguration;
    private final DoseLogNfc doseLog;
    /**
     * Dose entry handed over by the parser as the log's error dose; it is carried into each copy
     * but left out of equals and toString.
     */
    private final DoseEntry doseLogErrorDose;

    private NovoPenNfc(
            long uid,
            ByteArray systemIdByteArray,
            int companyCode,
            int productCode,
            String extensionId) {
        // A freshly decoded pen starts with an empty dose log and no configuration, clock start or
        // error dose.
        this(uid, systemIdByteArray, companyCode, productCode, extensionId, null, null, new DoseLogNfc(new ArrayList<>(), null), null);
    }

    private NovoPenNfc(
            long uid,
            ByteArray systemIdByteArray,
            int companyCode,
            int productCode,
            String extensionId,
            Date lastInternalClockStart,
            NovoPenConfiguration novoPenConfiguration,
            DoseLogNfc doseLog,
            DoseEntry doseLogErrorDose) {
        this.uid = uid;
        this.systemIdByteArray = systemIdByteArray;
        this.companyCode = companyCode;
        this.productCode = productCode;
        this.extensionId = extensionId;
        this.lastInternalClockStart = lastInternalClockStart;
        this.novoPenConfiguration = novoPenConfiguration;
        this.doseLog = doseLog;
        this.doseLogErrorDose = doseLogErrorDose;
    }

    /**
     * @return A long accommodating the tag uid reported by Android
     */

    public long getUid() {
        return uid;
    }

    /**
     * @return A ByteArray containing the systemId from the 8-byte tag uid reported by Android
     */

    public ByteArray getSystemIdByteArray() {
        return systemIdByteArray;
    }

    /**
     * @return The company code (note: not the system ID) from the tag uid reported by Android
     */

    @Override
    public int getCompanyCode() {
        return companyCode;
    }

    /**
     * @return The product code (note: not the system ID) from the tag uid reported by Android
     */

    @Override
    public int getProductCode() {
        return productCode;
    }

    /**
     * @return The extension ID (note: not the system ID) from the tag uid reported by Android
     */

    public String getExtensionId() {
        return extensionId;
    }

    /**
     * @return True iff the company and product code match those identifying this as a NovoPen device
     */

    public boolean isNovoPenSystemId() {
        // Both codes must match the NovoPen constants; the session rejects any pen for which this
        // is false.
        return companyCode == NOVO_COMPANY_CODE && productCode == NOVOPEN_PRODUCT_CODE;
    }

    @Override
    public int hashCode() {
        // Only the system ID is hashed, while equals also compares configuration and dose log;
        // equal pens share a system ID, so they still hash alike.
        return Objects.hash(systemIdByteArray);
    }

    @Override
    public long getSystemId() {
        return getUid();
    }

    @Override
    public String getSerialNumber() {
        return getExtensionId();
    }

    @Override
    public NovoPenConfiguration getNovoPenConfiguration() {
        return novoPenConfiguration;
    }

    @Override
    public Date getLastInternalClockStart() {
        return lastInternalClockStart;
    }

    @Override
    public DoseEntry getDoseLogErrorDose() {
        return doseLogErrorDose;
    }

    /**
     * Sets configuration and clock start together, because the clock start is derived from the
     * same association's RTC.
     */
    NovoPenNfc setNovoPenConfiguration(NovoPenConfiguration novoPenConfiguration, Date lastInternalClockStart) {
        return new NovoPenNfc(uid, systemIdByteArray, companyCode, productCode, extensionId, lastInternalClockStart, novoPenConfiguration, doseLog, doseLogErrorDose);
    }

    NovoPenNfc setDoseLog(DoseLogNfc doseLog) {
        return new NovoPenNfc(uid, systemIdByteArray, companyCode, productCode, extensionId, lastInternalClockStart, novoPenConfiguration, doseLog, doseLogErrorDose);
    }

    NovoPenNfc setDoseLogErrorDose(DoseEntry doseLogErrorDose) {
        return new NovoPenNfc(uid, systemIdByteArray, companyCode, productCode, extensionId, lastInternalClockStart, novoPenConfiguration, doseLog, doseLogErrorDose);
    }

    /**
     * Keeps the pen unchanged when there is no dose log; otherwise the log applies the size and
     * the result goes into a new copy.
     */
    public NovoPenNfc withDoseLogSize(DoseLogSize doseLogSize) {
        if (doseLog != null) {
            DoseLogNfc updatedDoseLog = doseLog.withDoseLogSize(doseLogSize);
            return setDoseLog(updatedDoseLog);
        }
        return this;
    }

    @Override
    public DoseLog getDoseLog() {
        return doseLog;
    }

    static NovoPenNfc fromByteArray(ByteArray systemIdByteArray) {
        // The bit layout below covers exactly 64 bits, so any other length is rejected before
        // decoding.
        if (systemIdByteArray == null || systemIdByteArray.getLength() != 8) {
            throw new IllegalArgumentException("systemIdByteArray must have length 8");
        }
        // Bytes 0 to 2 form a 24-bit manufacturer ID.
        int manufacturerId = systemIdByteArray.copyOfRange(0, 3).asBigEndian();
        // Bytes 3 and 4 read as 16 bits and shifted right by 6 keep their top 10 bits; for example
        // 01 40 is 320, which gives model 5.
        int modelId = systemIdByteArray.copyOfRange(3, 5).asBigEndian() >> 6;

        // Bytes 4 to 7 overlap the model bytes, and only their low 30 bits are used below, so 24 +
        // 10 + 30 bits fill the ID.
        int extension = systemIdByteArray.copyOfRange(4).asBigEndian();

        byte[] indicesArray = new byte[6];
        // Splits the 30 bits into six 5-bit indices, most significant first; an extension of 33
        // gives the indices 0, 0, 0, 0, 1, 1.
        for (int i = 0; i < 6; i++) {
            indicesArray[5 - i] = (byte) ((extension >> (5 * i)) & 0x1f);
        }
        String extensionIdBase32 = ByteArray.of(indicesArray).toBase32();
        long pseudoUid = ByteBuffer.wrap(systemIdByteArray.getBytes())
                .order(ByteOrder.BIG_ENDIAN).getLong();
        return new NovoPenNfc(pseudoUid, systemIdByteArray, manufacturerId, modelId, extensionIdBase32);
    }

    /**
     * Writes the uid as eight big-endian bytes and decodes them exactly like a system ID read from
     * the pen.
     */
    static NovoPenNfc fromUid(long uid) {
        ByteArray systemId = ByteArray.of(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(uid).array());
        return fromByteArray(systemId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NovoPenNfc that = (NovoPenNfc) o;
        return Objects.equals(systemIdByteArray, that.systemIdByteArray) && Objects.equals(novoPenConfiguration, that.novoPenConfiguration) && Objects.equals(doseLog, that.doseLog);
    }

    @Override
    public String toString() {
        // The error dose is not printed.
        return "NovoPenNfc{" +
                "\n uid=" + uid +
                "\n systemIdByteArray=" + systemIdByteArray +
                "\n companyCode=" + companyCode +
                "\n productCode=" + productCode +
                "\n extensionId='" + extensionId + '\'' +
                "\n lastInternalClockStart=" + lastInternalClockStart +
                "\n novoPenConfiguration=" + novoPenConfiguration +
                "\n doseLog=" + doseLog +
                "}";
    }
}
