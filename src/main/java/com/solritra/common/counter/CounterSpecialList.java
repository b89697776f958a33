package com.solritra.common.counter;

import com.solritra.common.lib.CRMObject;

import java.util.Hashtable;

/**
 * Keeps one snapshot per special name, created on first use. These snapshots are not in Counter's
 * registry.
 */
public class CounterSpecialList extends CRMObject {

    private Hashtable<String, Object> counterList = new Hashtable<>();
    private CounterDefinition counterDefinition;

    public CounterSpecialList(CounterDefinition counterDefinition) {
        super();
        this.counterDefinition = counterDefinition;
    }

    public void incrementValue(String specialName) {
        getSnapshot(specialName).incrementValue();
    }

    private synchronized CounterSnapshot getSnapshot(String specialName) {
        // Hashtable rejects null keys, so a null name throws NullPointerException. The lookup and
        // the put are one step, so two first uses of a name share one snapshot.
        CounterSnapshot snapshot = (CounterSnapshot)counterList.get(specialName);
        if (snapshot == null) {
            snapshot = new CounterSnapshot(counterDefinition, specialName);
            counterList.put(specialName, snapshot);
        }
        return snapshot;
    }

}
