/*
 * Backs a list of checkboxes with the caller's CheckBoxItem list, which is held and not copied.
 * getView binds one row per item and writes each toggle straight into that item. getSelectedItems
 * later reads those flags back, so the items themselves carry the selection between the two.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.miderix.vmates.Class.CheckBoxItem;
import com.miderix.vmates.R;

import java.util.ArrayList;

/**
 * One checkbox per item; toggling it updates the item's selected flag.
 */
public class CheckBoxAdapter extends BaseAdapter {

    private Context                     context;
    private ArrayList<CheckBoxItem>     dataList;

    public CheckBoxAdapter(Context context, ArrayList<CheckBoxItem> dataList) {
        this.context    = context;
        this.dataList   = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public CheckBoxItem getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so the listener below is attached to a view that
        // has no earlier listener.
        View view = LayoutInflater.from(context).inflate(R.layout.item_checkbox, null);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        final CheckBoxItem item = getItem(position);

        checkBox.setText(item.text);
        // The stored state is set before the listener is attached, so binding a row does not fire
        // it and write the value back.
        checkBox.setChecked(item.selected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is captured per row, so a toggle changes only the CheckBoxItem at this
                // position in the caller's list.
                item.selected = isChecked;
            }
        });

        return view;
    }

    /**
     * The texts of the checked items, in list order.
     */
    public ArrayList<String> getSelectedItems() {
        // The result is empty, not null, when no item is checked.
        ArrayList<String> selectedItems = new ArrayList<>();
        for (CheckBoxItem item : dataList) {
            if (item.selected) {
                selectedItems.add(item.text);
            }
        }
        return selectedItems;
    }
}
