/*
 * Shows the settings menu and sends each click to its screen. The language picker is a ListDialog
 * that calls back into this activity, as its factory, for the adapter and the item listener
 * matching its request code. Picking a language updates the locale and rebuilds the activity so it
 * shows the new strings. The tutorial entry clears three stored flags before opening the main
 * screen.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterListDialog;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.model.Language;
import com.welmeria.app.model.ObjetoFilter;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SettingsActivity extends AbstractActivity implements
		View.OnClickListener, ListDialog.ListDialogFactory {

	private ListDialog mDialogLang;

	/**
	 * Request code that getAdapter and the dialog use to tell the language list apart.
	 */
	private static final int RQ_LANG = 1;
	Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initViews();

	}

	private void initViews() {
		mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.title_settings));
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toolbar arrow opens the main screen instead of finishing this activity.
				FlowController.startActivity(SettingsActivity.this,
						FlowController.Activities.main, true, null, true);
			}
		});

		mDialogLang = ListDialog.get(
				getString(R.string.select_language), RQ_LANG);

	}

	@Override
	public void onClick(View v) {

		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.language:
			// Skips the show call when the dialog is already visible, so a second tap does not
			// show it twice.
			if (!mDialogLang.isVisible()) {
				mDialogLang.show(getSupportFragmentManager(), "");
			}

			break;
		case R.id.about:
			FlowController.startActivity(this, FlowController.Activities.about, false, null,
					false);
			break;
		case R.id.blocked_users:
			FlowController.startActivity(this, FlowController.Activities.blocked_users, false,
					null, false);
			break;
		case R.id.terms1:
			if ("es".equals(LocalHelper.getLanguage(this)))
				bundle.putString("url",
						"https://www.appsite.example/legal/condicionesuso.html");
			else
				bundle.putString("url",
						"https://www.appsite.example/termsofuse.html");
			bundle.putString("extraTitle", getString(R.string.s_terms1));
			FlowController.startActivity(this, FlowController.Activities.web,
					false, bundle, false);
			break;
		case R.id.terms2:
			if ("es".equals(LocalHelper.getLanguage(this)))
				bundle.putString("url",
						"https://www.appsite.example/legal/politicaprivacidad.html");
			else
				bundle.putString("url",
						"https://www.appsite.example/privacypolicy.html");
			bundle.putString("extraTitle", getString(R.string.s_terms2));
			FlowController.startActivity(this, FlowController.Activities.web,
					false, bundle, false);
			break;

		case R.id.phone_number:
			FlowController.startActivity(this, FlowController.Activities.phone_number, false,
					null, false);
			break;
		case R.id.tutorial:
			// Clearing the three flags before opening the main screen lets the tutorial steps show
			// again.
			Common.getStorage().putBoolean("TUTO_1_SHOWN", false);
			Common.getStorage().putBoolean("TUTO_2_SHOWN", false);
			Common.getStorage().putBoolean("TUTO_3_SHOWN", false);

			FlowController.startActivity(this, FlowController.Activities.main, false, null,
					false);
			break;
		}

	}

	@Override
	public BaseAdapter getAdapter(ListDialog dialog) {
		BaseAdapter adapter = null;
		// Any request code other than RQ_LANG gets a null adapter.
		switch (dialog.getRequestCode()) {
		case RQ_LANG:
			ArrayList<ObjetoFilter> mArrayList = new ArrayList<ObjetoFilter>();

			// The order of these items sets the position passed to Common.updateLocale: 0 for
			// Spanish, 1 for English, 2 for Portuguese.
			mArrayList.add(new Language("1",getString(R.string.l_spanish)));
			mArrayList.add(new Language("2",getString(R.string.l_english)));
			mArrayList.add(new Language("3",getString(R.string.l_portuguese)));

			adapter = new AdapterListDialog(this, mArrayList, RQ_LANG);
			break;
		}
		return adapter;
	}

	@Override
	public AdapterView.OnItemClickListener getItemClickListener(ListDialog dialog) {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Common.updateLocale(SettingsActivity.this, position);
				// From Honeycomb on, recreate rebuilds this activity; before that it is finished
				// and restarted with its own intent. Either way the layout is inflated again under
				// the new locale.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					recreate();
				} else {
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}
			}
		};

		return listener;
	}

}
