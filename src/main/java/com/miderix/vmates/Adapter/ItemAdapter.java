/*
 * Fills one two-text row per Item from the list passed to the constructor. The list is read at
 * draw time, so changes to the list or its items show on the next redraw.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miderix.vmates.Class.Item;
import com.miderix.vmates.R;

import java.util.ArrayList;

/**
 * Name and value per row. The caller's list is kept, so refilling it and calling
 * notifyDataSetChanged shows the new items.
 */
public class ItemAdapter extends BaseAdapter {

    private Context             context;
    private ArrayList<Item>     dataList;

    public ItemAdapter(Context context, ArrayList<Item> dataList) {
        this.context    = context;
        this.dataList   = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Item getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, with no parent passed to the inflater.
        View view = LayoutInflater.from(context).inflate(R.layout.item_name_value, null);

        TextView textViewName   = (TextView) view.findViewById(R.id.textViewName);
        TextView textViewValue  = (TextView) view.findViewById(R.id.textViewValue);

        Item item = getItem(position);

        textViewName.setText(item.name);
        // The value is set as plain text, exactly as stored in the item.
        textViewValue.setText(item.value);

        return view;
    }
}
