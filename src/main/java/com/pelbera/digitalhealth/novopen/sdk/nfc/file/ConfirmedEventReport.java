/*
 * Decodes a received NFC PHD file into a confirmed event report that lists configuration objects.
 * The NDEFFile constructor validates the bytes and splits off the PHD data first, and parse then
 * reads that data field by field. Each configuration object becomes an MdcObject. The objects are
 * kept both as a read-only list and in a map keyed by ConfirmedEventReportObjectKey. getAttribute
 * uses that map to fetch one attribute of one known object type. The private chained setters are
 * called only from parse, so instances are effectively fixed once constructed.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcObject;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConfirmedEventReport extends NDEFFile {

    public static final long serialVersionUID = 1L;

    /**
     * First two-byte field after the APDU type and length; it is stored as read and used only in
     * toString, equals and hashCode.
     */
    private int octetString;
    private int invokeId;
    private PartitionNomenclature objectHandle;
    private int eventTime;
    private int eventType;
    private int eventInfoLength;
    private int configReportId;
    private int configObjectListCount;
    private int configObjectListLength;
    private Choice choice;
    private List<MdcObject> mdcObjectList;
    /**
     * Filled only by setMdcObjectList, at the same moment as mdcObjectList, so lookups through
     * getAttribute see exactly the parsed objects minus any later duplicates of a key.
     */
    private Map<ConfirmedEventReportObjectKey, MdcObject> mdcObjectMap;

    public ConfirmedEventReport(ByteArray byteArray) {
        super(byteArray);
        parse();
    }

    private void parse() {
        // The first four bytes of the PHD data are the APDU type and length that NDEFFile already
        // decoded into apduChoice, so reading starts at offset 4.
        ByteArrayReader reader = new ByteArrayReader(getPhdData(), 4);
        // Java evaluates each setter's argument before the next call in the chain, so the reads
        // happen in written order and fix the byte layout; moving a setter moves which bytes it
        // gets. Choice takes the next two values in argument order.
        setOctetString(reader.readUInt16())
                .setInvokeId(reader.readUInt16())
                .setChoice(new Choice(reader.readUInt16(), reader.readUInt16()))
                .setObjectHandle(PartitionNomenclature.fromCode(reader.readUInt16()))
                .setEventTime(reader.readUInt32())
                .setEventType(reader.readUInt16())
                .setEventInfoLength(reader.readUInt16())
                .setConfigReportId(reader.readUInt16())
                .setConfigObjectListCount(reader.readUInt16())
                .setConfigObjectListLength(reader.readUInt16());
        // configObjectListCount was set by the chain above, so the list is pre-sized to the
        // expected number of objects.
        List<MdcObject> attribs = new ArrayList<>(configObjectListCount);
        // The loop is driven by the count alone; configObjectListLength is only stored, not used
        // to bound the reads.
        for (int i = 0; i < getConfigObjectListCount(); i++) {
            MdcPartObj mdcPartObj = MdcPartObj.fromCode(reader.readUInt16());
            PartitionNomenclature objectHandle = PartitionNomenclature.fromCode(reader.readUInt16());
            int count = reader.readUInt16();
            int length = reader.readUInt16();
            // Each object has an eight-byte header (class code, handle, attribute count, body
            // length) followed by its body, so one with length 16 consumes 8 + 16 = 24 bytes
            // before the next object starts.
            MdcObject attribute = MdcObject.fromBytes(reader.copyOfRange(length), mdcPartObj, objectHandle, count, length);
            attribs.add(attribute);
        }
        setMdcObjectList(attribs);
    }

    public int getOctetString() {
        return octetString;
    }

    public int getInvokeId() {
        return invokeId;
    }

    public PartitionNomenclature getObjectHandle() {
        return objectHandle;
    }

    public int getEventTime() {
        return eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventInfoLength() {
        return eventInfoLength;
    }

    public int getConfigReportId() {
        return configReportId;
    }

    public int getConfigObjectListCount() {
        return configObjectListCount;
    }

    public int getConfigObjectListLength() {
        return configObjectListLength;
    }

    public Choice getChoice() {
        return choice;
    }

    /**
     * Returns the read-only view made in setMdcObjectList, so callers cannot add or remove
     * objects.
     */
    public List<MdcObject> getMdcObjectList() {
        return mdcObjectList;
    }

    private ConfirmedEventReport setOctetString(int octetString) {
        this.octetString = octetString;
        return this;
    }

    private ConfirmedEventReport setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private ConfirmedEventReport setObjectHandle(PartitionNomenclature objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private ConfirmedEventReport setEventTime(int eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    private ConfirmedEventReport setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    private ConfirmedEventReport setEventInfoLength(int eventInfoLength) {
        this.eventInfoLength = eventInfoLength;
        return this;
    }

    private ConfirmedEventReport setConfigReportId(int configReportId) {
        this.configReportId = configReportId;
        return this;
    }

    private ConfirmedEventReport setConfigObjectListCount(int configObjectListCount) {
        this.configObjectListCount = configObjectListCount;
        return this;
    }

    private ConfirmedEventReport setConfigObjectListLength(int configObjectListLength) {
        this.configObjectListLength = configObjectListLength;
        return this;
    }

    private ConfirmedEventReport setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private ConfirmedEventReport setMdcObjectList(List<MdcObject> mdcObjectList) {
        // The list is wrapped read-only and indexed by key; of two objects mapping to the same
        // key, such as two that both fall back to UNKNOWN, the map keeps the first.
        this.mdcObjectList = Collections.unmodifiableList(mdcObjectList);
        this.mdcObjectMap = new HashMap<>(
                mdcObjectList.stream()
                        .collect(Collectors.toMap(mdcObject -> ConfirmedEventReportObjectKey.getByPartAndNomenclature(mdcObject.getMdcPartObj(), mdcObject.getHandle()), mdcObject -> mdcObject, (first, second) -> first))
        );
        return this;
    }

    @Override
    public String toString() {
        return "ConfirmedEventReport{" +
                "\napduChoice=" + getApduChoice() +
                "\nchoice=" + choice +
                "\noctetString=" + octetString +
                "\ninvokeId=" + invokeId +
                "\nobjectHandle=" + objectHandle +
                "\neventTime=" + eventTime +
                "\neventType=" + eventType +
                "\neventInfoLength=" + eventInfoLength +
                "\nconfigReportId=" + configReportId +
                "\nconfigObjectListCount=" + configObjectListCount +
                "\nconfigObjectListLength=" + configObjectListLength +
                "\nmdcObjectList=" + mdcObjectList +
                "\n}";
    }

    /**
     * Throws IllegalStateException both when no parsed object maps to objectKey and when that
     * object yields null for attributeKey, since either leaves the Optional empty.
     */
    public ByteArray getAttribute(ConfirmedEventReportObjectKey objectKey, MdcPartObj attributeKey) {
        return Optional.ofNullable(mdcObjectMap.get(objectKey))
                .map(m -> m.getAttribute(attributeKey))
                .orElseThrow(() -> new IllegalStateException("Illegal config VMO_PMSTORE not loaded"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The shared NDEF fields (header, phdHeader, PHD data, APDU choice) must match too before
        // the parsed fields are compared.
        if (!super.equals(o)) return false;
        ConfirmedEventReport that = (ConfirmedEventReport) o;
        return octetString == that.octetString &&
                invokeId == that.invokeId &&
                eventTime == that.eventTime &&
                eventType == that.eventType &&
                eventInfoLength == that.eventInfoLength &&
                configReportId == that.configReportId &&
                configObjectListCount == that.configObjectListCount &&
                configObjectListLength == that.configObjectListLength &&
                Objects.equals(choice, that.choice) &&
                objectHandle == that.objectHandle &&
                Objects.equals(mdcObjectList, that.mdcObjectList) &&
                Objects.equals(mdcObjectMap, that.mdcObjectMap);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, including the superclass hash, so equal
        // reports give equal hashes.
        return Objects.hash(super.hashCode(), choice, octetString, invokeId, objectHandle, eventTime, eventType, eventInfoLength, configReportId, configObjectListCount, configObjectListLength, mdcObjectList, mdcObjectMap);
    }
}
