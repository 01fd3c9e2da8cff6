/*
 * Shows a paged chat list in a RecyclerView. Each conversation row has a picture, a decoded name,
 * a date, a preview of the last message with a status icon, and a "new" marker. While a page
 * loads, a progress row can sit at the end of the list. That footer is a blank ChatList stored in
 * the same list and flagged by isLoadingAdded: getItemViewType reports the last position as
 * LOADING only while the flag is set, and onCreateViewHolder and onBindViewHolder choose their
 * layout and binding from that type. addLoadingFooter and removeLoadingFooter must be called in
 * pairs, with the footer kept last between them. Inserts and removals notify single positions, so
 * RecyclerView can animate them.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.ChatList;
import com.miderix.vmates.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ChatListPaginationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type values returned by getItemViewType and handled by onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int ITEM = 0;
    private static final int LOADING = 1;
    private ArrayList<ChatList> chatList;

    private Context context;

    /**
     * Set only while the blank footer entry is the last element of chatList.
     */
    private boolean isLoadingAdded = false;

    public ChatListPaginationAdapter(Context context, ArrayList<ChatList> chatList) {
        this.context = context;
        this.chatList = chatList;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM:

                viewHolder = getViewHolder(parent, inflater);
                break;
            case LOADING:

                // The footer row uses a progress layout and holds no data.
                View v2 = inflater.inflate(R.layout.placeholder_progress, parent, false);
                viewHolder = new LoadingViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder =null;

        View v1 = inflater.inflate(R.layout.item_chat_list, parent, false);
        viewHolder = new ItemViewHolder(v1);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Read before the type switch, so for the footer this returns the blank ChatList, which is
        // then left unused.
        final ChatList vmUser = chatList.get(position);

        switch (getItemViewType(position)) {
            case ITEM:
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                if(vmUser.profilePic != null){

                    // Remote picture, with the circle drawable shown while loading and if the load
                    // fails.
                    Glide.with(context).load(vmUser.profilePic).placeholder(R.drawable.ic_profile_circle).error(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).into(itemViewHolder.imageViewProfile);

                }else{

                    Integer picResID = R.drawable.ic_profile_circle;

                    // Loading the bundled drawable through Glide keeps the circle crop and
                    // replaces any picture left on a recycled row.
                    Glide.with(context).load(picResID).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_circle).into(itemViewHolder.imageViewProfile);

                }

                itemViewHolder.textViewDate.setText(vmUser.dateTime);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Decoded in two passes, the same way as the names in the call history rows.
                    itemViewHolder.textViewName.setText(Html.fromHtml(Html.fromHtml(vmUser.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));

                } else {

                    itemViewHolder.textViewName.setText(Html.fromHtml(Html.fromHtml(vmUser.name).toString()));


                }



                if(vmUser.status != Integer.valueOf(AppConfig.MESSAGE_UNKNOWN_STATUS)){
                    // The color is reset before the type check because a recycled row may still be
                    // gray from an earlier bind.
                    itemViewHolder.textViewMessage.setTextColor(ContextCompat.getColor(context, R.color.colorFontSecondary));

                    // messageType must be non-null here, or equals throws.
                    if(vmUser.messageType.equals(AppConfig.MESSAGE_TYPE_TEXT)){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            itemViewHolder.textViewMessage.setText(Html.fromHtml(Html.fromHtml(vmUser.message, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            itemViewHolder.textViewMessage.setText(Html.fromHtml(Html.fromHtml(vmUser.message).toString()));
                        }

                    }else{

                        // Message types other than text show a notice with the app name filled in,
                        // drawn in gray.
                        itemViewHolder.textViewMessage.setText(String.format(context.getString(R.string.unknown_message_update_app), context.getString(R.string.app_name)));
                        itemViewHolder.textViewMessage.setTextColor(ContextCompat.getColor(context, R.color.colorGray));

                    }

                }else{

                    // The unknown status means there is no message yet, so a gray placeholder
                    // replaces the preview.
                    itemViewHolder.textViewMessage.setText(context.getString(R.string.no_conversation));
                    itemViewHolder.textViewMessage.setTextColor(ContextCompat.getColor(context, R.color.colorGray));

                }

                // Picks the status icon. A failed send uses the same icon as a sent message. Any
                // status that matches none of these clears the drawable, so a recycled row loses
                // its old icon.
                if(vmUser.status == Integer.valueOf(AppConfig.MESSAGE_SENDING)){
                    itemViewHolder.textViewMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_sending, 0, 0, 0);

                }else if(vmUser.status == Integer.valueOf(AppConfig.MESSAGE_SENT)){
                    itemViewHolder.textViewMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_send, 0, 0, 0);

                }else if(vmUser.status == Integer.valueOf(AppConfig.MESSAGE_DELIVERED)){
                    itemViewHolder.textViewMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_delivered, 0, 0, 0);


                }else if(vmUser.status == Integer.valueOf(AppConfig.MESSAGE_READED)){
                    itemViewHolder.textViewMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_readed, 0, 0, 0);


                }else if(vmUser.status == Integer.valueOf(AppConfig.MESSAGE_SENDING_FAILED)){

                    itemViewHolder.textViewMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_send, 0, 0, 0);

                }else{

                    itemViewHolder.textViewMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // This runs after the status chain, so when the sender is "You" any icon chosen
                // above is removed.
                if(vmUser.sender.equalsIgnoreCase("You")){
                   itemViewHolder.textViewMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                }


                // For example, sender "You" with status DELIVERED shows the marker and tints the
                // date with the notification color, while status READED hides the marker and uses
                // the secondary color. Both branches set the visibility and the color, so a
                // recycled row carries over neither.
                if(vmUser.sender.equalsIgnoreCase("You") && vmUser.status != Integer.valueOf(AppConfig.MESSAGE_READED)){
                    itemViewHolder.textViewNew.setVisibility(View.VISIBLE);
                    itemViewHolder.textViewDate.setTextColor(ContextCompat.getColor(context, R.color.colorNotification));


                }else{

                    itemViewHolder.textViewNew.setVisibility(View.GONE);
                    itemViewHolder.textViewDate.setTextColor(ContextCompat.getColor(context, R.color.colorFontSecondary));

                }

                break;

            // The footer has nothing to bind.
            case LOADING:

                break;
        }

    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 10 chats and a footer added the size is 11: position 10 is LOADING and
        // positions 0 to 9 are ITEM. With the flag clear, every position is ITEM.
        return (position == chatList.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    public void refresh(ArrayList<ChatList> chatList){

        // isLoadingAdded is left as it is, so if a footer was active, the last element of the new
        // list is treated as the footer.
        this.chatList=chatList;
        notifyDataSetChanged();
    }

    public void addItem(ChatList item) {
        // Appends at the very end. While a footer is in place, the new item lands after it and
        // becomes the row that getItemViewType reports as LOADING.
        chatList.add(item);
        notifyItemInserted(chatList.size() - 1);


    }

    /**
     * pos may range from 0 to size. Later rows move down by one, and only the inserted position is
     * notified.
     */
    public void addItem(int pos,ChatList item) {
        chatList.add(pos,item);
        notifyItemInserted(pos);
    }

    public void removeItem(int position) {
        // The position must be in range, or ArrayList throws before any notify call runs.
        chatList.remove(position);
        notifyItemRemoved(position);
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The blank entry makes getItemCount include the footer, so it takes the last position.
        chatList.add(new ChatList());
        notifyItemInserted(chatList.size() - 1);
    }

    public void removeLoadingFooter() {
        // The flag is cleared first, and then whatever element is last gets removed. On an empty
        // list, getItem throws IndexOutOfBoundsException.
        isLoadingAdded = false;

        int position = chatList.size() - 1;
        ChatList item = getItem(position);

        if (item != null) {
            chatList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public ChatList getItem(int index) {
        return chatList.get(index);
    }

    /**
     * Holds the progress row; it keeps no child views.
     */
    protected class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only updates their contents
     * and visibility.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewName;
        private TextView textViewMessage;
        private TextView textViewDate;
        private TextView textViewNew;
        private ImageView imageViewProfile;


        public ItemViewHolder(View itemView) {
            super(itemView);


            imageViewProfile = (ImageView)itemView.findViewById(R.id.imageViewProfile);
            textViewName = (TextView) itemView.findViewById(R.id.textViewName);
            textViewDate = (TextView) itemView.findViewById(R.id.textViewDate);
            textViewMessage = (TextView) itemView.findViewById(R.id.textViewMessage);
            textViewNew = (TextView) itemView.findViewById(R.id.textViewNew);



        }
    }


}
