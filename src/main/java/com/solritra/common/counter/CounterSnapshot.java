/*
 * Each snapshot holds a double value, the millisecond time its slice began and, once the slice is
 * closed, its length. Synchronized mutators keep concurrent counter updates from interleaving.
 * Counter closes a slice by setting timeFromStart and cloning, then resets the live copy. On
 * serialization the transient definition is written as its index in the CounterDefinition registry
 * and resolved again when read.
 */
package com.solritra.common.counter;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.logging.Assertions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/*
 * Stores and maintains the state of a counter (or more precisely information about
 * that state) for a contiguous period of time.
 *
 */
public class CounterSnapshot extends CRMObject implements Serializable, Cloneable {

	static final long serialVersionUID = -2621609353936940648L;
	/**
	 * Skipped by default serialization; writeObject and readObject carry it as a registry index.
	 */
	private transient CounterDefinition counterDefinition;
	private String specialName;
	private double value;
	private long startTime;
	private long timeFromStart; // timeslice from a start point to an end point.
								// (used at end of time span for
								// previousSnapshot)

	// Constructor
	public CounterSnapshot(CounterDefinition counterDefinition) {
		this.counterDefinition = counterDefinition;
		// A slice begins when the snapshot is created.
		startTime = CRMTime.getCurrentMillis();
	}

	public CounterSnapshot(CounterDefinition counterDefinition, String specialName) {
		// Chained so that the start time is set here as well.
		this (counterDefinition);
		this.specialName = specialName;
	}

	public String toString() {
		return "Creator=" + getCounterDefinition().getCreatorName() +
			"; Type=" + getCounterDefinition().getTypeName() +
			"; Subtype=" + getCounterDefinition().getSubtypeName() +
			"; SpecialName=" + specialName +
			"; Value=" + value +
			"; Start=" + new Date(startTime) +
			"; Timeslice=" + timeFromStart + "millis";
	}

	public final CounterDefinition getCounterDefinition() {
		return counterDefinition;
	}

	public final double getValue() {
		return value;
	}

	public synchronized void setValue(double value) {
		this.value = value;
	}

	public long getStartTime() {
		return startTime;
	}

	public synchronized void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTimeFromStart() {
		return timeFromStart;
	}

	public synchronized void setTimeFromStart(long timeFromStart) {
		this.timeFromStart = timeFromStart;
	}

	/**
	 * Synchronized so that concurrent increments each count, since ++ on a double field is not
	 * atomic.
	 */
	public synchronized void incrementValue() {
		value++;
	}

	public synchronized void addValue(double add) {
		value += add;
	}

	public synchronized void subtractValue(double sub) {
		value -= sub;
	}

	/**
	 * The constructor stamps the current time, so the original start time is copied over it
	 * afterwards. Reading under the lock gives a consistent value, start and slice.
	 */
	public Object clone() {
		CounterSnapshot rc = null;
		synchronized (this) {
			rc = new CounterSnapshot(counterDefinition);
			rc.setValue(value);
			rc.setStartTime(startTime);
			rc.setTimeFromStart(timeFromStart);
		}
		return rc;
	}

	/////////////////////////
	// Persistence support //
	/////////////////////////
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields go first; readObject consumes them in the same order before reading the
		// index.
		out.defaultWriteObject();

		Assertions.kcassert(counterDefinition != null);
		int counterDefinitionIndex = counterDefinition.getDefinitionIndex();
		Assertions.kcassert(counterDefinitionIndex >= 0);
		out.writeInt(counterDefinitionIndex);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The index must be within the registry of the reading process for a definition to come
		// back.
		counterDefinition = CounterDefinition.getDefinitionByIndex(in.readInt());
		Assertions.kcassert(counterDefinition != null);
	}
}
