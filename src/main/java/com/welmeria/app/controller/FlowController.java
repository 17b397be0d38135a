/*
 * Maps each Activities constant to an activity class and launches that class from the given
 * activity. Intent flags are chosen per target, the extras are tagged with the caller's class
 * name, and the caller can be finished afterwards. All launch settings for a screen sit in the
 * switch of startActivity, so callers pass only a constant.
 */
package com.welmeria.app.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.welmeria.app.activity.AboutActivity;
import com.welmeria.app.activity.AddPoiActivity;
import com.welmeria.app.activity.BlockedUsersActivity;
import com.welmeria.app.activity.CreateGroupActivity;
import com.welmeria.app.activity.DetailPoiActivity;
import com.welmeria.app.activity.EulaActivity;
import com.welmeria.app.activity.ForgotActivity;
import com.welmeria.app.activity.GroupDetailActivity;
import com.welmeria.app.activity.ImageDetailActivity;
import com.welmeria.app.activity.InviteActivity;
import com.welmeria.app.activity.LoginActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.MapActivity;
import com.welmeria.app.activity.PreLoginActivity;
import com.welmeria.app.activity.ProfileActivity;
import com.welmeria.app.activity.Register2Activity;
import com.welmeria.app.activity.RegisterActivity;
import com.welmeria.app.activity.SearchActivity;
import com.welmeria.app.activity.SettingsActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.activity.UserDetailActivity;
import com.welmeria.app.activity.WebviewActivity;
import com.welmeria.app.activity.setNumberPhone;

public class FlowController {
	/**
	 * There is one constant per launchable screen, and each has its own case in startActivity, so
	 * the default branch applies only to a constant that has no case of its own.
	 */
	public enum Activities{
		splash,main,register,register2,prelogin,login,forgot,detail_poi,add_poi,profile,invite,group_detail,create_group,search,image,map,settings,about, user_detail, web, phone_number, blocked_users, eula
	}
	/**
	 * Extras key under which startActivity stores the fully qualified class name of the launching
	 * activity.
	 */
	public static final String EXTRA_SOURCE_ACTIVITY = "source_activity";

	/**
	 * pFinishCurrent closes the caller after the launch, and clearTopOnly overrides every other
	 * flag choice with CLEAR_TOP alone. The bundle may be null; when one is given, it is modified
	 * in place.
	 */
	public static void startActivity(Activity pActivity, Activities pActivityType, boolean pFinishCurrent, Bundle bundle, boolean clearTopOnly) {
		// clearTop starts true and every case except main sets it to false, so only main gets
		// CLEAR_TOP by default. newTask is set only for splash.
		boolean clearTop = true;
		boolean newTask = false;
		Class<?> clazz;

		switch (pActivityType) {
		case main:
			clazz = MainActivity.class;
			break;
		case login:
			clazz = LoginActivity.class;
			clearTop = false;
			break;
		case prelogin:
			clazz = PreLoginActivity.class;
			clearTop = false;
			break;
		case register:
			clazz = RegisterActivity.class;
			clearTop = false;
			break;
		case register2:
			clazz = Register2Activity.class;
			clearTop = false;
			break;
		// Splash gets NEW_TASK together with CLEAR_TASK below, so it starts in a fresh task and
		// the activities already in that task are dropped.
		case splash:
			clearTop = false;
			newTask=true;
			clazz = SplashActivity.class;
			break;
		case forgot:
			clazz = ForgotActivity.class;
			clearTop = false;
			break;
		case detail_poi:
			clazz = DetailPoiActivity.class;
			clearTop = false;
			break;
		case add_poi:
			clazz = AddPoiActivity.class;
			clearTop = false;
			break;
		case profile:
			clearTop = false;
			clazz = ProfileActivity.class;
			break;
		case create_group:
			clearTop = false;
			clazz = CreateGroupActivity.class;
			break;

		case invite:
			clearTop = false;
			clazz = InviteActivity.class;
			break;
		case group_detail:
			clearTop = false;
			clazz = GroupDetailActivity.class;
			break;
		case search:
			clearTop = false;
			clazz = SearchActivity.class;
			break;
		case image:
			clearTop = false;
			clazz = ImageDetailActivity.class;
			break;
		case user_detail:
			clearTop = false;
			clazz = UserDetailActivity.class;
			break;
		case map:
			clearTop = false;
			clazz = MapActivity.class;
			break;
		case settings:
			clearTop = false;
			clazz = SettingsActivity.class;
			break;
		case about:
			clearTop = false;
			clazz = AboutActivity.class;
			break;
		case web:
			clearTop = false;
			clazz = WebviewActivity.class;
			break;
		case phone_number:
			clearTop = false;
			clazz = setNumberPhone.class;
			break;
		case blocked_users:
			clearTop = false;
			clazz = BlockedUsersActivity.class;
			break;
		case eula:
			clearTop = false;
			clazz = EulaActivity.class;
			break;
		default:
			clearTop = false;
			clazz = MainActivity.class;
			break;
		}

		// Se construye el intent
		Intent intent = new Intent(pActivity, clazz);
		if (clearTop) {
			// Si debe ser clear_top
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (newTask) {
			// Si debe iniciar una tarea nueva limpiando la actual
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		// The order of these checks matters because setFlags replaces earlier flags, so the last
		// true condition decides. With clearTopOnly true only CLEAR_TOP remains, even for splash.
		if(clearTopOnly){
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// A bundle passed in by the caller is reused, so it leaves this method with
		// EXTRA_SOURCE_ACTIVITY added. A null bundle is replaced so the extra can always be
		// stored.
		if (bundle == null) {
			bundle = new Bundle();
		}
		// For example, launching from LoginActivity stores
		// com.welmeria.app.activity.LoginActivity, which lets the target see which screen opened
		// it.
		bundle.putString(EXTRA_SOURCE_ACTIVITY, pActivity.getClass().getName());
		intent.putExtras(bundle);
		// The empty Bundle is passed as launch options, so no options are applied. Finishing comes
		// after this call, so the new activity is started from a caller that is still running.
		ActivityCompat.startActivity(pActivity, intent, new Bundle());
		// Si debe finalizar la actual
		if (pFinishCurrent) {
			// Finalizar la actual
			pActivity.finish();
		}

	}
}
