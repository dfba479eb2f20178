/*
 * Decodes an NFC PHD response that carries one block of MDS attributes. The NDEFFile constructor
 * first splits off the PHD data. parse then reads the fixed header fields and wraps the attribute
 * bytes in a single MdcObject. getModelInfo and getRtc read particular attributes out of that
 * object. The setters are private and used only by parse.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcObject;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MDSAttributeResponse extends NDEFFile {

    public static final long serialVersionUID = 1;

    private int octetString;
    private int invokeId;
    private PartitionNomenclature objectHandle;
    private int attributesCount;
    private int attributesLength;
    private MdcObject attributes;
    private Choice choice;

    public MDSAttributeResponse(ByteArray byteArray) {
        super(byteArray);
        parse();
    }

    private void parse() {
        // Offset 4 skips the APDU type and length already held in apduChoice.
        ByteArrayReader phdDataReader = new ByteArrayReader(getPhdData(), 4);
        // The chain reads the fields in the order written. attributesLength must be set here
        // before the next statement uses it to size the attribute block.
        setOctetString(phdDataReader.readUInt16())
                .setInvokeId(phdDataReader.readUInt16())
                .setChoice(new Choice(phdDataReader.readUInt16(), phdDataReader.readUInt16()))
                .setObjectHandle(PartitionNomenclature.fromCode(phdDataReader.readUInt16()))
                .setAttributesCount(phdDataReader.readUInt16())
                .setAttributesLength(phdDataReader.readUInt16());
        // The block has no class code of its own in this layout, so MdcPartObj.UNKNOWN is passed,
        // together with the handle parsed just above.
        this.attributes = MdcObject.fromBytes(phdDataReader.copyOfRange(attributesLength), MdcPartObj.UNKNOWN, getObjectHandle(), attributesCount, attributesLength);
    }

    public MdcObject getAttributes() {
        return attributes;
    }

    public Choice getChoice() {
        return choice;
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

    public int getAttributesCount() {
        return attributesCount;
    }

    public int getAttributesLength() {
        return attributesLength;
    }

    /**
     * The model attribute holds repeated two-byte lengths, each followed by that many bytes. For
     * example, bytes 00 03 'A' 'B' 'C' 00 02 'X' 'Y' give ["ABC", "XY"]. An empty attribute gives
     * an empty list.
     */
    public List<String> getModelInfo() {
        List<String> tokens = new ArrayList<>();
        ByteArrayReader reader = new ByteArrayReader(getAttributes().getAttribute(MdcPartObj.MDC_ATTR_ID_MODEL));
        while (!reader.isEndOfFile()) {
            int len = reader.readUInt16();
            ByteArray token = reader.copyOfRange(len);
            tokens.add(new String(token.getBytes(), StandardCharsets.US_ASCII));
        }
        return tokens;
    }

    /**
     * Interprets the relative-time attribute's bytes as one big-endian integer.
     */
    public int getRtc() {
        return getAttributes().getAttribute(MdcPartObj.MDC_ATTR_TIME_REL).asBigEndian();
    }

    private MDSAttributeResponse setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private MDSAttributeResponse setOctetString(int octetString) {
        this.octetString = octetString;
        return this;
    }

    private MDSAttributeResponse setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private MDSAttributeResponse setObjectHandle(PartitionNomenclature objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private MDSAttributeResponse setAttributesCount(int attributesCount) {
        this.attributesCount = attributesCount;
        return this;
    }

    private MDSAttributeResponse setAttributesLength(int attributesLength) {
        this.attributesLength = attributesLength;
        return this;
    }

    @Override
    public String toString() {
        return "MDSAttributeResponse{" +
                "choice=" + choice +
                "\n octetString=" + octetString +
                "\n invokeId=" + invokeId +
                "\n objectHandle=" + objectHandle +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "} " + super.toString();
    }
}
