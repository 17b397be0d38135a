/*
 * Feeds a LinearGrowingView with one row per POI, showing its name, its street, a pin colored by
 * the POI's group and, when allowed, a delete button. A delete tap reports the row index to
 * BtnClickListener. The pin color comes from the group list held in Common's storage.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmeria.app.R;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Poi;
import com.welmeria.app.util.Common;
import com.framework.library.view.LinearGrowingView;

import java.util.ArrayList;
import java.util.List;

public class AdapterMyPOIs implements LinearGrowingView.LinearGrowingViewAdapter<Poi> {

    private Context mContex;
    private List<Poi> mItems;
    private BtnClickListener mClickListener;
    /**
     * When true, every row shows delete; when false, only POIs whose user hash equals hash do.
     */
    private boolean canDelete;
    private String hash;

    public interface BtnClickListener {
        void onBtnClick(int i);
    }

    public AdapterMyPOIs(Context mContex, List<Poi> mItems, boolean canDelete, String hash,
                         BtnClickListener mClickListener) {
        this.mContex = mContex;
        this.mItems = mItems;
        this.mClickListener = mClickListener;
        this.canDelete = canDelete;
        this.hash = hash;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public View getView(final int index, ViewGroup parent) {
        Poi item = mItems.get(index);

        // Each call inflates a fresh row, so a null name or street just leaves the layout's
        // default text in place.
        View vi = LayoutInflater.from(mContex).inflate(R.layout.row_my_poi, null);

        TextView name = vi.findViewById(R.id.txt_name);
        TextView address = vi.findViewById(R.id.txt_address);

        if (item.getName() != null) {
            name.setText(item.getName());
        }

        if (item.getStreet() != null) {
            address.setText(item.getStreet());
        }

        ImageView delete = vi.findViewById(R.id.delete);

        if (canDelete) {
            delete.setVisibility(View.VISIBLE);
            // The index travels in the view tag and is read back as an Integer on click.
            delete.setTag(index);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener, the delete button does nothing.
                    if (mClickListener != null) {
                        mClickListener.onBtnClick((Integer) v.getTag());
                    }
                }
            });
        } else {
            // hash must be non-null when canDelete is false, since equals is called on it for any
            // POI that has a user; POIs without a user never show delete.
            if (item.getUser() != null && hash.equals(item.getUser().getHash())) {
                delete.setVisibility(View.VISIBLE);
                delete.setTag(index);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onBtnClick((Integer) v.getTag());
                        }
                    }
                });
            } else {
                delete.setVisibility(View.GONE);
            }
        }

        delete.setTag(index);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onBtnClick((Integer) v.getTag());
                }
            }
        });

        ImageView pin = vi.findViewById(R.id.poi);

        // Reads the stored "groups" list; findGroup maps the POI and that list to an int, which
        // getPoiColor turns into a drawable resource id for the pin.
        ArrayList<GroupMenu> all_groups = Common.getStorage().getArrayList("groups", null);
        int group = Common.findGroup(item, all_groups);
        int pin_color = Common.getPoiColor(group);

        pin.setImageDrawable(ContextCompat.getDrawable(mContex, pin_color));

        return vi;
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        // No title row is supplied.
        return null;
    }

    @Override
    public Poi getItemAtPosition(int index) {
        return mItems == null ? null : mItems.get(index);
    }
}
