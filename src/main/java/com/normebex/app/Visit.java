/*
 * Holds a single good index, which starts at 0.
 */
package com.normebex.app;

class Visit {

	int good_index = 0;

}
