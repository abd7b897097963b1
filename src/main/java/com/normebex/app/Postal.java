/*
 * Mutable holder for one postal address; every field starts as an empty string or zero.
 */
package com.normebex.app;

class Postal {

	String postal_code = "";

	String postal = "";
	String phone = "";
	String postal_second = "";
	String allei = "";
	String pelak = "";
	int kindex = 0;
	int state = 0;
	int citi = 0;
	int location_index = 0;

}
