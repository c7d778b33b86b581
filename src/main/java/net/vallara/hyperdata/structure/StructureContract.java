/*
 * Names the columns of the structure table; _ID comes from BaseColumns, and both the table schema
 * and the client queries use these names.
 */
package net.vallara.hyperdata.structure;

import android.provider.BaseColumns;

public class StructureContract {
    public static abstract class Columns implements BaseColumns {
        public static String KEY = "CONTENT_DATA_KEY";
        public static String VALUE = "CONTENT_DATA_VALUE";
        public static String EXPIRES = "CONTENT_DATA_EXPIRES";
        public static String START_TIME = "CONTENT_DATA_START_TIME";

    }
}
