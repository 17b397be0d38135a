/*
 * Collects the second registration step and sends it as one user update. When the user picks an
 * avatar through EasyImage, onActivityResult compresses the chosen file and connImageRequest
 * uploads it, keeping the returned hash in mAvatar. save then builds a BodyActualizar from the
 * form and mAvatar and sends it with ConnectionUpdateUser. The listener either stores the returned
 * User and hands off to EulaActivity.startMainOrEula, or re-enables the form. The save button
 * stays disabled while either request runs, so an update cannot go out before an upload has set
 * mAvatar, and cannot be sent twice at once.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionUpdateUser;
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
 * Second sign-up step: alias, gender, birthday and avatar of the new user, saved with
 * ConnectionUpdateUser. On the Facebook path the extra "facebookUser" fills what Facebook gave.
 */
public class Register2Activity extends AbstractActivity {

    private EditText mAliasView;
    private EditText mBirthdayView;
    private RadioGroup mGenderView;
    private ImageView mImg;
    private View mImgProgress;
    private View mSave;

    private Uri mFileUri;
    private ConnectionImage mConnImage;
    /**
     * Hash of the uploaded avatar, sent with the save; null when none was picked.
     */
    private String mAvatar;

    /**
     * A null User is passed on to onConnectionFail, so an empty reply and a failed request both
     * end the same way: the button comes back and the same error toast is shown.
     */
    private final AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            User user = (User) conn.getResponse();
            if (user == null) {
                onConnectionFail(conn);
                return;
            }
            Common.getStorage().putSerializable("storageUserEntity", user);
            EulaActivity.startMainOrEula(Register2Activity.this);
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {
            // This undoes the setEnabled(false) in save, so the user can retry after a failure.
            mSave.setEnabled(true);
            Toast.makeText(Register2Activity.this, R.string.register2_ko, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.register2_title);

        mAliasView = findViewById(R.id.alias);
        mBirthdayView = findViewById(R.id.birthday);
        mGenderView = findViewById(R.id.gender);
        mImg = findViewById(R.id.user_img);
        mImgProgress = findViewById(R.id.img_progress);
        mSave = findViewById(R.id.save_button);

        // The extra is present only when Facebook supplied the user. A gender other than exactly
        // "female" or "male" leaves the radio group unchecked, and the avatar is loaded only when
        // Facebook gave an image.
        User facebookUser = (User) getIntent().getSerializableExtra("facebookUser");
        if (facebookUser != null) {
            if ("female".equals(facebookUser.getGender())) mGenderView.check(R.id.gender_female);
            if ("male".equals(facebookUser.getGender())) mGenderView.check(R.id.gender_male);
            mBirthdayView.setText(facebookUser.getBirthday());
            if (facebookUser.getImg() != null)
                Glide.with(this).load(facebookUser.getImg().getOriginal()).into(mImg);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_img:
                // The progress view is visible while an upload runs, so taps on the image are
                // ignored until it ends and a second pick cannot replace mAvatar mid-upload.
                if (mImgProgress.getVisibility() == View.GONE)
                    EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
                break;
            case R.id.save_button:
                save();
                break;
        }
    }

    private void save() {
        String alias = mAliasView.getText().toString().trim();
        // An alias that is empty or only spaces stops the save with a field error; it is the only
        // field the form requires.
        if (TextUtils.isEmpty(alias)) {
            mAliasView.setError(getString(R.string.error_field_required));
            mAliasView.requestFocus();
            return;
        }
        BodyActualizar body = new BodyActualizar();
        body.setUserName(alias);
        // getCheckedRadioButtonId returns -1 when nothing is checked, which leaves gender unset.
        // Any checked id other than gender_male is sent as "female".
        int gender = mGenderView.getCheckedRadioButtonId();
        if (gender != -1) body.setGender(gender == R.id.gender_male ? "male" : "female");
        String birthday = mBirthdayView.getText().toString().trim();
        // An empty birthday is left unset instead of being sent as an empty string.
        if (!birthday.isEmpty()) body.setBirthday(birthday);
        body.setAvatar(mAvatar);

        // The button stays disabled until the listener answers, so repeated taps send only one
        // request.
        mSave.setEnabled(false);
        // The update is addressed with the user hash kept in storage under "storageUserHash".
        ConnectionUpdateUser conn = new ConnectionUpdateUser(this, null, mConnListener,
                Common.getStorage().getString("storageUserHash", ""));
        conn.setBody(body);
        conn.request();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used. Its URI is then replaced by the compressed
                // copy returned by Common.compressImage, and that copy's path is what the upload
                // reads.
                mFileUri = Uri.fromFile(imageFiles.get(0));
                mFileUri = Uri.parse(Common.compressImage(Register2Activity.this, mFileUri.toString()));
                connImageRequest();
            }
        });
    }

    /**
     * Uploads the picked image off the main thread; the save waits until it is done.
     */
    private void connImageRequest() {
        mImgProgress.setVisibility(View.VISIBLE);
        mSave.setEnabled(false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The ConnectionImage is created on the worker thread. Its response is read only
                // in onPostExecute, which runs back on the main thread where the views can be
                // touched.
                mConnImage = new ConnectionImage(Register2Activity.this, ConnectionConstants.IMAGE, mFileUri.getPath());
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                ResponseImage image = mConnImage.getResponse();
                // On a null response, mAvatar and the shown image keep their previous values and
                // an error toast appears. In both branches the progress view is then hidden and
                // save is re-enabled.
                if (image != null) {
                    mAvatar = image.getHash();
                    Glide.with(Register2Activity.this).load(image.getOriginal()).into(mImg);
                } else {
                    Toast.makeText(Register2Activity.this, R.string.error_image, Toast.LENGTH_SHORT).show();
                }
                mImgProgress.setVisibility(View.GONE);
                mSave.setEnabled(true);
            }
        }.execute();
    }
}
