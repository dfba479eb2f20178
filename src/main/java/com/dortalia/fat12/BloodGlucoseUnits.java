/*
 * Holds a blood glucose value as whole mg/dL and converts it to and from mmol/L with a factor of
 * 18.
 */
package com.dortalia.fat12;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BloodGlucoseUnits {
    private Integer unitsMgPerDl;

    public BloodGlucoseUnits(Integer mgPerDl) {
        unitsMgPerDl = mgPerDl;
    }

    public BloodGlucoseUnits(Double mmolPerL) {
        // intValue truncates, so 5.55 mmol/L gives 99.9, which is stored as 99.
        unitsMgPerDl = Double.valueOf(mmolPerL * 18).intValue();
    }

    public Double valueMmolPerL(){
        return unitsMgPerDl.doubleValue() / 18.0;
    }

    public Integer valueMgPerDl(){
        return unitsMgPerDl;
    }

    public String toString(){
        DecimalFormat df = new DecimalFormat("0.0");
        // The value is shown in mmol/L to one decimal, rounded half up, so 100 mg/dL (5.555…)
        // shows as "5.6".
        df.setRoundingMode(RoundingMode.HALF_UP);

        return df.format(valueMmolPerL() );
    }
}
