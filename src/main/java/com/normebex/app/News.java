package com.normebex.app;

import android.graphics.Bitmap;

/**
 * Plain holder for one news entry or page. Strings start empty and numbers zero, never null; icon
 * stays null until its image is loaded.
 */
class News {

    String note = "";
    String des = "";
    String smalldes = "";
    String kind = "";
    String data = "";
    String d1 = "";
    String d2 = "";
    String d3 = "";
    String d4 = "";
    String d5 = "";
    String d6 = "";
    String d7 = "";
    String d8 = "";
    String d9 = "";

    int kindex = 0;
    int sort_index = 0;
    int sublist = 0;
    int like_count = 0;

    Bitmap icon = null;
}
