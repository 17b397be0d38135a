/*
 * Loads the stored list of blocked hashes and hands it to the adapter. Each row's button calls
 * onBtnClick with its index; the entry is removed, the whole list is saved back and the view is
 * refreshed.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.welmeria.app.adapter.BlockedUsersAdapter;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

/**
 * Lists the users blocked from the chat (storage "BLOCKED_USERS"). The delete button of a row
 * unblocks that user, so the chat shows their messages again.
 */
public class BlockedUsersActivity extends AbstractActivity implements BlockedUsersAdapter.BtnClickListener {

    Toolbar mToolbar;
    private ArrayList<String> mBlocked;
    private BlockedUsersAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);

        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.blocked_users));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mBlocked = Common.getStorage().getStringList("BLOCKED_USERS");
        mAdapter = new BlockedUsersAdapter(this, mBlocked, this);
        ListView list = findViewById(R.id.list);
        // While the list holds no entries, the empty view shows in its place.
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(mAdapter);
    }

    @Override
    public void onBtnClick(int position) {
        // The adapter shows mBlocked itself, so removing the hash here also takes the row away.
        mBlocked.remove(position);
        // The whole list is written back after every removal, so the next screen that reads
        // "BLOCKED_USERS" sees the unblocked user gone.
        Common.getStorage().putSerializable("BLOCKED_USERS", mBlocked);
        mAdapter.notifyDataSetChanged();
    }
}
