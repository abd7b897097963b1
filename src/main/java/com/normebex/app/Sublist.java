/*
 * Holds a name, empty at first, and an int kindex starting at zero.
 */
package com.normebex.app;

class Sublist
{
    String name = "";
    int kindex = 0;
}
