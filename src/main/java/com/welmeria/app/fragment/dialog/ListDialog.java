/*
 * Shows a titled single-choice list whose adapter and item-click handling come from the host. get
 * stores a title and request code as arguments. onCreateView shows the title through
 * LanguageLoader, turns on single choice and routes item clicks to this fragment. onViewCreated
 * then asks the factory for the adapter. Tapping a row forwards the click to the factory's
 * listener and closes the dialog.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welmeria.app.R;
import com.framework.library.language.LanguageLoader;

public class ListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_ID = "arg_id";
    /**
     * Not shown as given: it is passed to LanguageLoader's get, and the result becomes the visible
     * title.
     */
    private String mTitle;
    private int mId;
    private ListView mList;
    private ListDialogFactory mFactory;

    public static ListDialog get(String title, int id) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_ID, id);
        ListDialog alert = new ListDialog();
        alert.setArguments(args);
        return alert;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mTitle = args.getString(ARG_TITLE);
        mId = args.getInt(ARG_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_list, container, false);
        ((TextView) rootView.findViewById(R.id.title)).setText(LanguageLoader.getInstance().get(mTitle));
        mList = rootView.findViewById(R.id.list);
        // Single choice mode lets the list track one checked row, readable through getList.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must implement ListDialogFactory, because mFactory is used here without a null
        // check; the adapter is requested each time the view is created.
        mList.setAdapter(mFactory.getAdapter(this));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.DialogList);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Target fragment first, then activity; the adapter and click listener come from the same
        // source.
        if (getTargetFragment() instanceof ListDialogFactory)
            mFactory = (ListDialogFactory)  getTargetFragment();
        else if (activity instanceof ListDialogFactory)
            mFactory = (ListDialogFactory) activity;
    }

    /**
     * @return retorna el número que se asigno a la solicitud.
     */
    public int getRequestCode() {
        return mId;
    }

    public ListView getList() {
        // Null before onCreateView; gives the factory access to the list, for example its checked
        // position.
        return mList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener gets the original parent, row, position and id before the dialog is
        // dismissed.
        if (mFactory != null) {
            AdapterView.OnItemClickListener listener = mFactory.getItemClickListener(this);
            if (listener != null) listener.onItemClick(parent, view, position, id);
        }
        dismiss();
    }

    /**
     * getAdapter is called once per view; getItemClickListener is called on every tap and may
     * return null.
     */
    public interface ListDialogFactory {
        BaseAdapter getAdapter(ListDialog dialog);
        AdapterView.OnItemClickListener getItemClickListener(ListDialog dialog);
    }
}
