/*
 * Adapts ObjetoFilter items to rows for a list dialog, showing each item's nombre() text when the
 * adapter's type is 1.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.ObjetoFilter;

import java.util.List;

public class AdapterListDialog extends AbstractAdapter<ObjetoFilter> {

    private List<ObjetoFilter> mItems;
    /**
     * Row style selector; getView handles only the value 1.
     */
    private int mType;

    public AdapterListDialog(Context context, List<ObjetoFilter> items, int type) {
        super(context, items);
        this.mItems = items;
        this.mType = type;
    }

    private ObjetoFilter getItemAt(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjetoFilter objetofiltro = getItemAt(position);
        // Only type 1 builds a row, inflating a new one on each call instead of reusing
        // convertView; any other type returns convertView as it was passed in.
        if (mType == 1) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_list, parent, false);
            setUpDialogSimple(objetofiltro, convertView, position);
        }
        return convertView;
    }

    private void setUpDialogSimple(ObjetoFilter objFilter, View view, int position) {
        TextView textView = view.findViewById(R.id.text);
        textView.setText(objFilter.nombre());
    }
}
