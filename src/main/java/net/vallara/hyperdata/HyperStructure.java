/*
 * Contract for saving named structure data with a timestamp, and for clearing it.
 */
package net.vallara.hyperdata;

public interface HyperStructure {

    void clear(String structureName);

    boolean save(String structureName, String structureData, long timestamp);

}
