/*
 * Wraps a growable list of strings, with adds that can be chained and reads by index; ints are
 * stored as their decimal text.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

public class CompanionUtilStringArray {

	private ArrayList<String> values;
	
	CompanionUtilStringArray() {
		this.values = new ArrayList<String>();
	}
	
	CompanionUtilStringArray(String[] defaults) {
		this.values = new ArrayList<String>(Arrays.asList(defaults));
	}
	
	CompanionUtilStringArray add(int param) {
		values.add(Integer.toString(param));
		return this;
	}

	CompanionUtilStringArray add(String param) {
		values.add(param);
		return this;
	}

	String get(int index) {
		return values.get(index);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it show up in this object.
	 */
	ArrayList<String> get() {
		return values;
	}

	int getInt(int index) {
		// Parses the stored text back into an int; an entry that is not integer text throws
		// NumberFormatException.
		return Integer.parseInt(values.get(index));
	}

	boolean isEmpty() {
		return values.isEmpty();
	}

	String[] toArray() {
		return values.toArray(new String[values.size()]);
	}

}
