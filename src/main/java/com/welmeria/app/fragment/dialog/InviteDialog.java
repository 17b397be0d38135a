/*
 * Collects up to five user entries in a title-less dialog and passes them to the host only once
 * every field passes its own check. onCreateView binds the five public QEditText fields. On
 * confirm, checkValidEmails checks all five and, only if all pass, appends one UserInvite per
 * non-empty field to the public users list. The host listener, from the target fragment or else
 * the activity, runs after that list is filled and before the dialog closes. When the check fails,
 * a toast is shown and the dialog stays open.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welmeria.app.R;
import com.welmeria.app.model.UserInvite;
import com.framework.library.view.QEditText;

import java.util.ArrayList;

public class InviteDialog extends DialogFragment implements View.OnClickListener {

    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_ID = "arg_id";
    private String mMessage;
    private int mId;
    private OnClickListenerDialogFactory mFactory;

    /**
     * Public so a listener can read them; they are bound in onCreateView, so they are null before
     * the view exists.
     */
    public QEditText mEdit1, mEdit2, mEdit3, mEdit4, mEdit5;

    /**
     * Filled by checkValidEmails in field order 1 to 5; the host listener reads the invitees from
     * here. This code only appends to it.
     */
    public ArrayList<UserInvite> users = new ArrayList<>();

    /**
     * Se crea el dialogo de invitaciones.
     *
     * @param message texto del mensaje
     * @param id      código de la solicitud
     * @return {@link DialogFragment}
     */
    public static InviteDialog get(String message, int id) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ID, id);
        InviteDialog alert = new InviteDialog();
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
        View rootView = inflater.inflate(R.layout.dialog_invite, container, false);
        Button pText = rootView.findViewById(R.id.possitive);
        pText.setOnClickListener(this);

        mEdit1 = rootView.findViewById(R.id.user_1);
        mEdit2 = rootView.findViewById(R.id.user_2);
        mEdit3 = rootView.findViewById(R.id.user_3);
        mEdit4 = rootView.findViewById(R.id.user_4);
        mEdit5 = rootView.findViewById(R.id.user_5);

        return rootView;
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
        // Validation comes first because it also fills users, which the listener then reads.
        if (!checkValidEmails()) {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_emails), Toast.LENGTH_SHORT).show();
        } else {
            if (mFactory != null) {
                View.OnClickListener listener = mFactory.getClickListener(this);
                if (listener != null) listener.onClick(v);
            }
            dismiss();
        }
    }

    // Valida todos los campos y, si son correctos, añade los no vacíos a la lista de invitados
    private boolean checkValidEmails() {
        // All five fields must pass, empty ones included; && stops at the first field that fails,
        // and then nothing is added to users.
        boolean isValid = mEdit1.isRightFilled() && mEdit2.isRightFilled() && mEdit3.isRightFilled() && mEdit4.isRightFilled() && mEdit5.isRightFilled();

        if(isValid){
            // Example: if all five pass and only fields 2 and 4 hold text, users gains two
            // entries, for field 2 and then field 4; empty fields add nothing.
            if(mEdit1.isRightFilled() && !mEdit1.getText().toString().isEmpty()){
                UserInvite user  = new UserInvite();
                user.setUser(mEdit1.getText().toString());
                users.add(user);
            }

            if(mEdit2.isRightFilled() && !mEdit2.getText().toString().isEmpty()){
                UserInvite user  = new UserInvite();
                user.setUser(mEdit2.getText().toString());
                users.add(user);
            }

            if(mEdit3.isRightFilled() && !mEdit3.getText().toString().isEmpty()){
                UserInvite user  = new UserInvite();
                user.setUser(mEdit3.getText().toString());
                users.add(user);
            }

            if(mEdit4.isRightFilled() && !mEdit4.getText().toString().isEmpty()){
                UserInvite user  = new UserInvite();
                user.setUser(mEdit4.getText().toString());
                users.add(user);
            }

            if(mEdit5.isRightFilled() && !mEdit5.getText().toString().isEmpty()){
                UserInvite user  = new UserInvite();
                user.setUser(mEdit5.getText().toString());
                users.add(user);
            }
        }

        return isValid;
    }


    /**
     * The host returns the listener that consumes users, or null to just close after a valid
     * check.
     */
    public interface OnClickListenerDialogFactory {
        View.OnClickListener getClickListener(InviteDialog dialog);
    }
}
