/*
 * Models one parsed object: its class id, its handle, the attribute count and length it was
 * declared with, and its attributes. fromBytes walks attributesCount entries of id, length and
 * value with one ByteArrayReader. It keeps the entries as a list in read order and as a map keyed
 * by id. It builds a ProductSpecification when the product specification attribute is present.
 * Lookups by id go through the map, while the list and toString keep every entry.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class MdcObject implements Serializable {

    private final MdcPartObj mdcPartObj;
    private final PartitionNomenclature handle;

    /**
     * Both counts are stored as passed in. fromBytes uses attributesCount as its loop bound and
     * never reads attributesLength.
     */
    private final int attributesCount;
    private final int attributesLength;

    private final List<MdcObjectAttribute> attributes;

    private final Map<MdcPartObj, MdcObjectAttribute> attributesMap;

    /**
     * Null when the object has no MDC_ATTR_ID_PROD_SPECN attribute.
     */
    private final ProductSpecification productSpecification;

    public MdcObject(MdcPartObj mdcPartObj, PartitionNomenclature handle, int attributesCount, int attributesLength, List<MdcObjectAttribute> attributes, Map<MdcPartObj, MdcObjectAttribute> attributesMap, ProductSpecification productSpecification) {
        this.mdcPartObj = mdcPartObj;
        this.handle = handle;
        this.attributesCount = attributesCount;
        this.attributesLength = attributesLength;
        this.attributes = attributes;
        this.attributesMap = attributesMap;
        this.productSpecification = productSpecification;
    }

    public MdcPartObj getMdcPartObj() {
        return mdcPartObj;
    }

    public PartitionNomenclature getHandle() {
        return handle;
    }

    public int getAttributesCount() {
        return attributesCount;
    }

    public int getAttributesLength() {
        return attributesLength;
    }

    public List<MdcObjectAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Throws IllegalArgumentException instead of returning null when the id is absent. For a
     * repeated id, the first value read is returned.
     */
    public ByteArray getAttribute(final MdcPartObj id) {
        return Optional.ofNullable(attributesMap.get(id)).map(MdcObjectAttribute::getValue)
                .orElseThrow(() -> new IllegalArgumentException("id: " + id + " does not exist"));
    }

    /**
     * Skips the first two bytes of the value and decodes the rest as UTF-8. For example, 00 03 41
     * 42 43 gives "ABC". An absent id throws, as in getAttribute.
     */
    public String getLabelAttribute(final MdcPartObj id) {
        final ByteArray value = getAttribute(id);

        return new String(value.copyOfRange(2).getBytes(), StandardCharsets.UTF_8);
    }

    public ProductSpecification getProductSpecification() {
        return productSpecification;
    }

    public static MdcObject fromBytes(final ByteArray bytes, final MdcPartObj mdcPartObj, final PartitionNomenclature partitionNomenclature,
                                      final int attributesCount, final int attributesLength) {
        final List<MdcObjectAttribute> mdcObjectAttributes = new ArrayList<>(attributesCount);

        final ByteArrayReader byteArrayReader = new ByteArrayReader(bytes);
        // Each pass reads an id, a length, and then exactly that many value bytes, so a wrong
        // length misaligns every later entry. With attributesCount 0, the list and map stay empty
        // and productSpecification ends up null.
        for (int i = 0; i < attributesCount; i++) {
            // Unlisted ids become UNKNOWN; of two of them in one object the map below keeps the
            // first.
            final MdcPartObj attributeId = MdcPartObj.fromCode(byteArrayReader.readUInt16());
            final int attributeLength = byteArrayReader.readUInt16();
            final ByteArray attributeValue = byteArrayReader.copyOfRange(attributeLength);

            mdcObjectAttributes.add(MdcObjectAttribute.fromBytes(attributeValue, attributeId));
        }

        // The list keeps every entry, while the map keeps the first entry of an id that repeats.
        final HashMap<MdcPartObj, MdcObjectAttribute> attributesMap = new HashMap<>(
                mdcObjectAttributes.stream()
                        .collect(Collectors.toMap(
                                MdcObjectAttribute::getId,
                                o -> o,
                                (first, second) -> first)
                        ));

        // Built from the raw value of the first MDC_ATTR_ID_PROD_SPECN entry, since the map kept
        // only that one.
        final ProductSpecification productSpecification = Optional.ofNullable(attributesMap.get(MdcPartObj.MDC_ATTR_ID_PROD_SPECN))
                .map(productSpecn -> new ProductSpecification(productSpecn.getValue())).orElse(null);

        return new MdcObject(mdcPartObj, partitionNomenclature, attributesCount, attributesLength, mdcObjectAttributes, attributesMap, productSpecification);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MdcObject mdcObject = (MdcObject) o;
        // Enums are compared by identity. The map and productSpecification also take part, so
        // hashCode below hashes the same seven fields.
        return attributesCount == mdcObject.attributesCount &&
                attributesLength == mdcObject.attributesLength &&
                mdcPartObj == mdcObject.mdcPartObj &&
                handle == mdcObject.handle &&
                Objects.equals(attributes, mdcObject.attributes) &&
                Objects.equals(attributesMap, mdcObject.attributesMap) &&
                Objects.equals(productSpecification, mdcObject.productSpecification);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mdcPartObj, handle, attributesCount, attributesLength, attributes, attributesMap, productSpecification);
    }

    @Override
    public String toString() {
        // Leaves out the map and productSpecification, which both derive from the attributes list.
        return "\nMdcObject{" +
                "\n mdcPartObj=" + mdcPartObj +
                "\n handle=" + handle +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "\n}";
    }
}
