/*
 * Shows a list of transactions, one row each, with the description and date as text. Credits get
 * one icon and background, and every other type gets another.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.Transaction;
import com.miderix.vmates.R;

import java.util.ArrayList;

public class TransactionAdapter extends BaseAdapter {
    /**
     * This empty list is replaced by the constructor argument, which is held by reference.
     */
    private ArrayList<Transaction> itemList = new ArrayList<>();
    private Context context;

    public TransactionAdapter(Context context, ArrayList<Transaction> itemList) {
        this.context = context;
        this.itemList = itemList;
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
        Transaction item = itemList.get(i);
        // item_transaction is inflated only when no recycled row is supplied.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_transaction, null);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        TextView textViewDate = (TextView) view.findViewById(R.id.textViewDate);

        // transactionType is matched against AppConfig.CREDIT ignoring case; any other value, even
        // an empty one, gets the debit look. Both branches set image and background, so a recycled
        // row never keeps the previous icon.
        if (item.transactionType.equalsIgnoreCase(AppConfig.CREDIT)) {
            imageView.setImageResource(R.drawable.ic_credit);
            imageView.setBackgroundResource(R.drawable.circle_primary);
        } else {
            imageView.setImageResource(R.drawable.ic_debit);
            imageView.setBackgroundResource(R.drawable.circle_red);
        }

        textViewTitle.setText(item.description);
        textViewDate.setText(item.date);

        return view;
    }
}
