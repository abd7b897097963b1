/*
 * Holds a name and a list of strings, citi_arr, both empty at first.
 */
package com.normebex.app;

import java.util.ArrayList;
import java.util.List;

class State
{
    String name = "";
    final List<String> citi_arr = new ArrayList<>(0);
}
