/*
 * Top menu screen with five buttons that all go to onClick. The settings button opens the
 * MyPreference activity, and the others replace the fragment in R.id.container with the camera,
 * comment, map or photo list screen. On each resume the settings button label is rebuilt from the
 * stored user name.
 */
package com.lorvador.photoreport;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvador.util.PreferenceUtil;

public class TopScreenFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		setHasOptionsMenu( true );
		View view = inflater.inflate( R.layout.fragment_top_screen, container, false );

		view.findViewById( R.id.toSetting ).setOnClickListener( this );
		view.findViewById( R.id.toPhotoList ).setOnClickListener( this );
		view.findViewById( R.id.toCamera ).setOnClickListener( this );
		view.findViewById( R.id.toMap ).setOnClickListener( this );
		view.findViewById( R.id.toComment ).setOnClickListener( this );

		return view;
	}

	@Override
	public void onResume(){
		super.onResume();

		String	user_name = PreferenceUtil.getUserName( getActivity() );
		// An empty stored name shows the fixed "not settilng" text in place of the ID.
		if ( user_name.equals( "" ) ){
			user_name = getText( R.string.toSetting ) + "\nID : not settilng";
		}
		else {
			user_name = getText( R.string.toSetting ) + "\nID : " + user_name;
		}
		// Found through the activity, which holds this fragment's view by the time onResume runs.
		Button button = (Button)getActivity().findViewById( R.id.toSetting );
		button.setText( user_name );
	}

	@Override
	public void onClick( View view ){
		// Begun on every click, but committed only in the fragment cases; the settings case leaves
		// it uncommitted.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		switch ( view.getId() ){
			case R.id.toSetting:
				startActivity( new Intent( getActivity(), MyPreference.class ) );
				break;

			case R.id.toCamera:
				// No back stack entry is added here, so this screen is replaced rather than kept.
				fragmentTransaction.replace( R.id.container, new CameraFragment() ).commit();
				break;

			case R.id.toComment:
				fragmentTransaction.replace( R.id.container, new CommentFragment() ).commit();
				break;

			case R.id.toMap:
				fragmentTransaction.replace( R.id.container, new WebViewerFragment() ).commit();
				break;

			case R.id.toPhotoList:
				fragmentTransaction.replace( R.id.container, new PhotoListFragment() ).commit();
				break;
		}
	}
}
