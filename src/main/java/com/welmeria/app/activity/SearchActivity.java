/*
 * Lets the user pick a chat group and returns that group's hash to the caller under "QR_DATA".
 * Groups near the location passed in "extraLatLng", or those found by a text search, feed the same
 * listener, and each response replaces the list's adapter. If the picked group is already among
 * the stored "groups", it is returned at once. Otherwise the stored user is added to the group
 * first: success returns RESULT_OK, failure RESULT_CANCELED. Both OK paths store the group's hash
 * and name as the current chat.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterGroups;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionGroupCercanos;
import com.welmeria.app.connection.ConnectionGroupSearch;
import com.welmeria.app.connection.ConnectionUsersToGroup;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.Group;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseGroups;
import com.welmeria.app.model.User;
import com.welmeria.app.model.UserInvite;
import com.welmeria.app.util.Common;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class SearchActivity extends AbstractActivity {
	
	AdapterGroups mAdapter;
	private ListView mList;
	private EditText mSearch;
	
	ConnectionGroupCercanos mConn;
	ConnectionGroupSearch mConnSearch;
	
	Group mGroupSelected;
	Toolbar mToolbar;
	
	private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
		
		@Override
		public void onConnectionFail(AbstractConnection conn) {
			
		}
		
		@Override
		public void onConnectionComplete(AbstractConnection conn) {
			// Each response builds a new adapter, so a search replaces the nearby list instead of
			// adding to it.
			ResponseGroups response = ((ResponseGroups)conn.getResponse());
			if(response != null){
				mAdapter = new AdapterGroups(SearchActivity.this, response.getGrupos());
				mList.setAdapter(mAdapter);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		mList = findViewById(R.id.list);
		mSearch = findViewById(R.id.search);
		
		LatLng myLatLng = getIntent().getExtras().getParcelable("extraLatLng");
		
		// The location is sent as two strings, latitude first. For example, LatLng(40.4, -3.7)
		// becomes ["40.4", "-3.7"]. Without a location, no nearby request is made and the list
		// stays empty until a search.
		if(myLatLng != null){
			ArrayList<String> latLng = new ArrayList<String>();
			latLng.add(String.valueOf(myLatLng.latitude));
			latLng.add(String.valueOf(myLatLng.longitude));
			mConn = new ConnectionGroupCercanos(this, null, mConnListener, latLng);
			mConn.request();
		}
		
		mToolbar = findViewById(R.id.appbar);
		mToolbar.setTitle(getString(R.string.title_activity_search));
		setSupportActionBar(mToolbar);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				mGroupSelected = (Group)mList.getItemAtPosition(position);
				//guardar en prefs el hash y el nombre
				boolean isMember = false;
				
				// Membership is decided by comparing group hashes with the stored "groups" list. A
				// missing list counts as not a member.
				ArrayList<GroupMenu> list = Common.getStorage().getArrayList("groups", null);
				if(list != null){
					for (GroupMenu grp : list) {
						if(grp.getHash().equals(mGroupSelected.getHash()))
							isMember = true;
					}
				}
				
				if(isMember){
					Common.getStorage().putString("hashChat", mGroupSelected.getHash());
					Common.getStorage().putString("nameChat", mGroupSelected.getName());
					finishSearch(RESULT_OK, mGroupSelected.getHash());
				}else{
					AbstractConnection.ConnectionListener connlistener = new AbstractConnection.ConnectionListener() {
						
						@Override
						public void onConnectionFail(AbstractConnection conn) {
							finishSearch(RESULT_CANCELED, mGroupSelected.getHash());
						}
						
						@Override
						public void onConnectionComplete(AbstractConnection conn) {
							
							Common.getStorage().putString("hashChat", mGroupSelected.getHash());
							Common.getStorage().putString("nameChat", mGroupSelected.getName());
							finishSearch(RESULT_OK, mGroupSelected.getHash());
						}
					};
					
					ConnectionUsersToGroup joinConn = new ConnectionUsersToGroup(SearchActivity.this, null, connlistener, mGroupSelected.getHash());
					BodyUsersGroup mBody =  new BodyUsersGroup();
					User u  = Common.getStorage().getUser("storageUserEntity", null);
					
					// With no stored user entity, the tap returns with nothing sent and the screen
					// stays open.
					if(u==null)
						return;
					else{
						ArrayList<UserInvite> usersToInvite = new ArrayList<UserInvite>();
						UserInvite invited = new UserInvite();
						// The current user is identified to the join request by email.
						invited.setUser(u.getEmail());
						usersToInvite.add(invited);
						mBody.setUsers(usersToInvite);
						joinConn.setBody(usersToInvite);
						joinConn.request();
					}
				}
			}
		});
	}
	
	/**
	 * The hash is returned both when joining succeeds and when it fails; only the result code
	 * tells the two apart.
	 */
	private void finishSearch(int code, String hash){
		Intent intent = new Intent();
		intent.putExtra("QR_DATA", hash);
		setResult(code, intent);
		finish();
	}

	public void onClick(View v) {
		// A search runs only for non-empty text, and each search builds a new connection.
		if(v.getId() == R.id.search_bt && !mSearch.getText().toString().isEmpty()){
			mConnSearch = new ConnectionGroupSearch(this, null, mConnListener, mSearch.getText().toString());
			mConnSearch.request();
		}
	}
}
