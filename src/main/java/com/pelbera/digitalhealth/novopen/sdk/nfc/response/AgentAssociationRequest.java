/*
 * Holds an association request decoded from an NDEF file: the constructor passes the raw data to
 * NDEFFile, then parse slices the PHD payload at fixed offsets and stores each slice through a
 * private chained setter. The getters only return those stored slices, and nothing rewrites them
 * after construction. Slice positions and widths are constants in parse, so the length and count
 * fields read from the data do not shift or resize any later slice.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;

public class AgentAssociationRequest extends NDEFFile {

  private ByteArray assocVersion;
  private ByteArray dataProtocolListCountAndLength;
  private ByteArray dataProtocolId;
  private ByteArray dataProtocolInfoLength;
  private ByteArray protocolVersion;
  private ByteArray encodingRules;
  private ByteArray nomenclatureVersion;
  private ByteArray functionalUnits;
  private ByteArray systemType;
  private ByteArray systemIdLength;
  private ByteArray systemIdBytes;
  private ByteArray devConfigId;
  private ByteArray dataRequestMode;
  /**
   * Last slice, taken from offsets 50 to 54; payload bytes past 54 are not kept.
   */
  private ByteArray optionListCountAndLength;

  /**
   * parse has to run after super(data) returns, because it reads the payload through getPhdData on
   * the already built base object.
   */
  public AgentAssociationRequest(final ByteArray data) {
    super(data);
    this.parse();
  }

  /**
   * Bytes 0 to 3 of the PHD payload are skipped, and each range ends at the offset where the next
   * begins, so the slices cover offsets 4 through 54 with no gap. Most are four or two bytes wide;
   * systemIdBytes is the exception and takes eight (36 to 44).
   */
  private void parse() {
    final ByteArray phdData = this.getPhdData();

    // Each setter returns this, so the fourteen assignments run as one chain in field order.
    this.setAssocVersion(phdData.copyOfRange(4, 8))
      .setDataProtocolListCountAndLength(phdData.copyOfRange(8, 12))
      .setDataProtocolId(phdData.copyOfRange(12, 14))
      .setDataProtocolInfoLength(phdData.copyOfRange(14, 16))
      .setProtocolVersion(phdData.copyOfRange(16, 20))
      .setEncodingRules(phdData.copyOfRange(20, 22))
      .setNomenclatureVersion(phdData.copyOfRange(22, 26))
      .setFunctionalUnits(phdData.copyOfRange(26, 30))
      .setSystemType(phdData.copyOfRange(30, 34))
      .setSystemIdLength(phdData.copyOfRange(34, 36))
      .setSystemIdBytes(phdData.copyOfRange(36, 44))
      .setDevConfigId(phdData.copyOfRange(44, 46))
      .setDataRequestMode(phdData.copyOfRange(46, 50))
      .setOptionListCountAndLength(phdData.copyOfRange(50, 54));
  }

  /**
   * Getters return the stored ByteArray slices directly, and every field is set by the time the
   * constructor returns.
   */
  public ByteArray getAssocVersion() {
    return this.assocVersion;
  }

  public ByteArray getDataProtocolListCountAndLength() {
    return this.dataProtocolListCountAndLength;
  }

  public ByteArray getDataProtocolId() {
    return this.dataProtocolId;
  }

  public ByteArray getDataProtocolInfoLength() {
    return this.dataProtocolInfoLength;
  }

  public ByteArray getProtocolVersion() {
    return this.protocolVersion;
  }

  public ByteArray getEncodingRules() {
    return this.encodingRules;
  }

  public ByteArray getNomenclatureVersion() {
    return this.nomenclatureVersion;
  }

  public ByteArray getFunctionalUnits() {
    return this.functionalUnits;
  }

  public ByteArray getSystemType() {
    return this.systemType;
  }

  /**
   * This is the raw two-byte length as read; parse always takes systemIdBytes as the fixed range
   * 36 to 44 and does not use this value.
   */
  public ByteArray getSystemIdLength() {
    return this.systemIdLength;
  }

  public ByteArray getSystemIdBytes() {
    return this.systemIdBytes;
  }

  public ByteArray getDevConfigId() {
    return this.devConfigId;
  }

  public ByteArray getDataRequestMode() {
    return this.dataRequestMode;
  }

  public ByteArray getOptionListCountAndLength() {
    return this.optionListCountAndLength;
  }

  /**
   * Setters are private and are called only from parse, so each field is assigned once during
   * construction.
   */
  private AgentAssociationRequest setAssocVersion(final ByteArray assocVersion) {
    this.assocVersion = assocVersion;
    return this;
  }

  private AgentAssociationRequest setDataProtocolListCountAndLength(final ByteArray dataProtocolListCountAndLength) {
    this.dataProtocolListCountAndLength = dataProtocolListCountAndLength;
    return this;
  }

  private AgentAssociationRequest setDataProtocolId(final ByteArray dataProtocolId) {
    this.dataProtocolId = dataProtocolId;
    return this;
  }

  private AgentAssociationRequest setDataProtocolInfoLength(final ByteArray dataProtocolInfoLength) {
    this.dataProtocolInfoLength = dataProtocolInfoLength;
    return this;
  }

  private AgentAssociationRequest setProtocolVersion(final ByteArray protocolVersion) {
    this.protocolVersion = protocolVersion;
    return this;
  }

  private AgentAssociationRequest setEncodingRules(final ByteArray encodingRules) {
    this.encodingRules = encodingRules;
    return this;
  }

  private AgentAssociationRequest setNomenclatureVersion(final ByteArray nomenclatureVersion) {
    this.nomenclatureVersion = nomenclatureVersion;
    return this;
  }

  private AgentAssociationRequest setFunctionalUnits(final ByteArray functionalUnits) {
    this.functionalUnits = functionalUnits;
    return this;
  }

  private AgentAssociationRequest setSystemType(final ByteArray systemType) {
    this.systemType = systemType;
    return this;
  }

  private AgentAssociationRequest setSystemIdLength(final ByteArray systemIdLength) {
    this.systemIdLength = systemIdLength;
    return this;
  }

  private AgentAssociationRequest setSystemIdBytes(final ByteArray systemIdBytes) {
    this.systemIdBytes = systemIdBytes;
    return this;
  }

  private AgentAssociationRequest setDevConfigId(final ByteArray devConfigId) {
    this.devConfigId = devConfigId;
    return this;
  }

  private AgentAssociationRequest setDataRequestMode(final ByteArray dataRequestMode) {
    this.dataRequestMode = dataRequestMode;
    return this;
  }

  private AgentAssociationRequest setOptionListCountAndLength(final ByteArray optionListCountAndLength) {
    this.optionListCountAndLength = optionListCountAndLength;
    return this;
  }

}
