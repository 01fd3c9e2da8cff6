/*
 * Binds a list of call records to RecyclerView rows. Each row shows a circle-cropped profile
 * picture, an HTML-decoded name, and the call time with an icon for a missed, incoming or other
 * call. The adapter keeps the caller's list by reference: refresh swaps it, while addItem and
 * removeItem change it in place, and each of these calls notifyDataSetChanged so every row is
 * bound again. There is a single view type, so every row uses ItemViewHolder.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.CallHistory;
import com.miderix.vmates.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's own list, not a copy, so changes
     * made outside show once a notify call runs.
     */
    private ArrayList<CallHistory> dataList = new ArrayList<>();
    private Context context;


    public CallHistoryAdapter(Context context, ArrayList<CallHistory> dataList) {
        this.context = context;
        this.dataList = dataList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder =null;

        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v1 = inflater.inflate(R.layout.item_call_history, parent, false);
        viewHolder = new ItemViewHolder(v1);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CallHistory vmUser = dataList.get(position);

        ItemViewHolder vh2 = (ItemViewHolder) holder;
        if(vmUser.image != null){
            // The gender is read whenever an image is present, so it must be non-null in that case
            // or equals throws.
            if(vmUser.gender.equals("Female")){

                // Loads the remote picture, showing the circle drawable while it loads and again
                // if the load fails.
                Glide.with(context).load(vmUser.image).placeholder(R.drawable.ic_profile_circle).error(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).into(vh2.imageViewProfile);
            }else{


                Glide.with(context).load(vmUser.image).placeholder(R.drawable.ic_profile_circle).error(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).into(vh2.imageViewProfile);
            }
        }else{
            if(vmUser.gender.equals("Female")){
                // With no image, the bundled circle drawable still goes through Glide, so it gets
                // the same crop and replaces any picture left on a recycled row.
                Integer picResID = R.drawable.ic_profile_circle;

                Glide.with(context).load(picResID).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_circle).into(vh2.imageViewProfile);

            }else{

                Integer picResID = R.drawable.ic_profile_circle;

                Glide.with(context).load(picResID).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_circle).into(vh2.imageViewProfile);
            }
        }

        // Two passes: the first decodes entities, toString drops its spans, and the second renders
        // the result as markup. For example, "&lt;b&gt;Ann&lt;/b&gt;" becomes "<b>Ann</b>", then a
        // bold "Ann". Below API 24 the single-argument overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            vh2.textViewName.setText(Html.fromHtml(Html.fromHtml(vmUser.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {

            vh2.textViewName.setText(Html.fromHtml(Html.fromHtml(vmUser.name).toString()));
        }
        vh2.textViewTime.setText(vmUser.callTime);

        // The match ignores case. Any status other than missed or incoming, including an unknown
        // value, gets the outgoing icon. A null status throws here.
        if(vmUser.status.equalsIgnoreCase(AppConfig.MISSED_CALL)){
            // The icon is set on the left on every bind, so a recycled row never keeps an old
            // icon.
            vh2.textViewTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_call_missed, 0, 0, 0);
        }else if (vmUser.status.equalsIgnoreCase(AppConfig.INCOMING_CALL)){
            vh2.textViewTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_call_incoming, 0, 0, 0);
        }else{
            vh2.textViewTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_call_outgoing, 0, 0, 0);
        }

    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void refresh(ArrayList<CallHistory> dataList){

        // Swaps the list reference and rebinds all rows; the previous list is no longer read.
        this.dataList=dataList;
        notifyDataSetChanged();
    }

    public void addItem(CallHistory item) {
        dataList.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // The position must be in 0..size-1, or ArrayList throws IndexOutOfBoundsException.
        dataList.remove(position);
        notifyDataSetChanged();
    }

    public CallHistory getItem(int index) {
        return dataList.get(index);
    }





    /**
     * Looks up the row's child views once per inflated row, so binding only sets their contents.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewName;
        private TextView textViewTime;
        private ImageView imageViewProfile;


        public ItemViewHolder(View itemView) {
            super(itemView);


            imageViewProfile = (ImageView)itemView.findViewById(R.id.imageViewProfile);
            textViewName = (TextView) itemView.findViewById(R.id.textViewName);

            textViewTime = (TextView) itemView.findViewById(R.id.textViewTime);



        }
    }


}
