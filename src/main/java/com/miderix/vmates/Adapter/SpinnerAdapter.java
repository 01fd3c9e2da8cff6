/*
 * Builds a list where each row pairs a title with a dropdown of choices, and remembers the choice
 * made for each title. getView fills a row, picks a string-array resource by the row's title,
 * restores any earlier choice from selectedItems, and attaches a listener that writes new choices
 * back into that same list. Callers read the result through getSelectedItems. Titles are compared
 * ignoring case, and the adapter keeps one entry per title.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderix.vmates.Class.SpinnerItem;
import com.miderix.vmates.R;

import java.util.ArrayList;

public class SpinnerAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied; getCount, getItem and getView read it directly.
     */
    private ArrayList<SpinnerItem> itemList;
    /**
     * One SpinnerItem per title seen so far, with the chosen value in selected; filled only as
     * rows are drawn, so a title never drawn has no entry.
     */
    private ArrayList<SpinnerItem> selectedItems;

    public SpinnerAdapter(Context context, ArrayList<SpinnerItem> itemList) {
        this.context = context;
        this.itemList = itemList;
        selectedItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final SpinnerItem item = itemList.get(i);
        // A recycled row is reused when supplied; every widget below is set again so nothing from
        // the row's previous position stays.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_spinner, null);
        }

        TextView textView = view.findViewById(R.id.textView);
        Spinner spinner = view.findViewById(R.id.spinner);

        textView.setText(item.title);

        // Registers this title the first time it is drawn by storing the item itself; setting k to
        // the size ends the loop at the first case-insensitive match.
        boolean exist = false;
        for (int k = 0; k < selectedItems.size(); k++) {
            if (selectedItems.get(k).title.equalsIgnoreCase(item.title)) {
                k = selectedItems.size();
                exist = true;
            }
        }
        if (!exist) {
            selectedItems.add(item);
        }

        // The relationship array is the fallback: a title matching no branch, say "Height", still
        // gets it, while "diet" matches "Diet" because comparison ignores case.
        String[] strings = context.getResources().getStringArray(R.array.relationship);
        if (item.title.equalsIgnoreCase("Relationship")) {
            strings = context.getResources().getStringArray(R.array.relationship);
        } else if (item.title.equalsIgnoreCase("Looking For")) {
            strings = context.getResources().getStringArray(R.array.looking_for);
        } else if (item.title.equalsIgnoreCase("Body Type")) {
            strings = context.getResources().getStringArray(R.array.body_type);
        } else if (item.title.equalsIgnoreCase("Complexion")) {
            strings = context.getResources().getStringArray(R.array.complexion);
        } else if (item.title.equalsIgnoreCase("Eye Color")) {
            strings = context.getResources().getStringArray(R.array.eye_color);
        } else if (item.title.equalsIgnoreCase("Hair Color")) {
            strings = context.getResources().getStringArray(R.array.hair_color);
        } else if (item.title.equalsIgnoreCase("Drinking")) {
            strings = context.getResources().getStringArray(R.array.drinking);
        } else if (item.title.equalsIgnoreCase("Smoking")) {
            strings = context.getResources().getStringArray(R.array.smoking);
        } else if (item.title.equalsIgnoreCase("Diet")) {
            strings = context.getResources().getStringArray(R.array.diet);
        }
        ArrayList<String> objects = new ArrayList<>();
        for (int k = 0; k < strings.length; k++) {
            objects.add(strings[k]);
        }

        // A fresh adapter is built on every call, so a recycled spinner never keeps the previous
        // row's choices.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, objects);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        // Restores the earlier choice: index stays 0, the first entry, when nothing matches or
        // selected is empty; if the stored value is "vegan" and objects holds "Vegan" at position
        // 2, index becomes 2. Both counters are pushed to their limits to stop at the first match.
        int index = 0;
        for (int k = 0; k < selectedItems.size(); k++) {
            if (selectedItems.get(k).title.equalsIgnoreCase(item.title)) {
                for (int n = 0; n < objects.size(); n++) {
                    if (objects.get(n).equalsIgnoreCase(selectedItems.get(k).selected)) {
                        index = n;
                        n = objects.size();
                        k = selectedItems.size();
                    }
                }
            }
        }

        spinner.setSelection(index);

        // Each selection replaces the title's entry with a new SpinnerItem instead of editing the
        // stored one, so the object from itemList keeps its original selected value.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpinnerItem selectedItem = new SpinnerItem();
                selectedItem.title = item.title;
                selectedItem.selected = adapterView.getItemAtPosition(i).toString();
                boolean exist = false;
                for (int k = 0; k < selectedItems.size(); k++) {
                    if (selectedItems.get(k).title.equalsIgnoreCase(item.title)) {
                        selectedItems.set(k, selectedItem);
                        exist = true;
                    }
                }
                if (!exist) {
                    selectedItems.add(selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    /**
     * Returns the live list that the spinner listeners keep updating, not a copy.
     */
    public ArrayList<SpinnerItem> getSelectedItems() {
        return selectedItems;
    }
}
