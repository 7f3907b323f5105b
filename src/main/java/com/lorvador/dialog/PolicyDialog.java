/*
 * Shows a confirmation dialog whose body is the R.layout.policy view, with its WebView loading the
 * page at Config.URL_POLICY. The agree and disagree buttons are forwarded to a
 * SimpleDialogListener. The listener must be set before a button is pressed, because without one
 * neither button has any effect, including the preference write.
 */
package com.lorvador.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.lorvador.photoreport.R;
import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;

/**
 * <APILIB label="PolicyDialog">
 *	<DESCRIPTION>特殊用途に使用するダイアログを作成</DESCRIPTION>
 *	<IMPORTANCE>4</IMPORTANCE>
 * </APILIB>
 */
public class PolicyDialog
{
    private Context     context     ;
    private SimpleDialogListener
                        listener    ;

    public PolicyDialog( Context context )
    {
        this.context = context ;
    }

    public void setSimpleDialogListener(
        SimpleDialogListener listener
    ) {
        this.listener = listener ;
    }

    public void show() {
        LayoutInflater inflater =
            (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) ;
        View view =
            inflater.inflate( R.layout.policy, null ) ;
        WebView webView =
            ( WebView )view.findViewById( R.id.webView1 ) ;
        webView.loadUrl( Config.URL_POLICY ) ;

        // AlertDialog dismisses itself after either button is pressed, so the handlers only
        // forward the choice and need no dismiss call.
        new AlertDialog.Builder( context )
            .setTitle( R.string.confirmation )
            .setView( view )
            .setPositiveButton(
                R.string.agreement,
                ( dialog, which ) -> onPositive()
            )
            .setNegativeButton(
                R.string.disagreement,
                ( dialog, which ) -> onNegative()
            )
            .create()
            .show() ;
    }

    private void onPositive() {
        if( listener != null ) {
            listener.onPositiveClick() ;
            // This runs after the listener returns and only on agreement, so a disagree press or
            // an absent listener leaves the stored flag untouched.
            PreferenceUtil.setShowPolicy( context, false ) ;
        }
    }

    private void onNegative() {
        if( listener != null ) {
            listener.onNegativeClick() ;
        }
    }
}
