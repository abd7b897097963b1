/*
 * Holds the id of a good the user liked, passed to TableMain.addLike.
 */
package com.normebex.app;

class Like {
    int good_index=0;
}
