/*
 * Shows a web map in a WebView, with JavaScript enabled. The URL joins Config.URL_MAP, the
 * terminal key, and the stored zoom, latitude and longitude. Each location update is saved as the
 * map center before being passed to LocationFragment, so the next created view opens there. A
 * WebViewClient shows a non-cancelable spinner while each page loads and switches to a bundled
 * error page when loading fails.
 */
package com.lorvador.photoreport;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;
import com.lorvador.util.RotateLockProgressDialog;

public class WebViewerFragment extends LocationFragment {

	private View rootView_;
	private WebView webview_;

	@Override
	public void setLocation( Location location ) {
		// Only stores the center; the page already loaded is not reloaded or moved.
		PreferenceUtil.setMapCenter(
				getActivity(),
				location.getLatitude(),
				location.getLongitude() );
		super.setLocation( location );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		setHasOptionsMenu( true );
		rootView_ = inflater.inflate( R.layout.fragment_webviewer, container, false );

		webview_ = (WebView)rootView_.findViewById( R.id.webview );
		webview_.setWebViewClient( webViewClient );
		webview_.getSettings().setJavaScriptEnabled( true );

		// Zoom and position follow '#', so they are in the URL fragment, which is not sent to the
		// server and is left for the page's scripts to read.
		final String url = 
			  Config.URL_MAP + PreferenceUtil.getTerminalKey() +
			  "#zoom=" + PreferenceUtil.getMapZoom( getActivity() ) +
			  "&lat=" + PreferenceUtil.getMapLatitude( getActivity() ) +
			  "&lon=" + PreferenceUtil.getMapLongitude( getActivity() );

		// U R L を読み込む。
		webview_.loadUrl( url );

		return rootView_;
	}

	// ページ推移
	private WebViewClient webViewClient = new WebViewClient() {
		//プログレスバー
		private RotateLockProgressDialog progressDialog;

		// ページロード開始
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			// A new non-cancelable dialog is made for every page start, including the error page
			// loaded below; one still showing from a page that never finished is dismissed first.
			if ( progressDialog != null ) {
				progressDialog.dismiss();
			}
			progressDialog = new RotateLockProgressDialog( WebViewerFragment.this.getActivity() );
			progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			progressDialog.setMessage( getString( R.string.message_map_loading ) );
			// Not cancelable, so it stays up until onPageFinished or the next onPageStarted
			// dismisses it.
			progressDialog.setCancelable( false );
			progressDialog.show();
			super.onPageStarted( view, url, favicon );
		}

		// ページロード完了
		@Override
		public void onPageFinished( WebView view, String url ) {
			super.onPageFinished( view, url );
			// Depends on onPageStarted having made the dialog for this load.
			progressDialog.dismiss();
		}

		// ロードエラー発生
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			// Replaces the failed page with the bundled asset; loading it starts a new page load
			// with its own dialog.
			view.loadUrl( "file:///android_asset/web_error.html" );
		}
	};
}
