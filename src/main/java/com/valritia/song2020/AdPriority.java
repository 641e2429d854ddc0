/*
 * Holds one constant, DEFAULT, equal to zero; the private constructor blocks instances.
 */
package com.valritia.song2020;

final class AdPriority {
	static final int DEFAULT = 0;

	private AdPriority() {
	}
}
