/*
 * Holds a name, a kindex and a price, starting empty or zero.
 */
package com.normebex.app;

class Location {
 String name="";
 int kindex=0;
 int price=0;
}
