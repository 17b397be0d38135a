/*
 * Shows group search results as name-only rows and drives paging. Rendering the last row asks the
 * AdapterListener whether more pages exist, then either loads the next one or reports the end.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.Group;

import java.util.List;

public class AdapterGroups extends AbstractAdapter<Group> {

    private List<Group> mItems;
    private Context mContext;
    private AdapterListener mAdapterListener;

    public interface AdapterListener {

        void loadNextPage();

        boolean hasMore();

        void noMore();
    }

    public AdapterGroups(Context context, List<Group> mItems) {
        super(context, mItems);
        this.mContext = context;
        this.mItems = mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        Group item = getItemAt(position);
        View iV;

        // Rows are recycled through a Holder stored in the view tag, so findViewById runs only
        // when a row is first inflated.
        if (convertView == null) {
            holder = new Holder();
            iV = LayoutInflater.from(mContext).inflate(R.layout.row_group_search, null);
            holder.text = iV.findViewById(R.id.text);
            iV.setTag(holder);
        } else {
            iV = convertView;
            holder = (Holder) convertView.getTag();
        }

        holder.text.setText(item.getName());

        // Android may render the last row more than once, so loadNextPage or noMore can fire
        // repeatedly and the listener must tolerate that. Until a listener is set, paging never
        // starts.
        if (position == getCount() - 1 && mAdapterListener != null) {
            if (mAdapterListener.hasMore()) {
                mAdapterListener.loadNextPage();
            } else {
                mAdapterListener.noMore();
            }
        }

        return iV;
    }

    private Group getItemAt(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    class Holder {
        TextView text;
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        mAdapterListener = adapterListener;
    }
}
