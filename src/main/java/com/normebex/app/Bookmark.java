package com.normebex.app;

/**
 * Data holder for one bookmark: a good index defaulting to 0.
 */
class Bookmark {
    int good_index=0;
}
