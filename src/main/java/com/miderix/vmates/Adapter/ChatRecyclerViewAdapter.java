/*
 * Shows a chat as a scrolling list of message rows, one Chat per row, with a popup menu of actions
 * on each row. Every row inflates the same layout holding two bubbles: sender "You" shows one
 * bubble, and any other sender shows the other, which alone gets a delivery-status icon beside its
 * date. A long press builds the menu for that row's Chat, and Copy and Share use shown() to turn
 * stored text into what the bubble displays. Remove asks for confirmation first, then hands the
 * message id, userId and position to DBHandler.removeMessage. The adapter keeps the caller's list
 * reference rather than a copy, and every mutator calls notifyDataSetChanged, so all rows rebind
 * after any change.
 */
package com.miderix.vmates.Adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.Chat;
import com.miderix.vmates.MessageForwardToActivity;
import com.miderix.vmates.R;
import com.miderix.vmates.Utilities.DBHandler;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;

public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Serves string lookups, dialogs, the clipboard service and activity starts, so it must be an
     * activity context for the popup, dialogs and startActivity calls to work.
     */
    private Context context;
    /**
     * The empty initial list is replaced in the constructor by the caller's list, so edits made
     * here and by the caller are seen by both.
     */
    private ArrayList<Chat> dataList = new ArrayList<Chat>();
    /**
     * Created once per adapter and used only when a removal is confirmed.
     */
    private DBHandler dbHandler;
    private String userId;

    public ChatRecyclerViewAdapter(Context context, String userId, ArrayList<Chat> list) {
        this.context = context;
        this.dataList = list;
        this.userId = userId;
        dbHandler = new DBHandler(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating from the parent's context gives rows the parent's theme.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, layoutInflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        // There is a single view type: every position uses item_message, and viewType is ignored.
        View v1 = inflater.inflate(R.layout.item_message, parent, false);
        viewHolder = new ChatRecyclerViewAdapter.ItemViewHolder(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Holders are recycled, so each bind must set the visibility of both bubbles and all their
        // text again, or a row would keep parts of the message it showed before.
        final Chat chat = dataList.get(position);
        final ChatRecyclerViewAdapter.ItemViewHolder itemViewHolder = (ChatRecyclerViewAdapter.ItemViewHolder) holder;

        // The match ignores case, so "you" and "YOU" also count as this side; a null sender throws
        // NullPointerException here.
        if (chat.sender.equalsIgnoreCase("You")) {
            itemViewHolder.linearLayoutMe.setVisibility(View.GONE);
            itemViewHolder.linearLayoutYou.setVisibility(View.VISIBLE);
            itemViewHolder.textViewDateYou.setText(chat.dateTime);

           // Only text messages are rendered; any other type shows the unknown-message string
           // instead of its content.
           if (chat.messageType.equals(AppConfig.MESSAGE_TYPE_TEXT)) {
                itemViewHolder.textViewMessageYou.setText(shown(chat.message));

               // Linkify runs after setText because it scans the text already in the view; the
               // mask covers phone numbers and e-mail addresses only, so web addresses stay plain
               // text.
               Linkify.addLinks(itemViewHolder.textViewMessageYou, Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES);
            } else {
                // The format call fills the string's placeholder with app_name.
                itemViewHolder.textViewMessageYou.setText(String.format(context.getString(R.string.unknown_message_update_app), context.getString(R.string.app_name)));
            }
        } else {
            itemViewHolder.linearLayoutYou.setVisibility(View.GONE);
            itemViewHolder.linearLayoutMe.setVisibility(View.VISIBLE);
            itemViewHolder.textViewDateMe.setText(chat.dateTime);

            if (chat.messageType.equals(AppConfig.MESSAGE_TYPE_TEXT)) {
                itemViewHolder.textViewMessageMe.setText(shown(chat.message));

                Linkify.addLinks(itemViewHolder.textViewMessageMe, Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES);
            } else {
                itemViewHolder.textViewMessageMe.setText(String.format(context.getString(R.string.unknown_message_update_app), context.getString(R.string.app_name)));
            }

            // Picks the icon drawn at the end of the date text. A failed send uses the same
            // ic_context_send icon as a sent message, so the two look alike.
            if (chat.status == Integer.valueOf(AppConfig.MESSAGE_SENDING)) {
                itemViewHolder.textViewDateMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_context_sending, 0);
            } else if (chat.status == Integer.valueOf(AppConfig.MESSAGE_SENT)) {
                itemViewHolder.textViewDateMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_context_send, 0);
            } else if (chat.status == Integer.valueOf(AppConfig.MESSAGE_DELIVERED)) {
                itemViewHolder.textViewDateMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_context_delivered, 0);
            } else if (chat.status == Integer.valueOf(AppConfig.MESSAGE_READED)) {
                itemViewHolder.textViewDateMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_context_readed, 0);
            } else if (chat.status == Integer.valueOf(AppConfig.MESSAGE_SENDING_FAILED)) {
                itemViewHolder.textViewDateMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_context_send, 0);
            }
        }

        // Setting the listener on every bind replaces the one left by the row's previous item. It
        // captures the position at bind time.
        itemViewHolder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menu(context, v, position);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Swaps in a new list reference and redraws every row; later mutators act on this new list.
     */
    public void refresh(ArrayList<Chat> list) {
        dataList = list;
        notifyDataSetChanged();
    }

    /**
     * Appends at the end, then rebinds all rows rather than just the new one.
     */
    public void addItem(Chat chat) {
        dataList.add(chat);
        notifyDataSetChanged();
    }

    /**
     * Replaces in place; a position outside the list throws IndexOutOfBoundsException.
     */
    public void setItem(int position, Chat chat) {
        dataList.set(position, chat);
        notifyDataSetChanged();
    }

    /**
     * Finds the row by messageId and replaces only the first match. For example, if ids are [a, b,
     * b] and chat has id b, only index 1 changes. With no match the list stays as it is and
     * nothing redraws.
     */
    public void setItem(Chat chat) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).messageId.equals(chat.messageId)) {
                dataList.set(i, chat);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Later items shift down one index, so positions captured before this call point one item
     * further along.
     */
    public void removeItem(int index) {
        dataList.remove(index);
        notifyDataSetChanged();
    }

    public Chat getItem(int index) {
        return dataList.get(index);
    }

    /**
     * Holds both bubbles of one row. linearLayout is the outer container that receives the long
     * press.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout linearLayout, linearLayoutYou, linearLayoutMe;
        private EmojiconTextView textViewMessageYou, textViewMessageMe;
        private TextView textViewDateYou, textViewDateMe;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder, so rebinding does not search the view tree
            // again.
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
            linearLayoutYou = (LinearLayout) itemView.findViewById(R.id.linearLayoutYou);
            textViewDateYou = (TextView) itemView.findViewById(R.id.textViewDateYou);
            textViewMessageYou = (EmojiconTextView) itemView.findViewById(R.id.textViewMessageYou);
            linearLayoutMe = (LinearLayout) itemView.findViewById(R.id.linearLayoutMe);
            textViewDateMe = (TextView) itemView.findViewById(R.id.textViewDateMe);
            textViewMessageMe = (EmojiconTextView) itemView.findViewById(R.id.textViewMessageMe);
        }
    }

    /**
     * A text message as its bubble shows it, and as Copy and Share hand it over. The text is
     * decoded twice. The first pass turns escaped entities into markup text, and the second renders
     * that markup. For example, "&lt;b&gt;hi&lt;/b&gt;" becomes "<b>hi</b>", which then shows as
     * bold "hi". The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24 (N).
     * Older devices take the one-argument form.
     */
    private static Spanned shown(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(Html.fromHtml(message).toString());
    }

    /**
     * Builds a new popup for each long press. Copy and Forward visibility is set from the Chat;
     * Share and Remove are not changed here and keep their state from the menu resource.
     */
    private void menu(Context context, View view, final int position) {
        final Chat chat = dataList.get(position);

        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.message, popupMenu.getMenu());

        MenuItem itemCopy = popupMenu.getMenu().findItem(R.id.actionViewCopy);
        MenuItem itemForward = popupMenu.getMenu().findItem(R.id.actionViewForward);

        // Copy appears only for text messages.
        if (chat.messageType.equals(AppConfig.MESSAGE_TYPE_TEXT)) {
            itemCopy.setVisible(true);
        } else {
            itemCopy.setVisible(false);
        }

        // Forward appears for sent, delivered or read messages of any type. In any other status
        // only text messages may be forwarded: a text still sending shows Forward, a non-text
        // message that failed does not.
        if (chat.status == Integer.valueOf(AppConfig.MESSAGE_SENT) || chat.status == Integer.valueOf(AppConfig.MESSAGE_DELIVERED) || chat.status == Integer.valueOf(AppConfig.MESSAGE_READED)) {
            itemForward.setVisible(true);
        } else {
            itemForward.setVisible(false);
            if (chat.messageType.equals(AppConfig.MESSAGE_TYPE_TEXT)) {
                itemForward.setVisible(true);
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.actionViewCopy:
                        // Copies the rendered text, not the stored markup, with an empty clip
                        // label.
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("", shown(chat.message).toString());
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(context, context.getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.actionViewForward:
                        // Every Chat field goes out as an extra keyed by its field name, so the
                        // forward screen gets the whole message, including its status and
                        // reference fields.
                        Intent intent = new Intent(context, MessageForwardToActivity.class);
                        intent.putExtra("id", chat.id);
                        intent.putExtra("messageId", chat.messageId);
                        intent.putExtra("sender", chat.sender);
                        intent.putExtra("messageType", chat.messageType);
                        intent.putExtra("message", chat.message);
                        intent.putExtra("localMedia", chat.localMedia);
                        intent.putExtra("dateTime", chat.dateTime);
                        intent.putExtra("status", chat.status);
                        intent.putExtra("refId", chat.refId);
                        intent.putExtra("refSenderId", chat.refSenderId);
                        intent.putExtra("refSenderFcmToken", chat.refSenderFcmToken);
                        intent.putExtra("refStatus", chat.refStatus);
                        intent.putExtra("metaTitle", chat.metaTitle);
                        intent.putExtra("metaDescription", chat.metaDescription);
                        context.startActivity(intent);
                        break;
                    case R.id.actionViewShare:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Both branches send text/plain: a text message as shown, any other
                        // message as its raw message value.
                        if (chat.messageType.equalsIgnoreCase(AppConfig.MESSAGE_TYPE_TEXT)) {
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shown(chat.message).toString());
                            sendIntent.setType("text/plain");
                            context.startActivity(sendIntent);
                        } else {
                            sendIntent.putExtra(Intent.EXTRA_TEXT, chat.message);
                            sendIntent.setType("text/plain");
                            context.startActivity(sendIntent);
                        }
                        break;
                    case R.id.actionViewRemove:
                        // Passes chat.id, not chat.messageId, as the id of the message to remove,
                        // along with the position captured when the menu was built.
                        alertDialogYesNo(context, context.getString(R.string.do_you_want_to_remove_message), chat.id, position, "REMOVE");
                        break;
                }
                // Reports every item click as handled, including ids this switch has no case for.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Confirmation dialog that cannot be dismissed by tapping outside, so only Yes or No closes
     * it. The action string selects what Yes does, and only "REMOVE" has an effect.
     */
    private void alertDialogYesNo(final Context context, String title, final String messageId, final int position, final String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (action.equalsIgnoreCase("REMOVE")) {
                            // Runs after the dialog is closed. The adapter's own list is not
                            // changed here; DBHandler receives the position along with context and
                            // userId.
                            dbHandler.removeMessage(context, messageId, userId, position);
                            Toast.makeText(context, context.getString(R.string.message_removed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
