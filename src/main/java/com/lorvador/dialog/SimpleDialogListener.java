package com.lorvador.dialog;

import java.util.EventListener;

/**
 * <APILIB label="SimpleDialogListener">
 *	<DESCRIPTION>ダイアログが使うイベントリスナ</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 *
 */
public interface SimpleDialogListener extends EventListener
{
    /**
     * 肯定（ボタンを押したときなど）
     */
    void onPositiveClick() ;
    /**
     * 否定（ボタンを押したときなど）
     */
    void onNegativeClick() ;
}
