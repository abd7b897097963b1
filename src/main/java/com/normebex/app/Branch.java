package com.normebex.app;

/**
 * Data holder pairing a branch name with its kindex, defaulting to empty and 0.
 */
class Branch {
    String name="";
    int kindex=0;
}
