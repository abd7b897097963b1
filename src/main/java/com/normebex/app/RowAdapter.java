/*
 * Supplies list rows built from the Row objects in arr, inflating R.layout.row once per new view
 * and caching its children in a Holder stored as the view's tag. Each getView call shows or hides
 * every child according to the row's fields, so a reused view does not keep the previous row's
 * text. The count field feeds a Double into the main button's tag as the user types, and the
 * keyboard's Go action clicks that button, so the row's callback_listener can read the typed
 * amount from the tag.
 */
package com.normebex.app;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class RowAdapter extends BaseAdapter
{
    /**
     * getCount, getItem and getView all read this list directly, so the list shows whatever it
     * holds when it next asks the adapter.
     */
    public final List<Row> arr = new ArrayList<>(0);
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Caches the row layout's child views so a recycled view skips findViewById; watcher_dcount
     * keeps the last watcher added so the next bind can remove it.
     */
    private static class Holder
	{
        EditText edittext_dcount;
        TextWatcher watcher_dcount;
		TextView btn_callback;
        TextView btn_callback_second;
		ImageView imageview_icon;
		TextView txt_name;
		TextView txt_value;
		TextView txt_des;
	}

    RowAdapter(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return arr.size();
	}

	@Override
	public Object getItem(int position)
	{
		return arr.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an item's id changes when rows before it are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        Row row = arr.get(position);
        Holder holder;
    	View view;
    	
    	// Only a new view inflates the layout and sets the fonts; a recycled view gets its Holder
    	// back through getTag.
    	if (convertView == null) 
    	{
    	    holder = new Holder();
            view = inflater.inflate(R.layout.row, null);
    		holder.edittext_dcount = view.findViewById(R.id.edittext_dcount);
    		holder.btn_callback = view.findViewById(R.id.btn_callback);
    		holder.imageview_icon = view.findViewById(R.id.imageview_icon);
    		holder.txt_des = view.findViewById(R.id.txt_des);
            holder.txt_name = view.findViewById(R.id.txt_name);
            holder.txt_value = view.findViewById(R.id.txt_value);
            holder.btn_callback_second = view.findViewById(R.id.btn_callback_second);
            Func.setFont(context, holder.txt_name, "shabnam.ttf");
            Func.setFont(context, holder.txt_des, "shabnam.ttf");
            Func.setFont(context, holder.txt_value, "shabnam.ttf");
            Func.setFont(context, holder.btn_callback, "shabnam.ttf");
            Func.setFont(context, holder.btn_callback_second, "shabnam.ttf");
    		view.setTag(holder);
    	} 
    	else 
    	{
    		view = convertView;
    		holder = (Holder) view.getTag();
    	}
    	
    	// A dcount of zero or less hides the count field, and the watcher and editor listener are
    	// only set while it is shown.
    	if (row.dcount > 0)
		{
			holder.edittext_dcount.setVisibility(View.VISIBLE);
			// The text is set before the old watcher is removed, so that watcher still fires and
			// writes a tag, which setTag(1) further down then overwrites.
			holder.edittext_dcount.setText(String.valueOf(row.dcount));
			// A recycled view drops the watcher its last row added, so one watcher runs per edit.
			holder.edittext_dcount.removeTextChangedListener(holder.watcher_dcount);
			holder.edittext_dcount.addTextChangedListener(holder.watcher_dcount = new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				// Each change parses the whole text: for "2.5" the button tag becomes the Double
				// 2.5, an empty field leaves the tag as it was, and text that does not parse is
				// only logged.
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String value = s.toString();
					if (value.length() == 0)
						return;

					try
					{
						holder.btn_callback.setTag(Double.parseDouble(value));
					}
					catch (Exception e)
					{
						Log.e("message", "error", e);
					}
				}
			});

			holder.edittext_dcount.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Only the Go action clicks the main button, which runs whatever click
					// listener it holds, with the typed amount in its tag.
					if (actionId == EditorInfo.IME_ACTION_GO)
					{
						holder.btn_callback.performClick();
					}

					// Return true if you have consumed the action, else false.
					return true;
				}
			});
		}
		else
			holder.edittext_dcount.setVisibility(View.GONE);

    	// name, value and des must be non-null; an empty string hides its view rather than showing
    	// a blank line.
    	if (row.name.length() > 0)
		{
			holder.txt_name.setVisibility(View.VISIBLE);
			holder.txt_name.setText(row.name);
		}
		else
			holder.txt_name.setVisibility(View.GONE);

		if (row.value.length() > 0)
        {
            holder.txt_value.setVisibility(View.VISIBLE);
            holder.txt_value.setText(row.value);
        }
        else
            holder.txt_value.setVisibility(View.GONE);

        if (row.des.length() > 0)
		{
			holder.txt_des.setVisibility(View.VISIBLE);
			holder.txt_des.setText(row.des);
		}
		else
			holder.txt_des.setVisibility(View.GONE);

		// Each bind resets the tag to the Integer 1, so a listener sees 1 until the user edits the
		// count, after which it sees a Double.
		holder.btn_callback.setTag(1);
        holder.btn_callback.setVisibility(View.GONE);
        holder.btn_callback_second.setVisibility(View.GONE);

        // Both buttons get the same label and listener, but only one is shown: the second when
        // button_second is set, otherwise the main one. With an empty label both stay hidden.
        if (row.callback_label.length() > 0)
    	{
            if (row.button_second) holder.btn_callback_second.setVisibility(View.VISIBLE);
            else holder.btn_callback.setVisibility(View.VISIBLE);
    		holder.btn_callback.setText(row.callback_label);
            holder.btn_callback_second.setText(row.callback_label);
    		holder.btn_callback.setOnClickListener(row.callback_listener);
            holder.btn_callback_second.setOnClickListener(row.callback_listener);
    	}

        if (row.icon != null)
		{
			holder.imageview_icon.setImageBitmap(row.icon);
			holder.imageview_icon.setVisibility(View.VISIBLE);
			// A null icon_listener also clears the listener a recycled view had from its last row.
			holder.imageview_icon.setOnClickListener(row.icon_listener);
		}
		else
			holder.imageview_icon.setVisibility(View.GONE);

		return view;
	}
}
