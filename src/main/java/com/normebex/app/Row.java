/*
 * Mutable holder for one row's texts, icon, two ints, count, flag and click listeners; unset
 * fields stay empty, zero, false or null.
 */
package com.normebex.app;

import android.graphics.Bitmap;
import android.view.View;

class Row {

	String name = "";
	String value = "";
	String des = "";
	String callback_label = "";

	Bitmap icon = null;

	int kindex = 0;
	int kindex_second = 0;

	double dcount = 0;

	boolean button_second = false;

	View.OnClickListener callback_listener = null;
	View.OnClickListener icon_listener = null;

}
