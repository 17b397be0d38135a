/*
 * Shows the message thread of one group and lets the user send text and images to it. The thread
 * is kept in storage under "chat_" plus the group hash. Server replies are merged into that list
 * without duplicate hashes, and the RecyclerView adapter is then rebuilt from the stored list. A
 * text send goes through the permission checks in sendMessage, then ConnectionCrearMessage; its
 * reply triggers a ConnectionChat fetch whose listener does the merge. An image moves through
 * camera, gallery or EasyImage, then scaling and cropping, and then ConnectionImage on a
 * background thread; checkResponse finally posts a message carrying the image hash. onResume
 * registers the "new_message" receiver and sets the "imInChat" and "lastGroupChat" flags, and
 * onPause undoes both.
 */
package com.welmeria.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.adapter.AdapterRecyclerChat;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionChat;
import com.welmeria.app.connection.ConnectionCrearMessage;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionReenviarConf;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.BodyCreateMessage;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseChat;
import com.welmeria.app.model.ResponseCrearMessage;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.ConnectionConstants;
import com.welmeria.app.util.CustomCropertino.Croperino;
import com.welmeria.app.util.ScalingUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Dialogs that target this fragment get their button listener from getClickListener. The activity
 * field is set only when the fragment is attached to a MainActivity, and most methods here
 * dereference it without a check.
 */
public class GroupFragment extends Fragment implements AlertDialog.OnClickListenerDialogFactory {

    /**
     * Request code of the confirmation dialog; both report dialogs use RQ_REPORT.
     */
    private static final int RQ_CONFIRM = 6;
    private static final int RQ_REPORT = 7;
    /**
     * Built once in onCreateView. uploadFile and sendMessage show it when the stored user has no
     * confirmed email, and mConfirmListener handles its two buttons.
     */
    private AlertDialog mDialogConfirmed;
    /**
     * Replaced by the message carried in a "new_message" broadcast whenever that broadcast
     * includes one.
     */
    Message mMessage;
    ImageButton mSend;
    RecyclerView mRList;
    View mRootView;
    private AdapterRecyclerChat mRAdapter;
    /**
     * Created in onCreateView only when mGroup is known. Every send, text or image, reuses it with
     * a new body.
     */
    private ConnectionCrearMessage mConnMessage;
    /**
     * Written on the background thread in connImageRequest and read on the main thread by
     * checkResponse after the task ends. A null value means building the upload failed.
     */
    private ConnectionImage mConnImage;
    /**
     * Hash returned by the image upload, passed as the image of the message body in checkResponse.
     */
    String mImage;
    /**
     * Taken from the "argGroup" argument. When that is missing, onCreateView rebuilds it from
     * mHash ("argHash") through Common.findGroup.
     */
    GroupMenu mGroup;
    String mHash;
    private EditText mEdit;

    private static final int RQ_IMAGE = 12;

    /**
     * URI of the image about to be cropped: the parsed camera path or the gallery copy written by
     * saveImage.
     */
    Uri uri;

    /**
     * The file moving through the image pipeline. It starts as the camera output, may become the
     * scaled copy, then the cropped result, and finally it is the path handed to ConnectionImage.
     */
    private Uri mFileUri;

    private static final int RQ_PHOTO = 10;

    private ConnectionChat mConnChat;

    /**
     * Path component of the FileProvider URI of the temporary camera file; onActivityResult parses
     * it back into mFileUri.
     */
    private String mCurrentPhotoPath;

    /**
     * Loaded from "storageUserEntity" in onCreateView. A non-empty confirmed email on it is
     * required before anything is sent.
     */
    private User mUser;

    ImageButton mUpload;

    private MainActivity activity;

    /**
     * Request codes are passed to ActivityCompat.requestPermissions with the activity, so the
     * grant results arrive at the activity's callback.
     */
    private static final int GALLERY_PERMISSION = 98;
    private static final int CAMERA_PERMISSION = 99;

    /**
     * View on click listener
     */
    private View.OnClickListener mOnClickListener = view -> {
        switch (view.getId()) {
            case R.id.upload:

                uploadFile();

                break;
            case R.id.send:

                sendMessage();

                break;
                default:
        }
    };

    /**
     * Connection listener
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseCrearMessage mResponse = (ResponseCrearMessage) connection.getResponse();
            if (mResponse != null) {
                // When Common.checkConnection returns false, the reply is turned into a Message
                // and appended straight to the stored list and the adapter. Otherwise the else
                // branch asks the server for everything after the newest shown message, and
                // mConnChatListener merges the result.
                if (!Common.checkConnection(activity)) {
                    ArrayList<Message> aux = new ArrayList<>();
                    Message m = new Message();
                    m.setRegDate(mResponse.getRegDate());
                    m.setText(mResponse.getText());
                    m.setMedia(mResponse.getImage());
                    m.setHash(mResponse.getHash());
                    m.setUser(mResponse.getUser());
                    // Assumes the user in the reply has an image with thumbnails; the medium
                    // thumbnail becomes the message's image URL.
                    m.setImageUrl(mResponse.getUser().getImg().getThumbnails().getMedium());
                    // The stored list is read only when the key already holds one, so the first
                    // message of a group starts from an empty list.
                    if (Common.getStorage().getArrayList("chat_" + mGroup.getHash(), null) != null) {
                        aux = Common.getStorage().getArrayListMessage("chat_" + mGroup.getHash(), null);
                    }
                    aux.add(m);
                    Common.getStorage().putSerializable("chat_" + mGroup.getHash(), aux);
                    mRAdapter.add(m);
                    // Scroll to bottom with new messages
                    mRList.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mRAdapter != null) {
                                mRList.scrollToPosition(mRAdapter.getItemCount() - 1);
                            }
                        }
                    });
                } else {
                    // Parameters are the group hash, then the date to fetch from. That date is the
                    // regDate of the last adapter item, or the attender registration date when the
                    // adapter is empty or missing. Example: with 3 items shown, the date of the
                    // item at index 2 is sent.
                    ArrayList<Object> params = new ArrayList<>();
                    params.add(mGroup.getHash());
                    if (mRAdapter != null) {
                        try {
                            if (mRAdapter.getItemCount() == 0) {
                                params.add(mGroup.getAttenderRegDate());
                            } else {
                                params.add(mRAdapter.getItemAt(mRAdapter.getItemCount() - 1).getRegDate());
                            }
                        }catch (Exception e){
                            // Any failure while reading the adapter falls back to the reply's own
                            // regDate.
                            params.add(mResponse.getRegDate());
                        }
                    } else {
                        params.add(mGroup.getAttenderRegDate());
                    }
                    // A new ConnectionChat is created for each fetch. mConnChat always points at
                    // the most recent one.
                    mConnChat = new ConnectionChat(activity, null, mConnChatListener, params);
                    mConnChat.request();
                }
                // The text or caption is cleared only here, once the server took the message, so a
                // failed send leaves it in the field. It is skipped on a null reply.
                mEdit.setText("");
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(activity, R.string.network_error_abstract, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Registered for "new_message" in onResume. Each broadcast first deduplicates the stored list,
     * then fetches messages newer than the last one shown.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Deduplicating first leaves at most one stored entry per hash before the fetch result
            // is merged in.
            if(Common.getStorage().getArrayList("chat_" + mGroup.getHash(), null) != null)
            {
                ArrayList<Message> aux = Common.getStorage().getArrayListMessage("chat_" + mGroup.getHash(), null);
                ArrayList<Message> aux2 = withoutRepeated(aux);

                Common.getStorage().putSerializable("chat_" + mGroup.getHash(), aux2);
            }

            // Assumes the broadcast carries extras; the message extra itself may be absent.
            Message resp = (Message) intent.getExtras().getSerializable("extraMessagePush");

            if (resp != null) {
                mMessage = resp;
            }

            // Built like the fetch in mConnListener. Here any exception while reading the last
            // item, and not only an empty adapter, falls back to the attender registration date.
            ArrayList<Object> params = new ArrayList<>();
            params.add(mGroup.getHash());
            if (mRAdapter != null) {
                try {
                    params.add(mRAdapter.getItemAt(mRAdapter.getItemCount() - 1).getRegDate());
                }catch (Exception e){
                    params.add(mGroup.getAttenderRegDate());
                }
            } else {
                params.add(mGroup.getAttenderRegDate());
            }
            mConnChat = new ConnectionChat(activity, null, mConnChatListener, params);
            mConnChat.request();
        }
    };

    /**
     * Connection listener
     */
    private AbstractConnection.ConnectionListener mConnChatListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseChat mResponse = (ResponseChat) connection.getResponse();
            if (mResponse != null) {
                // A listener-less placeholder adapter is created so mRAdapter is never null after
                // any reply. The placeholder is not attached to mRList.
                if (mRAdapter == null) {
                    mRAdapter = new AdapterRecyclerChat(activity, new ArrayList<Message>(), null);
                }

                // An empty or missing message list returns before storage or the shown list is
                // touched.
                if (mResponse.getMessages() == null || mResponse.getMessages().size() == 0) {
                    return;
                }

                // Starts from an empty list when nothing is stored for this group yet.
                ArrayList<Message> aux = Common.getStorage().getArrayListMessage(
                        "chat_" + mGroup.getHash(), new ArrayList<Message>());

                // Only server messages whose hash is not already stored are appended; isNew stays
                // true only when no stored message has the same hash. An incoming copy of a stored
                // message is dropped, not merged, so the stored entry keeps its content.
                for(Message msgNew : mResponse.getMessages())
                {
                    boolean isNew = true;
                    for(Message msgOld : aux)
                    {
                        if(msgNew.getHash().equals(msgOld.getHash()))
                        {
                            isNew = false;
                            break;
                        }
                    }
                    if(isNew)
                    {
                        aux.add(msgNew);
                    }
                }


                // This second pass also removes duplicates that were already in storage before the
                // merge, since the loop above only checks new messages against the old ones.
                ArrayList<Message> aux2 = withoutRepeated(aux);

                Common.getStorage().putSerializable("chat_" + mGroup.getHash(), aux2);

                // The adapter is rebuilt from the list just stored. showImage indexes that same
                // stored list by adapter position, and the two line up because the list was just
                // deduplicated.
                mRAdapter = new AdapterRecyclerChat(
                        activity,
                        withoutRepeated(Common.getStorage().getArrayListMessage("chat_"
                                + mGroup.getHash(), null)),
                        new AdapterRecyclerChat.BtnClickListener() {
                            @Override
                            public void onBtnClick(int position) {
                                showImage(position);
                            }

                            @Override
                            public void onItemClick(Message msg) {
                                copyMessage(msg);
                            }

                            @Override
                            public void onItemLongClick(Message msg, View v) {
                                showPopup(msg, v);
                            }

                        });
                // Replaces any earlier adapter, including the placeholder.
                mRList.setAdapter(mRAdapter);



                mRAdapter.notifyDataSetChanged();
                // Scroll to bottom with new messages
                mRList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRAdapter != null) {
                            mRList.scrollToPosition(mRAdapter.getItemCount() - 1);
                        }
                    }
                });
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(activity, getString(R.string.network_error_abstract),
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Click listener for dialog
     */
    private View.OnClickListener mConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive:
                    try {
                        // Close the dialog
                        mDialogConfirmed.dismiss();
                    } catch (Exception ex) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
                case R.id.negative:
                    try {
                        // Resend the confirmation and close the dialog
                        new ConnectionReenviarConf(activity,
                                null,
                                new AbstractConnection.ConnectionListener() {
                                    @Override
                                    public void onConnectionComplete(AbstractConnection connection) {
                                        Toast.makeText(activity, getString(R.string.reenvio),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    // A failed resend shows nothing.
                                    @Override
                                    public void onConnectionFail(AbstractConnection connection) {
                                    }
                                },
                                mUser.getHash()
                        ).request();
                        mDialogConfirmed.dismiss();

                    } catch (Exception ex) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        // Any context other than MainActivity leaves activity null.
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_group, container, false);

        Bundle mArgs = this.getArguments();
        if (mArgs != null) {
            mGroup = (GroupMenu) mArgs.getSerializable("argGroup");
            mHash = mArgs.getString("argHash");
        }

        // Fallback for opening by hash alone. The name comes from stored "nameChat" when it is
        // non-empty, otherwise from Common.findGroupName. "hashChat" and "nameChat" are then
        // removed so they apply to a single opening.
        if (mGroup == null && mHash != null && Common.findGroup(mHash) != null)
        {
            mGroup = Common.findGroup(mHash);
            mGroup.setHash(mHash);
            mGroup.setChatData( Common.findGroup(mHash).getChatData());
            String name = Common.getStorage().getString("nameChat", "");
            if(name != null && !name.isEmpty())
            {
                mGroup.setName(name);
            }else {
                mGroup.setName(Common.findGroupName(mHash));
            }

            if(Common.findGroup(mHash) != null)
                mGroup.setCanChat(Common.findGroup(mHash).getCanChat());

            Common.getStorage().remove("hashChat");
            Common.getStorage().remove("nameChat");

        }

        mUser = Common.getStorage().getUser("storageUserEntity", null);

        // Not cancelable, so the user has to pick a button. The request code RQ_CONFIRM is what
        // getClickListener maps to mConfirmListener.
        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, AlertDialog.TYPE_DUAL_BUTTON)
                .setPossitiveText(getString(R.string.possitive))
                .setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);
        mDialogConfirmed.setTargetFragment(GroupFragment.this, RQ_CONFIRM);

        // RecyclerView for displaying the different messages
        mRList = mRootView.findViewById(R.id.recycler_list);
        // Vertical and not reversed, so the last index is the bottom of the list; the scroll calls
        // rely on this to show the newest message.
        LinearLayoutManager mLayoutManag = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        mRList.setLayoutManager(mLayoutManag);

        // Action when upload button is pressed
        mUpload = mRootView.findViewById(R.id.upload);
        mUpload.setOnClickListener(mOnClickListener);

        // Action when send button is pressed
        mSend = mRootView.findViewById(R.id.send);
        mSend.setOnClickListener(mOnClickListener);

        // Field to introduce the message the user wants to send
        mEdit = mRootView.findViewById(R.id.text);

        // mConnMessage exists only when mGroup is known; connect and checkResponse use it
        // directly.
        if (mGroup != null) {
            mConnMessage = new ConnectionCrearMessage(activity, null, mConnListener, mGroup.getHash());
        }

        return mRootView;
    }

    /**
     * Long-press menu for one message. The author hash is compared with the stored user's hash;
     * for one's own messages the report and block items are removed.
     */
    final void showPopup(final Message message, View v) {

        PopupMenu pop = new PopupMenu(activity, v);

        pop.getMenuInflater().inflate(R.menu.menu_group_longclick, pop.getMenu());

        if (message.getUser().getHash().equals(Common.getStorage().getUser("storageUserEntity", null).getHash())) {
            pop.getMenu().removeItem(R.id.report_message);
            pop.getMenu().removeItem(R.id.block_user);
            pop.getMenu().removeItem(R.id.report_user);
        }

        pop.show();

        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.report_message:
                        // Both report dialogs use RQ_REPORT, for which getClickListener returns
                        // null.
                        AlertDialog mDialogReport = AlertDialog.get(getString(R.string.report_message_text), RQ_REPORT, AlertDialog.TYPE_DUAL_BUTTON)
                                .setPossitiveText(getString(R.string.possitive))
                                .setNegativeText(getString(R.string.negative));

                        mDialogReport.setCancelable(false);
                        mDialogReport.setTargetFragment(GroupFragment.this, RQ_REPORT);
                        mDialogReport.show(getParentFragmentManager(), "");
                        break;
                    case R.id.report_user:
                        AlertDialog mDialogUser = AlertDialog.get(getString(R.string.report_user_text), RQ_REPORT, AlertDialog.TYPE_DUAL_BUTTON)
                                .setPossitiveText(getString(R.string.possitive))
                                .setNegativeText(getString(R.string.negative));

                        mDialogUser.setCancelable(false);
                        mDialogUser.setTargetFragment(GroupFragment.this, RQ_REPORT);
                        mDialogUser.show(getParentFragmentManager(), "");
                        break;
                    case R.id.remove_message:
                        // Adds the hash to the stored "BLOCKED_MESSAGES" list, then asks the
                        // adapter to redraw.
                        Common.getStorage().addToStringList("BLOCKED_MESSAGES",
                                message.getHash());
                        mRAdapter.notifyDataSetChanged();
                        break;
                    case R.id.block_user:
                        // Adds the author hash to "BLOCKED_USERS" and stores the author's user
                        // name under "HASH:" plus that hash.
                        Common.getStorage().addToStringList("BLOCKED_USERS",
                                message.getUser().getHash());
                        Common.getStorage().putString("HASH:" + message.getUser().getHash(),
                                message.getUser().getUserName());
                        mRAdapter.notifyDataSetChanged();
                        break;
                }

                mRList.refreshDrawableState();
                return true;
            }
        });

    }

    /**
     * Copies the message text to the clipboard as plain text labelled "code text" and confirms
     * with a toast.
     */
    final void copyMessage(Message message)
    {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("code text", message.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, R.string.copy_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The adapter position indexes the stored list directly, and that message must have media. The
     * image screen receives the original media URL, the author hash and the message hash.
     */
    final void showImage(int position) {
        ArrayList<Message> aux = Common.getStorage().getArrayListMessage(
                "chat_" + mGroup.getHash(), null);

        String photo = aux.get(position).getMedia().getOriginal();
        Bundle params = new Bundle();
        params.putString("urlImage", photo);
        params.putString("storageUserHash", aux.get(position).getUser().getHash());
        params.putString("extraHash", aux.get(position).getHash());
        FlowController.startActivity(this.activity, FlowController.Activities.image, false, params, false);
    }

    /**
     * Rebuilds the list from storage, sets the toolbar, marks this chat as open, clears its unread
     * count, fetches newer messages when online and registers the broadcast receiver.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The adapter is rebuilt only when a stored list exists; otherwise any existing adapter
        // stays as it is.
        if (mGroup != null && Common.getStorage().getArrayList("chat_" + mGroup.getHash(), null) != null) {
            mRAdapter = new AdapterRecyclerChat(activity, withoutRepeated(Common.getStorage().
                    getArrayListMessage(
                "chat_" + mGroup.getHash(), null)),
                    new AdapterRecyclerChat.BtnClickListener() {
                        @Override
                        public void onBtnClick(int position) {

                            showImage(position);
                        }

                        @Override
                        public void onItemLongClick(final Message message, View v) {

                            showPopup(message,v);

                        }

                        @Override
                        public void onItemClick(Message msg) {

                            copyMessage(msg);

                        }
                    });
            mRList.setAdapter(mRAdapter);
            mRAdapter.notifyDataSetChanged();
        }

        // Scroll to bottom with new messages
        mRList.post(() -> {
            if (mRAdapter != null) {
                mRList.scrollToPosition(mRAdapter.getItemCount() - 1);
            }
        });

        // With the drawer open the title is a fixed text. Otherwise the toolbar is filled after a
        // 500 ms delay, and any exception there, such as a null mGroup at setText, is caught and
        // printed.
        if (activity.mDrawerLayout.isDrawerOpen(Gravity.START)) {
            activity.setTitle("Lista Grupos");
        } else {
            new Handler().postDelayed(() -> {
                try {
                    activity.setTitle("");

                    Toolbar myToolbar = activity.findViewById(R.id.appbar);
                    ImageView img = myToolbar.findViewById(R.id.group_img_tool);
                    // The group image is shown only when its medium thumbnail is non-empty;
                    // otherwise the view is hidden.
                    if (mGroup != null && mGroup.getImg() != null &&
                            !mGroup.getImg().getThumbnails().getMedium().isEmpty()) {
                        img.setVisibility(View.VISIBLE);
                        Glide.with(activity).load(mGroup.getImg().getThumbnails().getMedium()).into(img);
                    } else {
                        img.setVisibility(View.GONE);
                    }
                    ((TextView) myToolbar.findViewById(R.id.title_text)).setText(mGroup.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        }
        // Both keys are removed again in onPause and onStop.
        Common.getStorage().putBoolean("imInChat", true);
        if (mGroup != null) {
            Common.getStorage().putString("lastGroupChat", mGroup.getHash());
        }

        if (mGroup != null) {

            // Clears the unread count for this group; refreshMenu then redraws the activity menu.
            Common.updateNumNotif(mGroup.getHash(), false);

            activity.refreshMenu();

            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
            notificationManager.cancel(-12345);

            // New messages are fetched only when Common.checkConnection reports a connection. The
            // parameters follow the same rule as the broadcast receiver.
            if (Common.checkConnection(activity)) {
                ArrayList<Object> params = new ArrayList<>();
                params.add(mGroup.getHash());
                if (mRAdapter != null) {
                    try {
                        params.add(mRAdapter.getItemAt(mRAdapter.getItemCount() - 1).getRegDate());
                    } catch (Exception e) {
                        params.add(mGroup.getAttenderRegDate());
                    }
                } else {
                    params.add(mGroup.getAttenderRegDate());
                }
                mConnChat = new ConnectionChat(activity, null, mConnChatListener, params);
                mConnChat.request();
            }
        }

        // Registered as not exported, so only broadcasts from this app arrive. Each onResume
        // registers once and each onPause unregisters, keeping the two calls paired.
        ContextCompat.registerReceiver(activity, mMessageReceiver, new IntentFilter("new_message"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_group, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group settings open only when online, with the hash, the name, the original image when
        // present and the whole group. Offline, the event falls through to super.
        if (item.getItemId() == R.id.action_settings) {
            if (Common.checkConnection(activity)) {
                Bundle mArgs = new Bundle();
                mArgs.putString("extraHash", mGroup.getHash());
                mArgs.putString("extraGroupName", mGroup.getName());
                if (mGroup.getImg() != null) {
                    mArgs.putString("extraGroupImg", mGroup.getImg().getOriginal());
                }
                mArgs.putSerializable("group", mGroup);
                FlowController.startActivity(activity, FlowController.Activities.group_detail,
                        false, mArgs, false);

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Function to upload images
     */
    private void uploadFile() {
        if (mGroup.getChatData() != null) {
            switch (mGroup.getChatData()) {
                case "nobody":
                    Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();

                    break;
                case "system":
                    if (mGroup.isSystem()) {
                        if (Common.checkConnection(activity)) {
                            if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                                selectImage();
                            } else {
                                mDialogConfirmed.show(getFragmentManager(), "");
                            }
                        } else {
                            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    if (Common.checkConnection(activity)) {
                        if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                            selectImage();
                        } else {
                            mDialogConfirmed.show(getFragmentManager(), "");
                        }
                    } else {
                        Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        } else {
            if (mGroup.getCanChat()) {
                if (Common.checkConnection(activity)) {
                    if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                        selectImage();
                    } else {
                        mDialogConfirmed.show(getFragmentManager(), "");
                    }
                } else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Uses the same gate as uploadFile but ends in connect instead of selectImage.
     */
    private void sendMessage() {
        if (mGroup.getChatData() != null) {
            switch (mGroup.getChatData()) {
                case "nobody":
                    Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();

                    break;
                case "system":
                    if (mGroup.isSystem()) {
                        if (Common.checkConnection(activity)) {
                            if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                                connect();
                            } else {
                                mDialogConfirmed.show(getFragmentManager(), "");
                            }
                        } else {
                            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    if (Common.checkConnection(activity)) {
                        if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                            connect();
                        } else {
                            mDialogConfirmed.show(getFragmentManager(), "");
                        }
                    } else {
                        Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        } else {
            if (mGroup.getCanChat()) {
                if (Common.checkConnection(activity)) {
                    if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                        connect();
                    } else {
                        mDialogConfirmed.show(getFragmentManager(), "");
                    }
                } else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Function to send the message to the server
     */
    private void connect() {
        // Empty text is never sent. Text-only messages pass an empty string as the image. The
        // field is cleared by mConnListener when the server has taken the message.
        if (!mEdit.getText().toString().isEmpty()) {
            mConnMessage.setBody(new BodyCreateMessage(mEdit.getText().toString(), ""));
            mConnMessage.request();
        }
    }

    /**
     * Function to open the different ways to upload an image
     */
    private void selectImage() {
        // The item listener matches the chosen entry by its displayed text against the same
        // strings.
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_gallery),
                getString(R.string.negative)};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selecciona_opcion));
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals(getString(R.string.take_photo))) {
                // The camera needs CAMERA and READ_EXTERNAL_STORAGE; if either is missing, both
                // are requested.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startCameraIntent();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_PERMISSION);
                }
            } else if (items[item].equals(getString(R.string.choose_gallery))) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_PERMISSION);
                } else {
                    startGalleryIntent();
                }
            } else if (items[item].equals(getString(R.string.negative))) {
                dialog.dismiss();
            }
        });
        // With camera, read and write storage permissions all granted, the EasyImage chooser opens
        // with type 0, and its result is handled by the last branch of onActivityResult; otherwise
        // all three permissions are requested.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, CAMERA_PERMISSION);
        }
    }

    /**
     * Launches the camera only when some app handles ACTION_IMAGE_CAPTURE. An IOException from
     * createImageFile leaves photoFile null, and nothing is launched. The authority string must
     * match the app's FileProvider declaration.
     */
    private void startCameraIntent() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            if (photoFile != null) {
                mFileUri = FileProvider.getUriForFile(activity,
                        "com.welmeria.android.fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
                startActivityForResult(intent, RQ_PHOTO);
            }
        }
    }

    private void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)),
                RQ_IMAGE);
    }

    /**
     * The name follows the pattern JPEG_<yyyyMMdd_HHmmss>_ in the default locale; createTempFile
     * adds unique digits and ".jpg" in the app's external pictures directory. As a side effect it
     * sets mCurrentPhotoPath from the FileProvider URI.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        Uri photoURI = FileProvider.getUriForFile(activity,
                "com.welmeria.android.fileprovider",
                image);

        mCurrentPhotoPath = photoURI.getPath();
        return image;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Results other than RESULT_OK are ignored, so a cancelled camera or gallery does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RQ_PHOTO) {
                Bitmap myBitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();

                // The camera output is located from mCurrentPhotoPath, not from the returned
                // intent.
                uri = Uri.parse(mCurrentPhotoPath);

                mFileUri = uri;
                myBitmap = BitmapFactory.decodeFile(mFileUri.getPath(), options);

                // Either side above 2500 px triggers scaleImage, which halves both sides into a
                // new file and points mFileUri at it. Example: 4000x3000 becomes 2000x1500.
                // Smaller photos are re-encoded in place as JPEG at quality 100.
                if (myBitmap.getWidth() > 2500 || myBitmap.getHeight() > 2500) {
                    scaleImage(myBitmap);
                } else {
                    try {
                        File mFile = new File(mFileUri.getPath());
                        FileOutputStream fileStream;

                        fileStream = new FileOutputStream(mFile);
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                        fileStream.flush();
                        fileStream.close();
                    } catch (IOException exception) {
                        Log.d("EXCEPTION", exception.getMessage());
                    }
                }
                // Cropping starts from whatever file mFileUri points to at this moment, either the
                // scaled copy or the re-encoded original.
                Croperino.runCropImage(new File(mFileUri.getPath()), this, true, 1,
                        1, 0, 0);
            } else if (requestCode == RQ_IMAGE) {
                // Resolves the picked image to a file path through the DATA column, decodes it and
                // saves a copy as "photo.jpg" before cropping.
                Uri selectedImage = i.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor =
                        activity.getContentResolver().
                                query(selectedImage, filePath, null, null, null);
                cursor.moveToFirst();
                int coluIndex = cursor.getColumnIndex(filePath[0]);
                String picturePath = cursor.getString(coluIndex);
                cursor.close();

                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);

                this.uri = saveImage(bitmap, "photo.jpg");

                Croperino.runCropImage(new File(uri.getPath()), this, true, 1,
                        1, 0, 0);

            } else if (requestCode == Croperino.REQUEST_CROP_PHOTO) {
                // Cropped image, its path comes as the intent action
                mFileUri = Uri.parse(i.getAction());
                connImageRequest();
            } else {
                // Any other request code goes to EasyImage. Only the first picked file is used; it
                // is compressed through Common.compressImage and then uploaded.
                EasyImage.handleActivityResult(requestCode, resultCode, i, getActivity(), new DefaultCallback() {
                    @Override
                    public void onImagesPicked(List<File> list, EasyImage.ImageSource source, int type) {
                        mFileUri = Uri.fromFile(list.get(0));
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        mFileUri = Uri.parse(Common.compressImage(activity, mFileUri.toString()));
                        connImageRequest();
                    }
                });
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the named file, replacing any file already
     * there. Write errors are only printed, and the file URI is returned anyway.
     */
    private Uri saveImage(Bitmap myBitmap, String filename) {

        File myDir = new File(Environment.getExternalStorageDirectory() + "/Welmeria");
        if (!myDir.exists()) {
            new File("/sdcard/Welmeria/").mkdirs();
        } else {
            myDir.delete();
            try {
                myDir.createNewFile();
            } catch (IOException e) {

            }
        }

        File file = new File(new File("/sdcard/Welmeria/"), filename);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    /**
     * Halves both dimensions with FIT scaling and writes the result at quality 75. mFileUri is
     * pointed at the new file before writing. If the folder cannot be created, the method returns
     * early and mFileUri is left unchanged.
     */
    private void scaleImage(Bitmap bitmap) {
        Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap,
                bitmap.getWidth() / 2, bitmap.getHeight() / 2, ScalingUtilities.ScalingLogic.FIT);
        String strMyImagePath = Environment.getExternalStorageDirectory().toString();
        File file2 = new File(strMyImagePath + "/TMMFOLDER");
        if (!file2.exists()) {
            if (!file2.mkdir()) {
                return;
            }
        }
        file2 = new File(file2.getAbsolutePath(), "tmp.png");
        mFileUri = Uri.parse(file2.getAbsolutePath());
        try {
            FileOutputStream fOut = new FileOutputStream(file2);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Function to execute the connection to upload a new image
     */
    private void connImageRequest() {
        // The ConnectionImage is built off the main thread; onPostExecute then calls checkResponse
        // on the main thread.
        AsyncTask<Integer, Integer, String> FileUploadTask = new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Integer... arg0) {

                try {
                    mConnImage = new ConnectionImage(activity,
                            ConnectionConstants.IMAGE, mFileUri.getPath());

                } catch (Exception e) {
                    // An earlier upload must not be sent again as this one.
                    mConnImage = null;
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, R.string.error_image, Toast.LENGTH_SHORT).show());

                    System.out.println("filePath : " + mFileUri.getPath() + "\n" +
                            new File(mFileUri.getPath()).exists());
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                checkResponse();
            }
        };

        FileUploadTask.execute();
    }

    /**
     * Sends a message carrying the uploaded image hash as its image, with the field text as
     * caption, or null when the field is empty. A null mConnImage, or any exception such as a
     * missing response, shows the photo error toast instead.
     */
    public void checkResponse() {
        try{
            if (mConnImage != null) {
            mImage = mConnImage.getResponse().getHash();
            String text = null;
            if (!TextUtils.isEmpty(mEdit.getText().toString())) {
                text = mEdit.getText().toString();
            }
            mConnMessage.setBody(new BodyCreateMessage(text, mImage));
            mConnMessage.request();
        } else {
            Toast.makeText(activity, getString(R.string.error_photo), Toast.LENGTH_SHORT).show();
        }
        }catch (Exception e){
            Toast.makeText(activity, getString(R.string.error_photo), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        // The same keys are removed in onPause.
        super.onStop();
        Common.getStorage().remove("imInChat");
        Common.getStorage().remove("lastGroupChat");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        activity.unregisterReceiver(mMessageReceiver);

        Common.getStorage().remove("imInChat");
        Common.getStorage().remove("lastGroupChat");
    }

    /**
     * The dialog targeting this fragment with RQ_CONFIRM gets mConfirmListener. Any other request
     * code, such as the report dialogs' RQ_REPORT, gets null.
     */
    @Override
    public View.OnClickListener getClickListener(AlertDialog ad) {
        switch (ad.getRequestCode()) {
            case RQ_CONFIRM:
                return mConfirmListener;
        }
        return null;
    }

    /**
     * Keeps the first message for each hash and preserves order. Messages with a null hash are
     * always kept. Example: [A(h1), B(h2), C(h1)] gives [A, B]. Each item is compared with every
     * kept item, so the cost grows with the square of the list size.
     */
    private ArrayList<Message> withoutRepeated(ArrayList<Message> lista) {
        ArrayList<Message> listaFinal = new ArrayList<>();
        for (Message item : lista) {
            boolean valido = true;
            for (Message item2 : listaFinal) {
                if (item.getHash() != null && item.getHash().equals(item2.getHash())) {
                    valido = false;
                    break;
                }
            }
            if (valido)
                listaFinal.add(item);
        }
        return listaFinal;
    }
}
