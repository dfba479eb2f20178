package com.pelbera.digitalhealth.novopen.sdk;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a Novo Pen for communicating with the underlying device via NFC.
 *
 * @see NovoPenConfiguration
 */
public interface NovoPen extends Serializable {

    /**
     * Values a pen reports through getCompanyCode and getProductCode can be compared with these
     * constants.
     */
    int NOVO_COMPANY_CODE = 5221;
    int NOVOPEN_PRODUCT_CODE = 1;

    long getSystemId();

    String getSerialNumber();


    DoseLog getDoseLog();

    NovoPenConfiguration getNovoPenConfiguration();

    /**
     * @return companyCode in Novo Pen configuration
     */
    int getCompanyCode();

    /**
     * @return productCode in Novo Pen configuration
     */
    int getProductCode();

    /**
     * Return error dose from doselog if available.
     * @return error dose from doselog if available.
     */
    Dose getDoseLogErrorDose();

    /**
     * @return the (latest) date at which a Novo Pen has been internally booted
     */
    Date getLastInternalClockStart();
}
