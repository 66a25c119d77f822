/*
 * Country checks for bank-account validators.
 */
package kd.tmc.am.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CountryHelper {

    /** 是否中国 (the country's number is CN). */
    public static boolean isChina(DynamicObject country) {
        return country != null && "CN".equalsIgnoreCase(country.getString("number"));
    }
}
