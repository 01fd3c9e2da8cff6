/*
 * Binds a list of ItemWithSubItem entries to rows that show a main text, an HTML-decoded sub text
 * and a check image. A ListView-style host calls getCount and getItem to size and read the list,
 * and getView to build each row from the entry at that position. The list passed to the
 * constructor is held as the same reference, so later changes to it appear once the host is told
 * to redraw.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderix.vmates.Class.ItemWithSubItem;
import com.miderix.vmates.R;

import java.util.ArrayList;

public class ItemWithSubItemAdapter extends BaseAdapter {

    private Context                     context;
    private ArrayList<ItemWithSubItem>  dataList  = new ArrayList<>();

    public ItemWithSubItemAdapter(Context context, ArrayList<ItemWithSubItem> dataList) {
        this.context    = context;
        this.dataList   = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public ItemWithSubItem getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so a host cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused, so nothing set on an
        // earlier row carries into this one.
        View view  = LayoutInflater.from(context).inflate(R.layout.item_with_sub_item, null);

        TextView    textViewItem    = (TextView) view.findViewById(R.id.textViewItem);
        TextView    textViewSubItem = (TextView) view.findViewById(R.id.textViewSubItem);
        ImageView   imageView       = (ImageView) view.findViewById(R.id.imageView);


        ItemWithSubItem itemWithSubItem = getItem(position);

        textViewItem.setText(itemWithSubItem.item);
        // The sub-item is parsed twice. The first pass turns entities into characters, and the
        // second renders the tags that result, e.g. "&lt;b&gt;Hi&lt;/b&gt;" becomes a bold "Hi".
        // The overload taking a flag exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewSubItem.setText(Html.fromHtml(Html.fromHtml(itemWithSubItem.subItem, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewSubItem.setText(Html.fromHtml(Html.fromHtml(itemWithSubItem.subItem).toString()));
        }

        // When unchecked, the check image is GONE rather than INVISIBLE, so it takes no space in
        // the row.
        if(itemWithSubItem.checked) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        return view;
    }
}
