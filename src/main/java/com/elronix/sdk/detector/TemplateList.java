/*
 * Maps two-character codes to a pair of strings, the first read by getPrintShopName and the second
 * by getTemplatePrefixName, with case-insensitive lookup. The table is filled once when the class
 * loads, and the two getters only read it. Each getter returns null for a code the table does not
 * hold.
 */
package com.elronix.sdk.detector;

import java.util.HashMap;
import java.util.Map;

public class TemplateList {

    /**
     * Double-brace initialization builds an anonymous HashMap subclass whose instance initializer
     * runs the puts below; that subclass is serializable without a declared serialVersionUID,
     * hence the warning suppression.
     */
    @SuppressWarnings("serial")
    private static final Map<String, String[]> templateMap = new HashMap<String, String[]>() {{
        // All 52 keys are distinct and made of uppercase letters and digits; a repeated key would
        // silently replace the earlier row.
        put("AV", new String[]{"Sample Vendor 01", "10_5pc_80um"});
        put("IC", new String[]{"Sample Vendor 02", "TTL-VOJ-SOL-006"});
        put("WG", new String[]{"Sample Vendor 03", "TTL-RJV-NSL-001"});
        put("ZQ", new String[]{"Sample Vendor 04", "TTL-MXV-QVR-004"});
        put("TZ", new String[]{"Sample Vendor 05", "TTL-YGP-MXT-007"});
        put("PF", new String[]{"Sample Vendor 06", "TTL-IHI-NSI-005"});
        put("7Y", new String[]{"Sample Vendor 07", "TTL-HEF-RHO-002"});
        // Keys mix the letter O and the digit zero, as in O4 versus 0Z, so a caller typing 04 gets
        // no match.
        put("O4", new String[]{"Sample Vendor 08", "TTL-DSJ-WWP-003"});
        put("IL", new String[]{"Sample Vendor 09", "TTL-RXF-DPO-008"});
        put("36", new String[]{"Sample Vendor 10", "TTL-EWM-ICS-009"});
        put("XO", new String[]{"Sample Vendor 11", "TTL-KMH-WHL-010"});
        put("DT", new String[]{"Sample Vendor 12", "TTL-CXU-UAZ-011"});
        put("F5", new String[]{"Sample Vendor 13", "TTL-GJK-BSA-012"});
        put("QK", new String[]{"Sample Vendor 14", "TTL-IEY-VXM-013"});
        put("AL", new String[]{"Sample Vendor 15", "TTL-FZG-QUP-014"});
        put("NN", new String[]{"Sample Vendor 16", "TTL-APN-WCL-015"});
        put("GP", new String[]{"Sample Vendor 17", "TTL-VMU-PAB-016"});
        put("NQ", new String[]{"Sample Vendor 18", "TTL-JQJ-ECM-017"});
        put("50", new String[]{"Sample Vendor 19", "TTL-YRF-JTU-018"});
        put("WE", new String[]{"Sample Vendor 20", "TTL-HRO-ZUE-019"});
        put("13", new String[]{"Sample Vendor 21", "TTL-QUK-LND-020"});
        put("11", new String[]{"Sample Vendor 22", "TTL-LBL-QCB-021"});
        put("ZY", new String[]{"Sample Vendor 23", "TTL-GNL-JMS-022"});
        put("J9", new String[]{"Sample Vendor 24", "TTL-CWZ-YOX-023"});
        put("O7", new String[]{"Sample Vendor 25", "TTL-LBJ-XDS-024"});
        put("TS", new String[]{"Sample Vendor 26", "TTL-SPV-WQX-025"});
        put("ZA", new String[]{"Sample Vendor 27", "TTL-YNL-NER-026"});
        put("OW", new String[]{"Sample Vendor 28", "TTL-LOS-FGA-027"});
        put("WZ", new String[]{"Sample Vendor 29", "TTL-SAM-GGL-028"});
        put("FT", new String[]{"Sample Vendor 30", "TTL-OQV-ZQF-029"});
        put("C6", new String[]{"Sample Vendor 31", "TTL-GHT-PIJ-030"});
        put("IV", new String[]{"Sample Vendor 32", "TTL-EGM-DEK-031"});
        put("KN", new String[]{"Sample Vendor 33", "TTL-ATB-MGT-032"});
        put("9Q", new String[]{"Sample Vendor 34", "TTL-IOL-BIC-033"});
        put("H2", new String[]{"Sample Vendor 35", "TTL-OTQ-SKD-034"});
        put("0Z", new String[]{"Sample Vendor 36", "TTL-LRH-TBI-035"});
        put("TV", new String[]{"Sample Vendor 37", "TTL-IEF-KBT-036"});
        put("JJ", new String[]{"Sample Vendor 38", "TTL-KTS-ZMY-037"});
        put("JY", new String[]{"Sample Vendor 39", "TTL-FCP-AVT-038"});
        put("2U", new String[]{"Sample Vendor 40", "TTL-SRV-EFP-039"});
        put("H9", new String[]{"Sample Vendor 41", "TTL-YQR-JMT-040"});
        put("S0", new String[]{"Sample Vendor 42", "TTL-HXA-ACQ-041"});
        put("K8", new String[]{"Sample Vendor 43", "TTL-ZTY-UVC-042"});
        put("EZ", new String[]{"Sample Vendor 44", "TTL-ZOM-VMP-043"});
        put("JG", new String[]{"Sample Vendor 45", "TTL-FOB-FIF-044"});
        put("R2", new String[]{"Sample Vendor 46", "TTL-LCU-WEO-045"});
        put("6K", new String[]{"Sample Vendor 47", "TTL-TOE-TXY-046"});
        put("D1", new String[]{"Sample Vendor 48", "TTL-TEU-DNZ-047"});
        put("FW", new String[]{"Sample Vendor 49", "TTL-PNF-VAD-048"});
        put("9O", new String[]{"Sample Vendor 50", "TTL-IQK-IJJ-049"});
        put("WX", new String[]{"Sample Vendor 51", "TTL-HVH-DWN-050"});
        put("FO", new String[]{"Sample Vendor 52", "TTL-JAS-NRT-051"});
    }};

    /**
     * Upper-cases the code before the lookup, so "av" and "AV" both reach the AV row; shopId must
     * be non-null because toUpperCase is called on it directly.
     */
    public static String getPrintShopName(String shopId) {
        String[] shop = templateMap.get(shopId.toUpperCase());
        if (shop == null) {
            // Unknown codes give null rather than an exception, so callers must check before using
            // the result.
            return null;
        }
        // Index 0 of the row holds the shop name.
        return shop[0];
    }

    /**
     * Does the same lookup as getPrintShopName but returns the second element; for example, "av"
     * yields the value stored after the AV shop name.
     */
    public static String getTemplatePrefixName(String shopId) {
        String[] shop = templateMap.get(shopId.toUpperCase());
        if (shop == null) {
            return null;
        }
        return shop[1];
    }
}
