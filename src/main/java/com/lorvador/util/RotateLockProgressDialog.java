/*
 * Progress dialog that fixes the screen orientation through ScreenOreentation.FixOrientation
 * before showing, and frees it with FreeOrientation only after the dialog has been dismissed.
 */
package com.lorvador.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.lorvador.common.ScreenOreentation;

public class RotateLockProgressDialog extends ProgressDialog{
	private Context mContext;

	public RotateLockProgressDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	public void show() {
		ScreenOreentation.FixOrientation(mContext);
		super.show();
	}
	 
	@Override
	public void dismiss() {
		super.dismiss();
		ScreenOreentation.FreeOrientation(mContext);
	}
}
