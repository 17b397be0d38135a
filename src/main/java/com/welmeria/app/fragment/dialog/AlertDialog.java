/*
 * Shows a message in a title-less dialog with one or two buttons and passes the button click back
 * to its host. A static get builds the fragment and stores the message, request code and type in
 * its arguments, which onCreate reads back. Custom button labels from the chained setters live in
 * fields and are carried across recreation by onSaveInstanceState. onAttach picks the listener
 * source, preferring the target fragment over the activity. onClick asks that source for a
 * listener, passes it the clicked view, then dismisses in every case.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welmeria.app.R;

public class AlertDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Only TYPE_SINGLE_BUTTON changes the layout, by hiding the negative button; any other value,
     * TYPE_AREA_BUTTON included, leaves both buttons visible.
     */
    public static final int TYPE_SINGLE_BUTTON = 0;
    public static final int TYPE_DUAL_BUTTON = 1;
    public static final int TYPE_AREA_BUTTON = 2;
    /**
     * These are the button view ids, so a listener can compare v.getId() against them to tell
     * which button was pressed.
     */
    public static final int POSSITIVE = R.id.possitive;
    public static final int NEGATIVE = R.id.negative;
    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_ID = "arg_id";
    private static final String SAVED_POSSITIVE = "possitive_text";
    private static final String SAVED_NEGATIVE = "negative_text";
    private static final String ARG_TYPE = "arg_type";
    /**
     * Null means the label from the layout is kept; set these through the setters before the
     * dialog is shown.
     */
    private CharSequence mPossitiveText, mNegativeText;
    private String mMessage;
    private int mId;
    private int mType;
    private OnClickListenerDialogFactory mFactory;

    /**
     * Se muestra el mensaje que deseas ver.
     *
     * @param message texto del mensaje
     * @param id      código de la solicitud
     * @param type    tipo de diálogo deseado
     * @return {@link DialogFragment}
     */
    public static AlertDialog get(String message, int id, int type) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TYPE, type);
        AlertDialog alert = new AlertDialog();
        alert.setArguments(args);
        return alert;
    }

    /**
     * Se crea un dialogo sin mensaje.
     *
     * @param type tipo de diálogo deseado
     * @param id   código de la solicitud
     * @return {@link DialogFragment}
     */
    public static AlertDialog get(int type, int id) {
        // ARG_MESSAGE is left out here, so onCreate reads a null message.
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TYPE, type);
        AlertDialog alert = new AlertDialog();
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
    public AlertDialog setPossitiveText(CharSequence text) {
        mPossitiveText = text;
        return this;
    }

    /**
     * Se cambia el texto del botón negativo.
     *
     * @param text {@link CharSequence}
     * @return {@link DialogFragment}
     */
    public AlertDialog setNegativeText(CharSequence text) {
        mNegativeText = text;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are only present when the fragment comes from get; without them args is
        // null and the reads below throw.
        Bundle args = getArguments();
        mMessage = args.getString(ARG_MESSAGE);
        mId = args.getInt(ARG_ID);
        mType = args.getInt(ARG_TYPE);

        // Labels set by the setters are lost when the fragment is recreated, so the saved copies
        // restore them here.
        if (savedInstanceState != null) {
            mPossitiveText = savedInstanceState.getCharSequence(SAVED_POSSITIVE);
            mNegativeText = savedInstanceState.getCharSequence(SAVED_NEGATIVE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_alert, container, false);
        final Button nText = rootView.findViewById(R.id.negative);
        final Button pText = rootView.findViewById(R.id.possitive);
        // The negative button still gets a listener while hidden, so the same onClick path serves
        // both types.
        if (mType == TYPE_SINGLE_BUTTON) nText.setVisibility(View.GONE);
        nText.setOnClickListener(this);
        pText.setOnClickListener(this);
        // toString keeps only the plain characters of a styled CharSequence.
        if (mPossitiveText != null) pText.setText(mPossitiveText.toString());
        if (mNegativeText != null) nText.setText(mNegativeText.toString());

        ((TextView) rootView.findViewById(R.id.message)).setText(mMessage);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the labels are saved; message, id and type come back from the arguments instead.
        outState.putCharSequence(SAVED_POSSITIVE, mPossitiveText);
        outState.putCharSequence(SAVED_NEGATIVE, mNegativeText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog with no title bar; its content is the view from onCreateView.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // When both the target fragment and the activity implement the interface, the fragment
        // wins; if neither does, mFactory stays null and a click only dismisses.
        if (getTargetFragment() instanceof OnClickListenerDialogFactory)
            mFactory = (OnClickListenerDialogFactory)  getTargetFragment();
        else if (activity instanceof OnClickListenerDialogFactory)
            mFactory = (OnClickListenerDialogFactory) activity;
    }

    /**
     * @return retorna el número que se asigno a la solicitud.
     */
    public int getRequestCode() {
        // Lets a factory shared by several dialogs tell them apart by the code given to get.
        return mId;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, so it can still read this dialog; dismiss happens even
        // when no factory or listener is found.
        if (mFactory != null) {
            View.OnClickListener listener = mFactory.getClickListener(this);
            if (listener != null) listener.onClick(v);
        }
        dismiss();
    }

    /**
     * The host returns the listener for this dialog, or null to have the button just close it.
     */
    public interface OnClickListenerDialogFactory {
        View.OnClickListener getClickListener(AlertDialog dialog);
    }
}
