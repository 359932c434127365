package com.nttdocomo.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for DoJa's PhoneSystem: keeps the attributes the application sets.
 */
public class PhoneSystem {
	private static final Map<Integer, Integer> attributes = new HashMap<Integer, Integer>();

	public static void setAttribute(int attr, int value) {
		attributes.put(attr, value);
	}

	public static int getAttribute(int attr) {
		Integer value = attributes.get(attr);
		return value == null ? 0 : value;
	}
}
