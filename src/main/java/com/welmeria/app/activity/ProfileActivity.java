/*
 * Loads the stored user and fills the form. Picking an image compresses and uploads it in the
 * background, keeping the returned hash for the next save. Saving the form and changing the
 * password both go through update, which sends a partial body and, on success, stores the returned
 * user and shows it again. mImage links the upload to the save and is cleared only after a
 * successful save.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionUpdateUser;
import com.welmeria.app.fragment.dialog.PasswordDialog;
import com.welmeria.app.model.BodyActualizar;
import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.ConnectionConstants;

import java.io.File;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * The user's own profile, from storageUserEntity. Save sends alias, birthday, gender and a newly
 * uploaded avatar; the user the server returns is stored back, so the drawer header and the map
 * show the change.
 */
public class ProfileActivity extends AbstractActivity implements PasswordDialog.OnClickListenerDialogFactory {

    /**
     * Passed to the password dialog as its request code.
     */
    private static final int RQ_PASS = 1;

    Toolbar mToolbar;
    ImageView mUserImg;
    EditText mAliasView;
    EditText mBirthdayView;
    EditText mGenderView;
    TextView mEmailView;
    /**
     * Stays null when no user is stored. The form is then left blank.
     */
    User mUser;
    /**
     * Hash of an avatar uploaded since the last save, sent with the next one.
     */
    String mImage;
    /**
     * Assigned on the background thread and read in onPostExecute. AsyncTask makes the assignment
     * visible on the main thread.
     */
    private ConnectionImage mConnImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_activity_profile));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mUserImg = findViewById(R.id.user_img);
        mAliasView = findViewById(R.id.alias);
        mEmailView = findViewById(R.id.mail);
        mBirthdayView = findViewById(R.id.birthday);
        mGenderView = findViewById(R.id.gender);

        mUser = Common.getStorage().getUser("storageUserEntity", null);
        if (mUser != null) {
            showUser();
        }
    }

    private void showUser() {
        mAliasView.setText(mUser.getUserName());
        mEmailView.setText(mUser.getEmail());
        mBirthdayView.setText(mUser.getBirthday());
        mGenderView.setText(mUser.getGender());
        // Without an image the view keeps its layout content.
        if (mUser.getImg() != null) {
            Glide.with(this)
                    .load(mUser.getImg().getOriginal())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mUserImg);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_img:
                // The result comes back through onActivityResult, where EasyImage recognises its
                // own request codes.
                EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
                break;
            case R.id.change_password:
                PasswordDialog.get(PasswordDialog.TYPE_SINGLE_BUTTON, RQ_PASS)
                        .show(getSupportFragmentManager(), "");
                break;
            case R.id.save:
                // All three fields are sent on every save, even when unchanged; an empty field is
                // sent as an empty string.
                BodyActualizar body = new BodyActualizar();
                body.setUserName(mAliasView.getText().toString());
                body.setBirthday(mBirthdayView.getText().toString());
                body.setGender(mGenderView.getText().toString());
                // The avatar is sent only after a new upload, so a save without one leaves the
                // current picture unchanged.
                if (mImage != null) {
                    body.setAvatar(mImage);
                }
                update(body, R.string.profile_saved);
                break;
        }
    }

    /**
     * Called by the password dialog once both fields match.
     */
    @Override
    public View.OnClickListener getClickListener(final PasswordDialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the dialog's password field directly.
                String password = dialog.mEditPass.getText().toString();
                // The same rule as at sign-up: more than 4 characters.
                if (password.length() <= 4) {
                    Toast.makeText(ProfileActivity.this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                // This body carries only the password, so the profile fields are not sent with it.
                BodyActualizar body = new BodyActualizar();
                body.setPassword(password);
                update(body, R.string.password_changed);
            }
        };
    }

    /**
     * Shared by profile save and password change; okMessage is the only difference in what the
     * user sees on success.
     */
    private void update(BodyActualizar body, final int okMessage) {
        new ConnectionUpdateUser(this, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection conn) {
                User user = (User) conn.getResponse();
                if (user == null) {
                    onConnectionFail(conn);
                    return;
                }
                // Storage is updated first, so any screen that reads "storageUserEntity"
                // afterwards gets the new user.
                Common.getStorage().putSerializable("storageUserEntity", user);
                mUser = user;
                // Cleared so the same upload is not sent again with the next save.
                mImage = null;
                showUser();
                Toast.makeText(ProfileActivity.this, okMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectionFail(AbstractConnection conn) {
                // mImage is kept on failure, so a retried save still includes the uploaded avatar.
                Toast.makeText(ProfileActivity.this, R.string.network_error_abstract, Toast.LENGTH_SHORT).show();
            }
        }, mUser.getHash()).setBody(body).request();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used. It is compressed first, and the returned
                // path is what gets uploaded.
                uploadImage(Common.compressImage(ProfileActivity.this, Uri.fromFile(imageFiles.get(0)).toString()));
            }
        });
    }

    /**
     * The upload blocks, so it runs off the main thread; the picture is shown once it is done.
     */
    private void uploadImage(final String path) {
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... integers) {
                // Per the method's comment, the upload happens while this connection is created,
                // which is why it runs here.
                mConnImage = new ConnectionImage(ProfileActivity.this, ConnectionConstants.IMAGE, path);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs on the main thread after the upload, so touching views and toasts here is
                // allowed.
                ResponseImage image = mConnImage.getResponse();
                if (image == null) {
                    Toast.makeText(ProfileActivity.this, R.string.error_image, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The hash is only kept here; the profile changes on the server at the next save.
                mImage = image.getHash();
                Glide.with(ProfileActivity.this)
                        .load(image.getOriginal())
                        .apply(RequestOptions.circleCropTransform())
                        .into(mUserImg);
            }
        }.execute();
    }
}
