/*
 * Asks for a new password twice in a title-less dialog and passes the confirm click to its host
 * only when both entries match. get stores the request code and type as arguments. The optional
 * button label from setPossitiveText is kept across recreation through onSaveInstanceState.
 * onAttach records the activity as the toast context and picks the factory, preferring the target
 * fragment over the activity. onClick compares the two fields, then either calls the factory's
 * listener and dismisses, or shows a toast and leaves the dialog open.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welmeria.app.R;

public class PasswordDialog extends DialogFragment implements View.OnClickListener {

    public static final int TYPE_SINGLE_BUTTON = 0;
    public static final int TYPE_DUAL_BUTTON = 1;
    public static final int TYPE_AREA_BUTTON = 2;
    public static final int POSSITIVE = R.id.possitive;
    private static final String ARG_ID = "arg_id";
    private static final String SAVED_POSSITIVE = "possitive_text";
    private static final String SAVED_NEGATIVE = "negative_text";
    private static final String ARG_TYPE = "arg_type";
    /**
     * Null keeps the layout's label; set it before showing the dialog.
     */
    private CharSequence mPossitiveText;
    private int mId;
    private int mType;
    /**
     * Public so the listener can read the confirmed password; set in onCreateView.
     */
    public EditText mEditPass, mEditConfirm;
    private OnClickListenerDialogFactory mFactory;
    /**
     * Taken from onAttach so the mismatch toast has a context.
     */
    private Context mContext;

    /**
     * Se crea el dialogo de contraseña.
     *
     * @param message no se utiliza
     * @param id      código de la solicitud
     * @param type    tipo de diálogo deseado
     * @return {@link DialogFragment}
     */
    public static PasswordDialog get(String message, int id, int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TYPE, type);
        PasswordDialog alert = new PasswordDialog();
        alert.setArguments(args);
        return alert;
    }

    /**
     * Se crea el dialogo de contraseña.
     *
     * @param type tipo de diálogo deseado
     * @param id   código de la solicitud
     * @return {@link DialogFragment}
     */
    public static PasswordDialog get(int type, int id) {
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TYPE, type);
        PasswordDialog alert = new PasswordDialog();
        alert.setArguments(args);
        return alert;
    }

    /**
     * Permite cambiar el texto del botón positivo
     *
     * @param text {@link CharSequence} |
     *             Texto para el botón positivo.
     * @return {@link DialogFragment}
     */
    public PasswordDialog setPossitiveText(CharSequence text) {
        mPossitiveText = text;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mId = args.getInt(ARG_ID);
        mType = args.getInt(ARG_TYPE);

        // Restores a label from setPossitiveText that would otherwise be lost when the fragment is
        // recreated.
        if (savedInstanceState != null) {
            mPossitiveText = savedInstanceState.getCharSequence(SAVED_POSSITIVE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_pass, container, false);
        final Button pText = rootView.findViewById(R.id.possitive);
        pText.setOnClickListener(this);
        // Only the positive button exists in this layout, so no negative label is applied.
        if (mPossitiveText != null) pText.setText(mPossitiveText.toString());

        mEditPass = rootView.findViewById(R.id.password);
        mEditConfirm = rootView.findViewById(R.id.password_confirm);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(SAVED_POSSITIVE, mPossitiveText);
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
        mContext = activity;
        // Target fragment first, then activity; with neither, a matching confirm only dismisses.
        if (getTargetFragment() instanceof OnClickListenerDialogFactory)
            mFactory = (OnClickListenerDialogFactory) getTargetFragment();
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
        // Exact string comparison, so case and spaces count: "abc" against "abc " fails and shows
        // the toast, while two empty fields are equal and pass.
        if (mEditPass.getText().toString().equals(mEditConfirm.getText().toString())) {
            if (mFactory != null) {
                View.OnClickListener listener = mFactory.getClickListener(this);
                if (listener != null) listener.onClick(v);
            }
            // Dismissed only on a match, after the listener has read the fields.
            dismiss();
        } else {
            // On a mismatch the dialog stays open with both fields as typed.
            Toast.makeText(mContext, R.string.not_equal, Toast.LENGTH_SHORT).show();
        }
    }

    public interface OnClickListenerDialogFactory {
        /**
         * The host returns the listener that uses the password, or null to just close.
         */
        View.OnClickListener getClickListener(PasswordDialog dialog);
    }
}
