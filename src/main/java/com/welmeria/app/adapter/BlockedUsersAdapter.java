/*
 * Lists blocked user hashes in a BaseAdapter and shows a stored display name for each one. The
 * name is read from storage under "HASH:" plus the hash, and "Unknown user" is shown when nothing
 * is stored. Each call inflates a new row_users view and hides its registration label. Every row
 * shows a delete icon whose tap reports the row position to the listener.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.util.Common;

import java.util.List;

public class BlockedUsersAdapter extends BaseAdapter {

    private List<String> mItems;
    private Context mContex;
    private BtnClickListener mClickListener;

    public BlockedUsersAdapter(Context context, List<String> users, BtnClickListener mClickListener) {
        this.mContex = context;
        this.mItems = users;
        this.mClickListener = mClickListener;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final String hash = mItems.get(position);
        // For a hash "x9", the name is read from the key "HASH:x9".
        String name = Common.getStorage().getString("HASH:" + hash, "Unknown user");
        View v = LayoutInflater.from(mContex).inflate(R.layout.row_users, null);
        TextView nameText = v.findViewById(R.id.txt_name);
        TextView admin = v.findViewById(R.id.txt_admin);
        TextView register = v.findViewById(R.id.txt_register);

        register.setVisibility(View.GONE);
        nameText.setText(name);
        ImageView mDelete = v.findViewById(R.id.delete);
        mDelete.setVisibility(View.VISIBLE);
        // The position is kept in the tag and cast back to Integer inside the tap listener.
        mDelete.setTag(position);
        mDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onBtnClick((Integer) v.getTag());
                }
            }
        });
        return v;
    }


    /**
     * The only callback is onBtnClick, which receives the row position of a tapped delete icon.
     */
    public interface BtnClickListener {
        void onBtnClick(int position);
    }
}
