/*
 * Builds an AlertDialog from a title, a message and two button string resource IDs, all read from
 * the fragment's arguments Bundle. Both buttons are routed to a SimpleDialogListener, and the
 * fragment dismisses itself afterwards. The arguments must be set before the framework creates the
 * dialog, because onCreateDialog and onCreateView both read them directly. An optional layout
 * resource ID under the layout key replaces the default content view.
 */
package com.lorvador.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * <APILIB label="SimpleDialogFragment">
 *	<DESCRIPTION>
 *		通常使用するダイアログ用のフラグメント
 *		タイトル、メッセージ、ボタンの文字列、リソースID
 *		または、レイアウトのリソースIDを指定して使用可能
 *	</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 */
public class SimpleDialogFragment extends DialogFragment
{
    /**
     * The caller's Bundle must use these same key strings, and the positive and negative keys hold
     * string resource IDs, not button text.
     */
    private static final String
                KEY_TITLE       = "title"       ,
                KEY_MESSAGE     = "message"     ,
                KEY_POSITIVE    = "positive"    ,
                KEY_NEGATIVE    = "negative"    ,
                KEY_LAYOUT      = "layout"      ;

    private SimpleDialogListener
                listener    =   null            ;

    public void setSimpleDialogListener(
        SimpleDialogListener listener
    ) {
        this.listener = listener ;
    }

    /**
     * 引数のタイトル、メッセージ、ボタンからダイアログを生成する
     * @param bundle 保存された状態
     */
    @Override
    public Dialog onCreateDialog(
        Bundle bundle
    ) {
        String title,
               message  ;
        int    pos      ,
               neg      ;

        title   =
            getArguments().getString( KEY_TITLE ) ;
        message =
            getArguments().getString( KEY_MESSAGE ) ;
        pos     =
            getArguments().getInt( KEY_POSITIVE ) ;
        neg     =
            getArguments().getInt( KEY_NEGATIVE ) ;


        return new AlertDialog.Builder( getActivity() )
            .setTitle( title )
            .setMessage( message )
            .setPositiveButton(
                pos,
                ( dialog, which ) -> {
                    // The listener is told first, and only then does the fragment dismiss itself,
                    // so the listener runs while the fragment is still showing.
                    listener.onPositiveClick() ;
                    this.dismiss() ;
                }
            )
            .setNegativeButton(
                neg,
                ( dialog, which ) -> {
                    listener.onNegativeClick() ;
                    this.dismiss() ;
                }
            ).create() ;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        int layout =
            getArguments().getInt( KEY_LAYOUT ) ;

        // getInt returns 0 when the key is absent, so a Bundle without a layout falls through to
        // the dialog fragment's default view.
        if( layout > 0 ) {
            return inflater.inflate(
                layout, null, false
            ) ;
        } else {
            return super.onCreateView(
                inflater, container, savedInstanceState
            ) ;
        }
    }
}
