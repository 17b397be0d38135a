/*
 * Supplies rows for a LinearGrowingView that lists a group's attendees, inflating a new row for
 * each position it is asked for. A row shows the registered user's name, falling back to their
 * email, or a pending-registration text when the attendee has no user, along with an admin marker.
 * When deletion is allowed, every row except the one whose user hash equals the hash given at
 * construction shows a delete icon that reports its position. Name taps report the position
 * through the same listener.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.GroupAttender;
import com.framework.library.view.LinearGrowingView;

import java.util.List;

public class AdapterUsersGroup implements LinearGrowingView.LinearGrowingViewAdapter<GroupAttender> {

    private BtnClickListener mClickListener;
    private Context mContex;
    private List<GroupAttender> mItems;
    /**
     * Applies to the whole list: when false, no row shows a delete icon.
     */
    private boolean canDelete;
    /**
     * Compared with each attendee's user hash to hide the delete icon on that attendee's row.
     */
    private String hash;

    public AdapterUsersGroup(Context context, List<GroupAttender> users, boolean canDelete, String hash, BtnClickListener mClickListener) {
        this.mContex = context;
        this.mItems = users;
        this.mClickListener = mClickListener;
        this.canDelete = canDelete;
        this.hash = hash;
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public GroupAttender getItemAtPosition(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public View getView(final int position, ViewGroup rowContainer) {

        GroupAttender user = mItems.get(position);
        // Inflating with a null root means the layout's root LayoutParams are not applied, and no
        // earlier row view is reused.
        View v = LayoutInflater.from(mContex).inflate(R.layout.row_users, null);
        TextView name = v.findViewById(R.id.txt_name);
        TextView admin = v.findViewById(R.id.txt_admin);
        TextView register = v.findViewById(R.id.txt_register);

        //COMPRUEBO SI TIENE REGISTRO EN LA APP
        if (user.getUser() != null) {
            register.setVisibility(View.GONE);
            // A registered user with no user name is shown by email instead.
            if (user.getUser().getUserName() != null)
                name.setText(user.getUser().getUserName());
            else
                name.setText(user.getUser().getEmail());
        } else {
            register.setVisibility(View.VISIBLE);
            name.setText("Usuario pendiente de registro");
        }

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onUserClickListener(position);
            }
        });

        //COMPRUEBO SI ES ADMIN O NO
        if (user.isAdmin())
            admin.setVisibility(View.VISIBLE);
        else
            admin.setVisibility(View.GONE);

        //COMPRUEBO SI PERMITO BORRAR O NO
        ImageView mDelete = v.findViewById(R.id.delete);
        if (canDelete) {
            // An attendee without a user always gets the icon. With hash "h1", an attendee whose
            // user hash is "h1" gets no icon, while "h2" gets one.
            if (user.getUser() != null && hash.equals(user.getUser().getHash())) {
                mDelete.setVisibility(View.GONE);
            } else {
                mDelete.setVisibility(View.VISIBLE);
                // The position is stored as the icon's tag and read back as an Integer when the
                // icon is tapped.
                mDelete.setTag(position);
                mDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onBtnClick((Integer) v.getTag());
                        }
                    }
                });
            }
        } else {
            mDelete.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public View getTitleView(ViewGroup rowContainer) {
        // No title view is supplied for this list.
        return null;
    }

    public interface BtnClickListener {
        void onBtnClick(int position);

        void onUserClickListener(int position);
    }
}
