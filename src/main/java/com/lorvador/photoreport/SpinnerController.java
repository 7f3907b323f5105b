/*
 * Fills a spinner with the Observation entries whose mode id equals grpid and reports the chosen
 * entry's id to a callback. The constructor polls PreferenceUtil.getItems on a background thread
 * and posts the spinner setup back through a Handler, so the view work runs on the constructing
 * thread. Adapter position 0 is always a placeholder, and position p maps to mOvsList entry p - 1.
 * Each selection updates mType and mMode, shows or hides the level input views of root_view, and
 * then calls the callback with the entry id, or with -1 for the placeholder.
 */
package com.lorvador.photoreport;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvador.http.Observation;
import com.lorvador.http.OnResult;
import com.lorvador.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class SpinnerController {

	/**
	 * Bound to the looper of the thread that constructs this controller, which is where the posted
	 * setTypeSpinner call runs; construct it on the UI thread.
	 */
	private Handler mHandler = new Handler();

	private OnResult		mCallback;			// 決定時コールバック
	private String			mType = "";			// 報告種類
	private int				mMode = 0;			// 報告種類ID
	private int				mModeId;			// 報告種類GRPID
	private int				mResIdSpinner;
	private List<Observation>	mOvsList;

	public SpinnerController( final Context context, final View root_view, final String checked_name,
			final int resid_items, final int resid_spinner, final int grpid, final OnResult callback ){
		mModeId = grpid;
		mResIdSpinner = resid_spinner;
		mCallback = callback;

		new Thread( new Runnable(){
			@Override
			public void run(){
				// Keeps polling while the list is empty; only failures count toward the retry limit
				int i = 0;
				// Allows eleven failed attempts (i from 0 through 10); after that the thread ends
				// and the spinner is never filled.
				while ( i <= 10 ){
					try{
						final List<Observation> items = PreferenceUtil.getItems( context, resid_items );

						if ( items.size() > 0 ){
							mHandler.post( new Runnable(){
								public void run(){
									setTypeSpinner( context, root_view, items, checked_name, resid_spinner );
								}
							});
							// Ends the thread once the setup is posted, so the items are loaded
							// only once.
							return;
						}
						// Waits one second between polls while the list is still empty.
						Thread.sleep( 1000 );

					} catch ( Exception e ){
						e.printStackTrace();
						i ++;
					}
				}
			}
		}).start();

	}

	/**
	 * 報告種類を設定
	 * @param context
	 * @param root_view
	 */
	private void setTypeSpinner( final Context context, final View root_view, final List<Observation> ovs, String checked_name, int resid_spinner ){
		// Stays 0, the placeholder, when no entry matches checked_name.
		int checked = 0;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( context, R.layout.spinner_item );
		mOvsList = new ArrayList<Observation>();

		// resid_spinner must be one of these two ids, because the listener maps adapter position p
		// to mOvsList.get(p - 1), and that needs the placeholder at 0.
		switch ( resid_spinner ){
			case R.id.spinner_select_mode:
				adapter.add( context.getString( R.string.message_not_select_mode ) );
				break;
			case R.id.spinner_select_type:
				adapter.add( context.getString( R.string.message_not_select_type ) );
				break;
		}

		Observation observation;
		for ( int i = 0; i < ovs.size(); i ++  ){
			observation = ovs.get( i );
			if ( observation.getModeId() == mModeId ){
				mOvsList.add( observation );
				adapter.add( observation.getName() );
				// If several entries share the name, the last one wins; for example, with filtered
				// entries [A, B, C] and checked_name "B", checked becomes 2, B's adapter position.
				if ( observation.getName().equals( checked_name ) ){
					mMode = observation.getId();
					// adapter position of this entry (index 0 is the "not selected" item)
					checked = mOvsList.size();
				}
			}
		}

		adapter.setDropDownViewResource( R.layout.spinner_dropdown_item );
		final Spinner spinner = (Spinner)root_view.findViewById( resid_spinner );
		spinner.setAdapter( adapter );

		// With no matching entries the spinner is hidden and gets no listener, so the callback is
		// never called.
		if ( mOvsList.size() > 0 ){
			spinner.setVisibility( View.VISIBLE );
			spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected( AdapterView<?> parent, View view, int position, long id ){

					// Assumes the spinner_item layout is a TextView; the placeholder is drawn gray
					// and real entries black.
					TextView text = (TextView)view;
					if ( position == 0 ){
						text.setTextColor( Color.GRAY );
					}
					else {
						text.setTextColor( Color.BLACK );
					}

					Spinner s = (Spinner)parent;
					if ( s != null ){
						// These views are looked up again on each selection; if root_view has no
						// layout_level_input, the visibility changes below are skipped, but mType,
						// mMode and the callback still update.
						LinearLayout  layoutInput	= (LinearLayout)root_view.findViewById( R.id.layout_level_input );
						LinearLayout  layoutSelect	= (LinearLayout)root_view.findViewById( R.id.layout_level_select );
						EditText      textInput		= (EditText)root_view.findViewById( R.id.text_level_input );
						EditText      textInput2	= (EditText)root_view.findViewById( R.id.text_level_input2 );
						TextView      textUnit		= (TextView)root_view.findViewById( R.id.text_unit );
						TextView      textUnit2		= (TextView)root_view.findViewById( R.id.text_unit2 );

						if ( position > 0 ){
							mType = (String)s.getSelectedItem();
							mMode = mOvsList.get( position - 1 ).getId();

							if ( layoutInput != null ){
								// Level input kind: 0 hides both layouts, 3 shows only the select
								// layout, 1 shows one input with its unit, and 2 shows two inputs
								// that use the same unit text. Any other value leaves the views as
								// they were.
								switch ( mOvsList.get( position - 1 ).getLevelInput() ){
									case 0:
										layoutInput.setVisibility( View.GONE );
										layoutSelect.setVisibility( View.GONE );
										break;

									case 3:
										layoutInput.setVisibility( View.GONE );
										layoutSelect.setVisibility( View.VISIBLE );
										break;

									case 1:
										layoutInput.setVisibility( View.VISIBLE );
										layoutSelect.setVisibility( View.GONE );
										textInput.setVisibility( View.VISIBLE );
										textUnit.setVisibility( View.VISIBLE );
										textInput2.setVisibility( View.GONE );
										textUnit2.setVisibility( View.GONE );
										textUnit.setText( mOvsList.get( position - 1 ).getLevelUnit() );
										break;

									case 2:
										layoutInput.setVisibility( View.VISIBLE );
										layoutSelect.setVisibility( View.GONE );
										textInput.setVisibility( View.VISIBLE );
										textUnit.setVisibility( View.VISIBLE );
										textInput2.setVisibility( View.VISIBLE );
										textUnit2.setVisibility( View.VISIBLE );
										textUnit.setText( mOvsList.get( position - 1 ).getLevelUnit() );
										textUnit2.setText( mOvsList.get( position - 1 ).getLevelUnit() );
										break;
								}
							}
						}
						else {
							mType = "";
							mMode = 0;

							if ( layoutInput != null ){
								layoutInput.setVisibility( View.GONE );
								layoutSelect.setVisibility( View.GONE );
							}
						}
					}

					// Runs after the view updates and for every position, including the
					// placeholder.
					if ( mCallback != null ){
						if ( position > 0 ){
							mCallback.success( mOvsList.get( position - 1 ).getId() );
						}
						else {
							mCallback.success( -1 );
						}
					}
				}

				@Override
				public void onNothingSelected( AdapterView<?> parent ){
				}
			});
		}
		else {
			spinner.setVisibility( View.GONE );
		}
		// Applies the preselected position; mMode was already set in the loop for a matching
		// entry, while mType is set only by the listener.
		spinner.setSelection( checked );
	}

	/**
	 * Empty until a real entry is selected, and set back to empty when the placeholder is
	 * selected.
	 */
	public String getSelectedType(){
		return mType;
	}

	public void resetSelectedType( View view ){
		// Looks up the view with resid_spinner, the id setTypeSpinner used for the spinner.
		Spinner typeSpinner = (Spinner)view.findViewById( mResIdSpinner );
		// Returning to the placeholder makes the listener, if one was set, clear mType and mMode
		// and report -1.
		typeSpinner.setSelection( 0 );	// 0番目を選択
	}
}
