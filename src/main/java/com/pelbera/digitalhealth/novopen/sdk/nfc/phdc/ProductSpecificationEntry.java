/*
 * Holds one product specification entry as its type, its id and its raw value bytes, and turns the
 * value into ASCII when asked.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

import java.io.Serializable;

public class ProductSpecificationEntry implements Serializable {
	private final int entryType;
	private final int entryId;
	private final ByteArray value;


	public ProductSpecificationEntry(int entryType, int entryId, ByteArray value) {
		this.entryType = entryType;
		this.entryId = entryId;
		this.value = value;
	}

	public int getEntryType() {
		return entryType;
	}

	public int getEntryId() {
		return entryId;
	}

	public ByteArray getValue() {
		return value;
	}

	/**
	 * The value is decoded again on every call, toString included, and is never stored as a
	 * string.
	 */
	public String getStringValue() {
		return value.toAsciiString();
	}

	@Override
	public String toString() {
		return "\nProductSpecificationEntry{" +
				"\nentryType=" + entryType +
				"\n entryId=" + entryId +
				"\n value=" + value +
				"\n ascii value=" + getStringValue() +
				"}";
	}
}
