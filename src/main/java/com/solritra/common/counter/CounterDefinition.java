/*
 * Names a counter by creator, type and subtype and gives it an aggregation kind from the AGG_TYPE
 * constants. Every constructed definition is appended to a static registry, and its position there
 * serves as its index. CounterSnapshot writes that index on serialization and looks the definition
 * up by it when reading. Matching two definitions, as the Counter lookups do, compares the three
 * names and ignores the aggregation kind.
 */
package com.solritra.common.counter;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.VArray;

import java.io.Serializable;

public class CounterDefinition extends CRMObject implements Serializable {

    static public final int AGG_TYPE_INVALID = 0;
    static public final int AGG_TYPE_SUM = 1;
    static public final int AGG_TYPE_MAX = 2;
    static public final int AGG_TYPE_MIN = 3;
    static public final int AGG_TYPE_AVERAGE = 4;

    private String creator;
    private String type;
    private String subtype;
    private int aggType;
    @SuppressWarnings("unused")
    private long definitionID;

    /**
     * Append-only, in construction order; positions are the serialization indexes.
     */
    private static VArray<Object> vCounterDefinitions = new VArray<>();

    /**
     * Nothing checks for an existing definition with the same names, so building one twice adds
     * two entries with different indexes.
     */
    public CounterDefinition(String creator, String type, String subtype, int aggType) {
        this.creator = creator;
        this.type = type;
        this.subtype = subtype;

        this.aggType = aggType;

        register(this);
    }

    private void register(CounterDefinition cd) {
        vCounterDefinitions.addElement(cd);
    }

    public String getCreatorName() {
        return creator;
    }

    public String getTypeName() {
        return type;
    }

    public String getSubtypeName() {
        return subtype;
    }

    public int getAggType() {
        return aggType;
    }

    public static VArray<Object> getCounterDefinitions() {
        return vCounterDefinitions;
    }

    /**
     * Gives, for example, "Web/Requests/COUNT/1" for a sum counter.
     */
    public String toString() {
        return creator+ "/" + type + "/" + subtype + "/" + aggType;
    }

    /**
     * The subtype compare ignores case, so "count" with AGG_TYPE_SUM also qualifies, and the three
     * checks below work the same way. A null subtype throws NullPointerException.
     */
    public boolean isCountType() {
        return (getSubtypeName().equalsIgnoreCase("COUNT") && aggType == AGG_TYPE_SUM);
    }

    public boolean isMinType() {
        return (getSubtypeName().equalsIgnoreCase("MIN") && aggType == AGG_TYPE_MIN);
    }

    public boolean isMaxType() {
        return (getSubtypeName().equalsIgnoreCase("MAX") && aggType == AGG_TYPE_MAX);
    }

    public boolean isTotalsType() {
        return (getSubtypeName().equalsIgnoreCase("TOTALS") && aggType == AGG_TYPE_SUM);
    }

    /**
     * Case-sensitive match on creator, type and subtype; aggType is not compared. A null argument,
     * or a null name in it, throws NullPointerException.
     */
    public boolean equals(CounterDefinition cDef) {


        if (!cDef.getCreatorName().equals(creator))
            return false;
        if (!cDef.getTypeName().equals(type))
            return false;
        if (!cDef.getSubtypeName().equals(subtype))
            return false;

        return true;
    }

    /**
     * The value CounterSnapshot writes in place of the transient definition.
     */
    public int getDefinitionIndex() {
        return vCounterDefinitions.indexOf(this);
    }

    /**
     * Resolves against the registry of the running process, so an index read back names the same
     * definition only if the definitions were constructed in the same order.
     */
    public static CounterDefinition getDefinitionByIndex(int index) {
        return (CounterDefinition) vCounterDefinitions.elementAt(index);
    }

}
