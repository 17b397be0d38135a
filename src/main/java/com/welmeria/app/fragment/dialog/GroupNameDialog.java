/*
 * Asks for a group name in a title-less dialog prefilled with the given text, then passes the
 * confirm click to its host. get stores the initial text and request code as arguments, and
 * onCreate reads them back. onCreateView fills the public mEditName field. onClick asks the host
 * factory for a listener and then dismisses. The factory comes from the target fragment if it
 * implements the interface, otherwise from the activity.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welmeria.app.R;

public class GroupNameDialog extends DialogFragment implements View.OnClickListener {

    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_ID = "arg_id";
    private String mMessage;
    private int mId;
    private OnClickListenerDialogFactory mFactory;
    /**
     * Public so the host's listener can read the entered name from the dialog passed to
     * getClickListener; it is null until onCreateView runs.
     */
    public EditText mEditName;

    /**
     * Se crea el dialogo con el nombre inicial del grupo.
     *
     * @param message texto inicial del nombre
     * @param id      código de la solicitud
     * @return {@link DialogFragment}
     */
    public static GroupNameDialog get(String message, int id) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ID, id);
        GroupNameDialog alert = new GroupNameDialog();
        alert.setArguments(args);
        return alert;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mMessage = args.getString(ARG_MESSAGE);
        mId = args.getInt(ARG_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_group_name, container, false);
        Button pText = rootView.findViewById(R.id.possitive);
        pText.setOnClickListener(this);

        mEditName = rootView.findViewById(R.id.group_name);
        // Prefills the field with the text given to get.
        mEditName.setText(mMessage);

        return rootView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the same DialogList theme and title-less window as the list, invite and password
        // dialogs.
        Dialog dialog = new Dialog(getActivity(), R.style.DialogList);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Same lookup order as the other dialogs: target fragment first, then activity, else no
        // factory.
        if (getTargetFragment() instanceof OnClickListenerDialogFactory)
            mFactory = (OnClickListenerDialogFactory)  getTargetFragment();
        else if (activity instanceof OnClickListenerDialogFactory)
            mFactory = (OnClickListenerDialogFactory) activity;
    }


    /**
     * @return retorna el número que se asigno a la solicitud.
     */
    public int getRequestCode() {
        return mId;
    }

    @Override
    public void onClick(View v) {
        // The name is not checked here; empty text reaches the listener too, and because the
        // listener runs before dismiss, mEditName still holds what was typed.
        if (mFactory != null) {
            View.OnClickListener listener = mFactory.getClickListener(this);
            if (listener != null) listener.onClick(v);
        }
        dismiss();
    }

    /**
     * Return null to have the button only close the dialog.
     */
    public interface OnClickListenerDialogFactory {
        View.OnClickListener getClickListener(GroupNameDialog dialog);
    }
}
