/*
 * Holds a name and a kindex, defaulting to empty and zero.
 */
package com.normebex.app;

class Material {
    String name = "";
    int kindex = 0;
}
