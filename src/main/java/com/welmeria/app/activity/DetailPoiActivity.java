/*
 * Reads the place from the intent, shows it, and shows the edit button only to its author. Edit
 * opens AddPoiActivity for a result. That result decides what is left in storage for the map: the
 * changed place with the delete flag off, or only the delete flag on followed by closing.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.Poi;
import com.welmeria.app.util.Common;

/**
 * Shows a place (extra "poi") opened from the map: name, description, street, group and photo,
 * which opens full size. Its author can edit or delete it in AddPoiActivity; the change or the
 * deletion is left in storage for the map, which applies it to the selected marker on resume
 * (UPDATE_POI, deletePoi).
 */
public class DetailPoiActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Only results with this request code are handled in onActivityResult.
     */
    private static final int RQ_EDIT = 1;
    /**
     * Result code of AddPoiActivity after deleting the place.
     */
    private static final int RESULT_DELETED = 20;

    /**
     * Replaced after an edit, so a second edit starts from the saved data rather than the original
     * extra.
     */
    private Poi mPoi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_poi);

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(view -> finish());
        // The group image in the toolbar is not used on this screen.
        toolbar.findViewById(R.id.group_img_tool).setVisibility(View.GONE);

        // The extra is required: every later step reads mPoi without a null check.
        mPoi = (Poi) getIntent().getSerializableExtra("poi");
        findViewById(R.id.poi_img).setOnClickListener(this);
        View edit = findViewById(R.id.edit_button);
        edit.setOnClickListener(this);
        // Only the author may change a place.
        boolean mine = mPoi.getUser() != null
                && mPoi.getUser().getHash().equals(Common.getStorage().getString("storageUserHash", ""));
        edit.setVisibility(mine ? View.VISIBLE : View.GONE);
        showPoi();
    }

    private void showPoi() {
        ((TextView) findViewById(R.id.title_text)).setText(mPoi.getName());
        ((TextView) findViewById(R.id.description)).setText(mPoi.getDescription());
        ((TextView) findViewById(R.id.street)).setText(getString(R.string.street,
                mPoi.getStreet() == null ? "" : mPoi.getStreet()));
        ((TextView) findViewById(R.id.group)).setText(getString(R.string.poi_group,
                mPoi.getGroup() == null ? getString(R.string.no_group) : mPoi.getGroup().getName()));
        // Without an avatar the image view keeps its layout content, and a tap on it does nothing.
        if (mPoi.getAvatar() != null) {
            Glide.with(this).load(mPoi.getAvatar().getOriginal()).into((ImageView) findViewById(R.id.poi_img));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poi_img:
                if (mPoi.getAvatar() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("urlImage", mPoi.getAvatar().getOriginal());
                    FlowController.startActivity(this, FlowController.Activities.image, false, bundle, false);
                }
                break;
            case R.id.edit_button:
                Intent intent = new Intent(this, AddPoiActivity.class);
                intent.putExtra("poi", mPoi);
                startActivityForResult(intent, RQ_EDIT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RQ_EDIT) {
            return;
        }
        // A RESULT_OK without a "poi" extra matches neither branch and changes nothing.
        if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("poi") != null) {
            mPoi = (Poi) data.getSerializableExtra("poi");
            // Stored under the key the map reads on resume.
            Common.getStorage().putSerializable("UPDATE_POI", mPoi);
            // AddPoiActivity sets this flag after every save; the place was changed, not removed.
            Common.getStorage().putBoolean("deletePoi", false);
            showPoi();
        } else if (resultCode == RESULT_DELETED) {
            // The place is gone, so this screen closes instead of showing stale data.
            Common.getStorage().putBoolean("deletePoi", true);
            finish();
        }
    }
}
