/*
 * Declares a callback contract for three-button dialogs, each method receiving the dialog and the
 * clicked id.
 */
package com.welmeria.app.util.CustomCropertino;

import android.content.DialogInterface;

public class AlertInterface {

	public interface WithNeutral {
		public abstract void PositiveMethod(DialogInterface dialog, int id);
		
		public abstract void NegativeMethod(DialogInterface dialog, int id);

		public abstract void NeutralMethod(DialogInterface dialog, int id);
	}

}
