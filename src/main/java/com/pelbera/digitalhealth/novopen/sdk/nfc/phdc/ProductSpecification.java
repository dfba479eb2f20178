/*
 * Parses a product specification block into a count, a length and a list of entries, and keeps the
 * raw bytes for getProductSpec and toString. All parsing happens in the constructor, so the
 * entries keep the order they have in the bytes. Entry values are read back by index as ASCII, and
 * an index out of range gives null.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductSpecification implements Serializable {
	private final ByteArray productSpec;
	private final int productSpecCount;
	private final int productSpecLength;
	private final List<ProductSpecificationEntry> productSpecEntries;

	public ProductSpecification(ByteArray productSpec) {
		this.productSpec = productSpec;
		// The reader moves forward with each read, so the header fields and each entry's fields
		// must be read in exactly this order.
		ByteArrayReader reader = new ByteArrayReader(productSpec);
		this.productSpecCount = reader.readUInt16();
		this.productSpecLength = reader.readUInt16();
		this.productSpecEntries = new ArrayList<>(this.productSpecLength);
		// Runs productSpecCount times. Each entry is a 2-byte type, a 2-byte id and a 2-byte
		// length, followed by that many value bytes; a length of 5 copies the next 5 bytes as the
		// value.
		for (int i = 0; i < productSpecCount; i++) {
			int specType = reader.readUInt16();
			int componentId = reader.readUInt16();
			int prodSpecLength = reader.readUInt16();

			ProductSpecificationEntry entry = new ProductSpecificationEntry(specType, componentId, reader.copyOfRange(prodSpecLength));
			productSpecEntries.add(entry);
		}
	}

	public ByteArray getProductSpec() {
		return productSpec;
	}

	public int getProductSpecCount() {
		return productSpecCount;
	}

	public int getProductSpecLength() {
		return productSpecLength;
	}

	public List<ProductSpecificationEntry> getProductSpecEntries() {
		return productSpecEntries;
	}

	/**
	 *
	 * @param n index of entry. First index is zero.
	 * @return ascii string of value or null if index is out of range
	 */
	public String getStringValue(int n) {
		if (n <= -1 || n >= productSpecEntries.size()) {
			return null;
		}
		return productSpecEntries.get(n).getStringValue();
	}

	public String getSoftwareRevision() {
		// Returns the string of the fourth entry (index 3), or null when fewer than four entries
		// were parsed.
		return getStringValue(3);
	}

	@Override
	public String toString() {
		return "\nProductSpecification{" +
				"\nproductSpec=" + productSpec +
				"\n productSpecCount=" + productSpecCount +
				"\n productSpecLength=" + productSpecLength +
				"\n productSpecEntries=" + productSpecEntries
				+ "}";
	}
}
