/*
 * Feeds a LinearGrowingView with one read-only row per GroupMenu. It reuses the row_group layout
 * but hides its visibility icon and notification badge, so only the group name shows.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.GroupMenu;
import com.framework.library.view.LinearGrowingView;

import java.util.List;

public class AdapterCommonGroups implements LinearGrowingView.LinearGrowingViewAdapter<GroupMenu> {

    private Context mContex;
    private List<GroupMenu> mItems;

    public AdapterCommonGroups(Context context, List<GroupMenu> items) {
        this.mContex = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view creates no rows.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public View getView(int index, ViewGroup parent) {
        GroupMenu item = mItems.get(index);

        // A fresh row is inflated on every call with no parent, so nothing is recycled and no
        // stale state needs resetting.
        View vi = LayoutInflater.from(mContex).inflate(R.layout.row_group, null);

        TextView text = vi.findViewById(R.id.text);
        text.setText(item.getName());

        ImageView visible = vi.findViewById(R.id.visible);
        visible.setVisibility(View.GONE);

        TextView numNotif = vi.findViewById(R.id.num_notif);
        numNotif.setVisibility(View.GONE);

        return vi;
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        // No title row is supplied.
        return null;
    }

    @Override
    public GroupMenu getItemAtPosition(int index) {
        return mItems == null ? null : mItems.get(index);
    }
}
