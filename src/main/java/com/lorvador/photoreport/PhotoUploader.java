/*
 * Starts UploadService with an upload URL, a list of picture records and a list of file names
 * passed as intent extras, and manages a horizontal progress dialog for it. The intent is built
 * once in the constructor and reused, so each upload overwrites the same extras and cancelUpload
 * stops the service started from it. Each upload makes a new dialog but does not show it; callers
 * then use startProgress to show it and setProgress to advance it. Backing out of the dialog or
 * pressing its negative button both go through cancelUpload, which dismisses the dialog and stops
 * the service.
 */
package com.lorvador.photoreport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import com.lorvador.db.PictureRecord;
import com.lorvador.http.UploadService;
import com.lorvador.util.RotateLockProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class PhotoUploader {
	
	private Context context_ = null;
	private Intent uploadService_;
	private RotateLockProgressDialog progressDialog = null;
	
	public PhotoUploader(Context context) {
		this.context_ = context;
		this.uploadService_ = new Intent( context_, UploadService.class );
	}
	
	/**
	 * Replaces any earlier dialog reference, so progress calls after a new upload go to the newest
	 * dialog only.
	 */
	private void createProgressDialog() {
		progressDialog = new RotateLockProgressDialog(context_);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(context_.getString(R.string.message_wait_upload));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelUpload();
			}
		});
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context_.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelUpload();
			}
		});
		
	}
	
	/**
	 * Call only after upload, because progressDialog is created there and is used here without a
	 * null check.
	 */
	public void startProgress( int max ) {
		progressDialog.setMax( max );
		progressDialog.show();
	}
	
	private void endProgress() {
		if ( progressDialog != null ) {
			if ( progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		}
	}
	
	public void upload( String upload_url, List<PictureRecord> params, List<String> fileNames ) {
		
		createProgressDialog();

		uploadService_.putExtra( "upload_url", upload_url );
		
		try {
			// The casts need the caller to pass ArrayList instances; any other List type throws
			// ClassCastException, which is caught below, so the service is not started.
			uploadService_.putParcelableArrayListExtra( "datas", (ArrayList<? extends Parcelable>) params );
			uploadService_.putStringArrayListExtra( "fileNames", (ArrayList<String>) fileNames );

			context_.startService( uploadService_ );
			
		} catch (Exception e) {
			showError( e );
		}
		
	}
	
	/**
	 * Stops the service with the same intent used to start it.
	 */
	public void cancelUpload() {
		endProgress();
		context_.stopService( uploadService_ );
	}
	
	/**
	 * Calls made before the first upload are ignored, because no dialog exists yet.
	 */
	public void setProgress( int progress ) {
		if ( progressDialog != null )
			progressDialog.setProgress( progress );
	}

	
	private void showError( Exception e, String error ) {
		e.printStackTrace();
	}
	
	private void showError( Exception e ) {
		showError( e, "" );
	}
}
