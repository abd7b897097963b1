/*
 * Supplies one ViewPager page per entry of note, showing that entry and the des text at the same
 * index in the shabnam.ttf font. Tapping a page's lin_back view opens ViewNews with the matching
 * kindex value as the "kindex" extra. All three arrays are read by the same position, and note's
 * length sets the page count, so des and kindex must be at least as long as note.
 */
package com.normebex.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

class NewsPager extends PagerAdapter {

    private final Context context;
    private final int[] kindex;
    private final String[] note;
    private final String[] des;
    private final LayoutInflater inflater;

    NewsPager(Context context, String[] note, String[] des, int[] kindex) {

        this.kindex = kindex;
        this.note = note;
        this.des = des;
        this.context = context;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return note.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // The view is not attached here because it is added to the container further down, and the
        // same view is returned as the page key.
        final View view = inflater.inflate(R.layout.news_pager, container, false);

        ((TextView) view.findViewById(R.id.txt_note)).setText(note[position]);
        ((TextView) view.findViewById(R.id.txt_des)).setText(des[position]);

        Func.setFont(context, view.findViewById(R.id.txt_note), "shabnam.ttf");
        Func.setFont(context, view.findViewById(R.id.txt_des), "shabnam.ttf");

        view.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final Intent intent = new Intent(context, ViewNews.class);

                // position is captured per page, so a tap on page 2 always sends kindex[2],
                // whichever page is showing later.
                intent.putExtra("kindex", kindex[position]);

                context.startActivity(intent);
            }
        });

        // Index 0 places the new page first among the container's children.
        container.addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // instantiateItem returns the page view itself as the key, so a page matches only its own
        // view.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }
}
