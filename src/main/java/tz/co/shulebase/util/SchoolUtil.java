/*
 * Converts school type codes into readable labels for display, in singular and plural forms, and
 * expands a second set of short codes.
 */
package tz.co.shulebase.util;

import android.util.Log;

public class SchoolUtil {

    /**
     * Matching ignores case; an unknown or null type returns null.
     */
    public static String getFriendlyTypeSingular(String type) {
        String friendlyType = null;

        try {
            if ("PrimarySchool".equalsIgnoreCase(type)) {
                friendlyType = "Primary School";
            } else if ("SecondarySchool".equalsIgnoreCase(type)) {
                friendlyType = "Secondary School";
            } else if ("HigherLearningInstitution".equalsIgnoreCase(type)) {
                friendlyType = "Higher Learning Institution";
            } else if ("PreSchool".equalsIgnoreCase(type)) {
                friendlyType = "Pre School";
            }
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }

        return friendlyType;
    }

    /**
     * Same codes as the singular form with plural labels; unknown or null input returns null.
     */
    public static String getFriendlyTypePlural(String type) {
        String friendlyType = null;

        try {
            if ("PrimarySchool".equalsIgnoreCase(type)) {
                friendlyType = "Primary Schools";
            } else if ("SecondarySchool".equalsIgnoreCase(type)) {
                friendlyType = "Secondary Schools";
            } else if ("HigherLearningInstitution".equalsIgnoreCase(type)) {
                friendlyType = "Higher Learning Institutions";
            } else if ("PreSchool".equalsIgnoreCase(type)) {
                friendlyType = "Pre Schools";
            }
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }

        return friendlyType;
    }

    /**
     * Unlike the two methods above, unknown codes come back unchanged, and a null input fails at
     * contains and returns null.
     */
    public static String getFriendlySchoolType (String schoolType) {

        try {
            // The exact "Com" match is checked first, so "Com" never reaches the substring test.
            if ("Com".equalsIgnoreCase(schoolType)) {
                schoolType = "Community";
            } else if (schoolType.contains("Sem")) {
                schoolType = schoolType.replace("Sem","Seminary");
            } else if ("Govt".equalsIgnoreCase(schoolType)) {
                schoolType = "Government";
            }

        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
            schoolType = null;
        }

        return schoolType;
    }
}
