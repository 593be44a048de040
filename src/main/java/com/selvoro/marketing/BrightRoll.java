/*
 * Holds twelve public category arrays, three for each of four audiences (entertainment, man,
 * woman, kids), split into app, section and page categories. Every array here is empty, so code
 * iterating over them sees no entries.
 */
package com.selvoro.marketing;

public class BrightRoll {
    public static final String[] ENTERTAINMENT_APPCATEGORIES = new String[] {
    };
    public static final String[] ENTERTAINMENT_SECTIONCATEGORIES = new String[] {
    };
    public static final String[] ENTERTAINMENT_PAGECATEGORIES = new String[] {
    };
    public static final String[] MAN_APPCATEGORIES = new String[] {
    };
    public static final String[] MAN_SECTIONCATEGORIES = new String[] {
    };
    public static final String[] MAN_PAGECATEGORIES = new String[] {
    };
    public static final String[] WOMAN_APPCATEGORIES = new String[] {
    };
    public static final String[] WOMAN_SECTIONCATEGORIES = new String[] {
    };
    public static final String[] WOMAN_PAGECATEGORIES = new String[] {
    };
    public static final String[] KIDS_APPCATEGORIES = new String[] {
    };
    public static final String[] KIDS_SECTIONCATEGORIES = new String[] {
    };
    public static final String[] KIDS_PAGECATEGORIES = new String[] {
    };
}
