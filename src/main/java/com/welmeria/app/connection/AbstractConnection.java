/*
 * Base for the app's HTTP calls, built on the library's HttpConnection. The constructor joins the
 * stored base URL with a relative path, adds the API key, JSON and client headers, defaults to
 * POST and registers the object as its own listener for the library's lifecycle events. Subclasses
 * set the path, method and body, and implement request() by passing their response model class. At
 * runtime, onConnectionStart may show a blocking progress dialog, and complete and finish close
 * it. Complete forwards to the app's ConnectionListener. Error either reports onConnectionFail at
 * once or shows a ConnectionDialog whose buttons rerun request() or report the failure.
 */
package com.welmeria.app.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welmeria.app.R;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.UrlPreferences;
import com.framework.library.language.LanguageLoader;
import com.welmelio.connection.manager.HeadersProperties;
import com.welmelio.connection.manager.HttpConnection;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * The library listener interface is written out in full because the nested ConnectionListener
 * below shadows its simple name inside this class.
 */
public abstract class AbstractConnection extends HttpConnection
        implements com.welmelio.connection.manager.ConnectionListener {
    /**
     * Shared by the start, complete and finish callbacks: created in onConnectionStart, dismissed
     * in complete and finish, and set back to null only in finish.
     */
    private ProgressDialog mLoadingDialog;
    protected ConnectionListener mListener;
    /**
     * Read only when the request starts, so it can be changed at any time before request(); true
     * suppresses the progress dialog.
     */
    public boolean disableLoading;
    /**
     * When true, onConnectionError shows a retry/cancel ConnectionDialog instead of calling
     * onConnectionFail at once.
     */
    public boolean useErrorDialog;
    /**
     * Assigned only by the token constructor; connections built with the boolean flag leave it
     * null.
     */
    public String mAccessToken;

    /**
     * App-side callbacks, separate from the library listener this class implements; each receives
     * this connection so the caller can tell which request ended.
     */
    public interface ConnectionListener {
        void onConnectionComplete(AbstractConnection connection);

        void onConnectionFail(AbstractConnection connection);
    }

    ConnectionDialog mFailDialog;

    // Si normal es true se envía el token de acceso guardado
    public AbstractConnection(Context context, String tag, String relativeUrl, ConnectionListener listener, boolean normal) {
        // The request URL is the stored base URL followed directly by relativeUrl, with no
        // separator added between them.
        super(context, tag, UrlPreferences.getBaseUrl(context) + relativeUrl, null);

        // Both stored header values fall back to "" when nothing is saved under their key.
        addRequestHeader("x-api-key", Common.getStorage().getString("storageApiKey", ""));
        if (normal)
            addRequestHeader("x-access-token", Common.getStorage().getString("storageUser", ""));
        addRequestHeader(HeadersProperties.ContentType, "application/json");
        addRequestHeader(HeadersProperties.Accept, "application/json");
        addRequestHeader("x-client", "mobile");
        disableConnectionReuseIfNecessary();

        // Registering itself routes the library's lifecycle events to the overrides below, which
        // pass them on to mListener.
        addConnectionListener(this);
        // POST is the default; subclasses that need GET, PUT or DELETE change it after this
        // constructor returns.
        setMethod(Method.POST);
        setConnectionTimeOut(30 * 1000);
        setReadTimeOut(30 * 1000);
        setRetries(null);

        mListener = listener;
        mFailDialog = new ConnectionDialog().setConnection(this);
        // With these defaults, a failure goes straight to onConnectionFail and no progress dialog
        // appears.
        useErrorDialog = false;
        disableLoading = true;
    }

    /**
     * Sends the given token instead of the stored one. disableLoading is not assigned here, so it
     * keeps Java's default false and onConnectionStart shows the progress dialog.
     */
    public AbstractConnection(Context context, String tag, String relativeUrl, ConnectionListener listener, String accessToken) {
        super(context, tag, UrlPreferences.getBaseUrl(context) + relativeUrl, null);

        mAccessToken = accessToken;
        addRequestHeader("x-api-key", Common.getStorage().getString("storageApiKey", ""));
        addRequestHeader("x-access-token", mAccessToken);
        addRequestHeader(HeadersProperties.ContentType, "application/json");
        addRequestHeader(HeadersProperties.Accept, "application/json");
        addRequestHeader("x-client", "mobile");
        disableConnectionReuseIfNecessary();

        addConnectionListener(this);
        setMethod(Method.POST);
        setConnectionTimeOut(30 * 1000);
        setReadTimeOut(30 * 1000);
        setRetries(null);

        mListener = listener;
        mFailDialog = new ConnectionDialog().setConnection(this);
        useErrorDialog = false;
    }

    /**
     * Subclasses implement this by passing their response model class to the inherited
     * request(Class); ConnectionDialog's retry button calls it again.
     */
    public abstract void request();

    public void setUseError(boolean useError) {
        useErrorDialog = useError;
    }

    @Override
    public void onConnectionComplete(HttpConnection connection, Object result) {
        try {
            // isShowing skips a dialog that was never shown or is already closed; a dismissal that
            // throws is only logged, so the listener below still runs.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {
            Common.logDebug("Error conexion complete", e.getMessage());
        }
        // The dialog is closed before the listener runs, so any UI the listener opens is not left
        // underneath it.
        mListener.onConnectionComplete(this);
    }

    @Override
    public void onConnectionStart(HttpConnection connection) {
        // The null check stops a second dialog on a retry while one is still tracked;
        // onConnectionFinish clears the field for the next start.
        if (!disableLoading && mLoadingDialog == null) {
            try {
                mLoadingDialog = new ProgressDialog(getContext());
                mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mLoadingDialog.setMessage(LanguageLoader.getInstance().get(getContext().getString(R.string.dialog_connection_loading)));
                // Not cancelable, so the user cannot close it before the complete or finish
                // callback does.
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            } catch (Exception e) {
                Common.logDebug("Error conexion start", e.getMessage());
            }
        }
    }

    /**
     * Retry/cancel prompt shown by onConnectionError; it holds the connection only weakly, so an
     * open dialog does not keep the connection alive.
     */
    public static class ConnectionDialog extends DialogFragment {
        private WeakReference<AbstractConnection> mRef;
        private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        if (mRef != null && mRef.get() != null) {
                            // Retry reuses the same connection object, so the same URL, headers,
                            // method and body are sent again.
                            mRef.get().request();
                        }
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        if (mRef != null && mRef.get() != null) {
                            AbstractConnection connection = mRef.get();
                            if (connection.mListener != null) {
                                // Cancel reports the failure to the app listener, the same outcome
                                // as when useErrorDialog is off.
                                connection.mListener.onConnectionFail(connection);
                            }
                        }
                        break;
                }
            }
        };

        public static ConnectionDialog get(AbstractConnection connection, int error) {
            return new ConnectionDialog().setError(error).setConnection(connection);
        }

        @Override
        public void onStart() {
            super.onStart();
            // A dialog that the framework recreates starts with mRef null, because the reference
            // is not saved with the fragment, so it closes itself instead of offering a retry with
            // nothing to retry.
            if (mRef == null || mRef.get() == null) {
                dismiss();
            }
        }

        private int mMessageRes;

        public ConnectionDialog setError(int error) {
            // Any code other than these two constants, whatever its value, gets the generic error
            // message.
            switch (error) {
                // sin conexión de red
                case STATUS_NO_CONNECTION:
                    mMessageRes = R.string.network_error_no_network;
                    break;

                case STATUS_CODE_ERROR_INTERNO_SERVIDOR:
                    mMessageRes = R.string.network_error_server;
                    break;

                default:
                    mMessageRes = R.string.network_error_abstract;
                    break;
            }

            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                // Resource text is passed through LanguageLoader; both buttons share
                // mClickListener, which tells them apart by the which argument.
                return new AlertDialog.Builder(getActivity())
                        .setMessage(LanguageLoader.getInstance().get(getString(mMessageRes)))
                        .setPositiveButton(LanguageLoader.getInstance().get(getString(R.string.conn_try)), mClickListener)
                        .setNegativeButton(LanguageLoader.getInstance().get(getString(R.string.conn_cancel)), mClickListener)
                        .create();
            } catch (Exception e) {
                // A failure while building the dialog is swallowed and null is returned.
                return null;
            }
        }

        public ConnectionDialog setConnection(AbstractConnection connection) {
            mRef = new WeakReference<>(connection);
            return this;
        }
    }

    @Override
    public void onConnectionError(HttpConnection connection, Exception exception, int httpStatusCode) {
        if (useErrorDialog) {
            try {
                // The cast assumes the context is a FragmentActivity; if it is not, or showing
                // fails, the catch falls back to onConnectionFail so the caller still learns of
                // the failure. httpStatusCode selects the message in setError.
                ConnectionDialog.get(this, httpStatusCode).show(((FragmentActivity) getContext()).getSupportFragmentManager(), "");
            } catch (Exception e) {
                Common.logDebug("Error conexion error", exception.getMessage());
                if (mListener != null)
                    mListener.onConnectionFail(this);
            }
        } else {
            if (mListener != null)
                mListener.onConnectionFail(this);
        }
    }

    @Override
    public void onConnectionFinish(HttpConnection connection) {
        // Runs after complete or error. Clearing the field lets the next start create a new
        // dialog. As in complete, a dismissal that throws once the window is gone is only logged.
        try {
            if (mLoadingDialog != null)
                mLoadingDialog.dismiss();
        } catch (Exception e) {
            Common.logDebug("Error conexion finish", e.getMessage());
        }
        mLoadingDialog = null;
    }

    @Override
    public void onConnectionHeader(HttpConnection connection, Map<String, List<String>> headerMap) {

    }

    @Override
    public void onConnectionResponse(HttpConnection connection, int responseCode) {

    }
}
