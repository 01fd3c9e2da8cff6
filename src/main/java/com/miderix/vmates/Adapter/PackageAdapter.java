/*
 * Builds rows for a list of purchasable packages, each showing an icon, an amount, a title and a
 * price. The type given to the constructor chooses the VIP look or the coin look, and the same
 * choice applies to every row. getView reuses convertView when the host passes one, so each field
 * is set on every call to overwrite what an earlier row left there.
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

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.Package;
import com.miderix.vmates.R;

import java.util.ArrayList;

public class PackageAdapter extends BaseAdapter {

    /**
     * Compared with AppConfig.PACKAGE_VIP, ignoring case; any other value gives the coin layout.
     */
    private String                      type;
    private Context                     context;
    private ArrayList<Package>          itemList        = new ArrayList<>();


    public PackageAdapter(Context context, ArrayList<Package> packageArrayList, String type) {
        this.context    = context;
        this.itemList   = packageArrayList;
        this.type       = type;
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

        Package itemPack = itemList.get(i);

        if(view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_package, null);
        }

        ImageView   imageViewIcon   = (ImageView) view.findViewById(R.id.imageViewIcon);
        TextView    textViewCoins   = (TextView) view.findViewById(R.id.textViewCoins);
        TextView    textViewTitle   = (TextView) view.findViewById(R.id.textViewTitle);
        TextView    textViewPrice   = (TextView) view.findViewById(R.id.textViewPrice);

        // VIP rows show the package title in the amount field, while coin rows pass itemPack.coins
        // into the n_coins string format.
        if(type.equalsIgnoreCase(AppConfig.PACKAGE_VIP)) {
            imageViewIcon.setImageResource(R.drawable.vip);
            textViewCoins.setText(itemPack.title);
        } else {
            imageViewIcon.setImageResource(R.drawable.coins);
            textViewCoins.setText(String.format(context.getString(R.string.n_coins), itemPack.coins));
        }

        // The currency code is shown as it is, unless it matches AppConfig.CURRENCY_CODE ignoring
        // case. In that case the configured symbol replaces it, and the symbol and the price then
        // go into the buy_at format.
        String symbol = itemPack.currencyCode;
        if(symbol.equalsIgnoreCase(AppConfig.CURRENCY_CODE)) {
            symbol = AppConfig.CURRENCY_SYMBOL;
        }

        textViewPrice.setText(String.format(context.getString(R.string.buy_at), symbol, itemPack.price));


        // An empty description falls back to the title. Either text is decoded twice, so
        // entity-escaped tags such as &lt;i&gt; come out as styling.
        if(itemPack.description.length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textViewTitle.setText(Html.fromHtml(Html.fromHtml(itemPack.description, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                textViewTitle.setText(Html.fromHtml(Html.fromHtml(itemPack.description).toString()));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textViewTitle.setText(Html.fromHtml(Html.fromHtml(itemPack.title, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                textViewTitle.setText(Html.fromHtml(Html.fromHtml(itemPack.title).toString()));
            }
        }

        return view;
    }

}
