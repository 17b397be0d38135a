/*
 * Binds a list of chat messages into recycler rows whose single layout holds two alternative
 * panes: one for messages whose author hash equals the current user's stored hash, and one for
 * everyone else. Each bind first checks the stored blocked-message and blocked-user lists and
 * hides the row's content on a match. Otherwise it fills the chosen pane with a circle-cropped
 * avatar, name, formatted time, text and an optional attached image. Taps and long presses are
 * forwarded to one BtnClickListener. The add, addAll and clear methods change the shared list and
 * then redraw every row.
 */
package com.welmeria.app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.model.Message;
import com.welmeria.app.util.Common;

import java.util.ArrayList;
import java.util.List;

public class AdapterRecyclerChat extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list object itself is kept, not a copy, so add, addAll and clear change the
     * same list the caller passed in.
     */
    public List<Message> mItems;
    private FragmentActivity mActivity;
    private String idUser;
    private BtnClickListener mClickListener = null;

    public AdapterRecyclerChat(FragmentActivity mActivity, List<Message> messages, BtnClickListener mClickListener) {
        this.mActivity = mActivity;
        this.mItems = messages;
        // Read once at construction, so a stored hash that changes later is not seen by this
        // adapter.
        this.idUser = Common.getStorage().getString("storageUserHash", "");
        this.mClickListener = mClickListener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_mensajes, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        // The holder's own adapter position is used instead of the pos argument, and it is
        // captured below as a final copy so the anonymous listeners can report it.
        int position = holder.getAdapterPosition();
        final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        final Message mData = (Message) getItem(position);
        final int currentPosition = position;

        // Both stored lists are read again on every bind, so blocking a message or user takes
        // effect the next time the row is rebound. A match on either the message hash or its
        // author's hash hides the row.
        if (Common.getStorage().getStringList("BLOCKED_MESSAGES").contains(mData.getHash()) || Common.getStorage().getStringList("BLOCKED_USERS").contains(mData.getUser().getHash())) {
            // Both panes and both attached images are hidden because a recycled holder may still
            // show either pane from an earlier message.
            messageViewHolder.linContent.setVisibility(View.GONE);
            messageViewHolder.linContentO.setVisibility(View.GONE);
            messageViewHolder.imgAdded.setVisibility(View.GONE);
            messageViewHolder.imgAddedO.setVisibility(View.GONE);
            // Nor may the row keep the clicks bound for that earlier message.
            messageViewHolder.itemView.setOnClickListener(null);
            messageViewHolder.itemView.setOnLongClickListener(null);
        } else {
            // TextUtils.equals also treats two nulls as equal. For example, an author hash "a1"
            // with the stored hash "a1" selects the own-message pane, and any other value selects
            // the other pane.
            if (TextUtils.equals(mData.getUser().getHash(), idUser)) {
                //MENSAJE DEL USUARIO
                messageViewHolder.linContent.setVisibility(View.VISIBLE);
                messageViewHolder.linContentO.setVisibility(View.GONE);

                //CARGO DATOS PERSONALES
                if (mData.getUser().getImg() != null) {
                    // A missing image object falls back to the bundled user icon, and both cases
                    // get the same circle crop.
                    Glide.with(mActivity).
                            load(mData.getUser().getImg().getOriginal()).
                            apply(RequestOptions.circleCropTransform()).
                            into(messageViewHolder.img);
                } else {
                    Glide.with(mActivity).
                            load(R.mipmap.ic_user).
                            apply(RequestOptions.circleCropTransform()).
                            into(messageViewHolder.img);
                }
                messageViewHolder.name.setText(mData.getUser().getUserName());
                messageViewHolder.time.setText(Common.formatServerTime(mData.getRegDate(), false));
                messageViewHolder.message.setText(mData.getText());
                // Visibility is set in both branches so a recycled row cannot keep an attachment
                // shown for a message that has none.
                if (mData.getMedia() != null) {
                    //IMAGEN COMPARTIDA
                    messageViewHolder.imgAdded.setVisibility(View.VISIBLE);
                    Glide.with(mActivity).load(mData.getMedia().getOriginal()).
                            into(messageViewHolder.imgAdded);
                } else {
                    messageViewHolder.imgAdded.setVisibility(View.GONE);
                }
            } else {
                //MENSAJES DE OTROS USUARIOS
                messageViewHolder.linContent.setVisibility(View.GONE);
                messageViewHolder.linContentO.setVisibility(View.VISIBLE);

                //CARGO DATOS PERSONALES
                if (mData.getUser().getImg() != null) {
                    Glide.with(mActivity).
                            load(mData.getUser().getImg().getOriginal()).
                            apply(RequestOptions.circleCropTransform()).
                            into(messageViewHolder.imgO);
                } else {
                    Glide.with(mActivity).
                            load(R.mipmap.ic_user).
                            apply(RequestOptions.circleCropTransform()).
                            into(messageViewHolder.imgO);
                }
                messageViewHolder.nameO.setText(mData.getUser().getUserName());
                messageViewHolder.timeO.setText(Common.formatServerTime(mData.getRegDate(), false));
                messageViewHolder.messageO.setText(mData.getText());
                if (mData.getMedia() != null) {
                    //IMAGEN
                    messageViewHolder.imgAddedO.setVisibility(View.VISIBLE);
                    Glide.with(mActivity).load(mData.getMedia().getOriginal()).
                            into(messageViewHolder.imgAddedO);
                } else {
                    messageViewHolder.imgAddedO.setVisibility(View.GONE);
                }
            }

            /*
             * CLICK EN SOLO IMAGEN
             */
            messageViewHolder.imgAdded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Attachment taps report only the position captured at bind time, so the
                    // receiver must look the message up, for example with getItemAt.
                    if (mClickListener != null) {
                        mClickListener.onBtnClick(currentPosition);
                    }
                }
            });
                    /*
                     * CLICK EN SOLO IMAGEN
                     */
            messageViewHolder.imgAddedO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onBtnClick(currentPosition);
                    }
                }
            });

                    /*
                     * LONG CLICK EN IMAGEN
                     */
            messageViewHolder.imgAdded.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so under Android's touch
                    // handling the release can still fire the tap listener set above and call
                    // onBtnClick as well.
                    mClickListener.onItemLongClick(mData, v);
                    return false;
                }
            });

                    /*
                     * LONG CLICK EN IMAGEN
                     */
            messageViewHolder.imgAddedO.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickListener.onItemLongClick(mData, v);
                    return false;
                }
            });
            /*
             * CLICK EN EL ITEM
             */
            messageViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap hands over the bound Message object rather than a position.
                    mClickListener.onItemClick(mData);
                }
            });
            // The row and both attachment images share the same long-press callback, and the view
            // argument tells the receiver which of them was pressed.
            messageViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickListener.onItemLongClick(mData, v);
                    return false;
                }
            });
        }
    }


    /**
     * Looks up every view once per inflated row, so rebinding does no further view searches, and
     * one holder serves both panes.
     */
    private static class MessageViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout linContent, linContentO;
        private ImageView img, imgO, imgAdded, imgAddedO;
        private TextView time, timeO, name, nameO, message, messageO;
        private ProgressBar spinner;

        public MessageViewHolder(View itemView) {
            super(itemView);

            linContent = itemView.findViewById(R.id.content_mine);
            linContentO = itemView.findViewById(R.id.content_other);

            name = itemView.findViewById(R.id.birthday);
            nameO = itemView.findViewById(R.id.name_o);
            time = itemView.findViewById(R.id.time);
            timeO = itemView.findViewById(R.id.time_o);
            message = itemView.findViewById(R.id.message);
            messageO = itemView.findViewById(R.id.message_o);

            img = itemView.findViewById(R.id.img);
            imgO = itemView.findViewById(R.id.img_o);

            imgAdded = itemView.findViewById(R.id.img_added);
            imgAddedO = itemView.findViewById(R.id.img_added_o);

            spinner = itemView.findViewById(R.id.spinner);
        }
    }

    /**
     * Returns Object, and onBindViewHolder casts the result back to Message.
     */
    private Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * A null list is replaced by a new ArrayList before the items are appended. Every row is then
     * redrawn, not only the new ones.
     */
    public void addAll(List<Message> dataList) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.addAll(dataList);
        notifyDataSetChanged();
    }

    public void add(Message m) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.add(m);
        // notifyDataSetChanged rebinds all visible rows even though only one item was appended at
        // the end.
        notifyDataSetChanged();
    }

    /**
     * Lets a listener turn a position from onBtnClick back into its Message.
     */
    public Message getItemAt(int i) {
        return mItems.get(i);
    }

    /**
     * Keeps the same list instance and only empties it, so the caller's list is emptied too.
     */
    public void clear() {
        if (mItems != null) {
            mItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * onBtnClick receives positions from attachment taps, onItemClick receives messages from row
     * taps, and onItemLongClick receives messages and views from row and attachment long presses.
     */
    public interface BtnClickListener {
        void onBtnClick(int position);

        void onItemClick(Message message);

        void onItemLongClick(Message message, View v);
    }

}
