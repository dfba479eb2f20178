/*
 * Decodes an NFC PHD response that describes one stored segment. The NDEFFile constructor first
 * splits off the PHD data. parse then reads the action header and the segment fields, and wraps
 * the trailing attribute bytes in one MdcObject. The accessors getSegmentUsageCount,
 * getSegmentLabel and getSegmentId read particular attributes from that object.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcObject;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

public class SegmentInfoResponse extends NDEFFile {

    private int invokeId;
    private Choice choice;
    /**
     * Kept as the raw two-byte value rather than a PartitionNomenclature, unlike the other
     * response classes.
     */
    private int objectHandle;
    private ActionType actionType;
    private int actionInfoArgsLength;
    private int segmentCount;
    private int segmentLength;
    private int segmentInstanceId;
    private int attributesCount;
    private int attributesLength;
    private MdcObject attributes;

    public SegmentInfoResponse(ByteArray byteArray) {
        super(byteArray);
        parse();
    }

    private void parse() {
        // Offset 6 skips the APDU type and length plus one further two-byte field that is not
        // stored.
        ByteArrayReader phdDataReader = new ByteArrayReader(getPhdData(), 6);
        // Reads happen in chain order. setAttributes must stay after setAttributesCount and
        // setAttributesLength because its argument uses those fields, which are assigned only by
        // the earlier calls in the same chain.
        setInvokeId(phdDataReader.readUInt16())
                .setChoice(new Choice(ChoiceType.fromCode(phdDataReader.readUInt16()), phdDataReader.readUInt16()))
                .setObjectHandle(phdDataReader.readUInt16())
                .setActionType(ActionType.fromCode(phdDataReader.readUInt16()))
                .setActionInfoArgsLength(phdDataReader.readUInt16())
                .setSegmentCount(phdDataReader.readUInt16())
                .setSegmentLength(phdDataReader.readUInt16())
                .setSegmentInstanceId(phdDataReader.readUInt16())
                .setAttributesCount(phdDataReader.readUInt16())
                .setAttributesLength(phdDataReader.readUInt16())
                .setAttributes(MdcObject.fromBytes(phdDataReader.copyOfRange(attributesLength), MdcPartObj.UNKNOWN, PartitionNomenclature.Unspecified, attributesCount, attributesLength));
    }

    public MdcObject getAttributes() {
        return attributes;
    }

    /**
     * Interprets the usage-count attribute's bytes as one big-endian integer.
     */
    public int getSegmentUsageCount() {
        return getAttributes().getAttribute(MdcPartObj.MDC_ATTR_SEG_USAGE_CNT).asBigEndian();
    }

    /**
     * Label decoding is left to MdcObject.getLabelAttribute.
     */
    public String getSegmentLabel() {
        return getAttributes().getLabelAttribute(MdcPartObj.MDC_ATTR_PM_SEG_LABEL_STRING);
    }

    /**
     * Public, unlike the other setters, so it can change actionInfoArgsLength after parsing. It
     * returns this for chaining.
     */
    public SegmentInfoResponse setActionInfoArgsLength(int actionInfoArgsLength) {
        this.actionInfoArgsLength = actionInfoArgsLength;
        return this;
    }

    private SegmentInfoResponse setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private SegmentInfoResponse setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private SegmentInfoResponse setObjectHandle(int objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private SegmentInfoResponse setActionType(ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    private SegmentInfoResponse setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
        return this;
    }

    private SegmentInfoResponse setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
        return this;
    }

    private SegmentInfoResponse setSegmentInstanceId(int segmentInstanceId) {
        this.segmentInstanceId = segmentInstanceId;
        return this;
    }

    private SegmentInfoResponse setAttributesCount(int attributesCount) {
        this.attributesCount = attributesCount;
        return this;
    }

    private SegmentInfoResponse setAttributesLength(int attributesLength) {
        this.attributesLength = attributesLength;
        return this;
    }

    private SegmentInfoResponse setAttributes(MdcObject attributes) {
        this.attributes = attributes;
        return this;
    }

    public int getObjectHandle() {
        return objectHandle;
    }

    /**
     * Reads only the first two bytes of the instance-number attribute, big-endian.
     */
    public int getSegmentId() {
        return attributes.getAttribute(MdcPartObj.MDC_ATTR_ID_INSTNO).asUInt16BigEndian(0);
    }

    @Override
    public String toString() {
        return "SegmentInfoResponse{" +
                "invokeId=" + invokeId +
                "\n choice=" + choice +
                "\n objectHandle=" + objectHandle +
                "\n actionType=" + actionType +
                "\n actionInfoArgsLength=" + actionInfoArgsLength +
                "\n segmentCount=" + segmentCount +
                "\n segmentLength=" + segmentLength +
                "\n segmentInstanceId=" + segmentInstanceId +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "} " + super.toString();
    }
}
