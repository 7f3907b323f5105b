package com.lorvador.http;

/**
 * <APILIB label="OnActivateResultListener">
 *	<DESCRIPTION>OnActivateResultListenerの成功時の定義</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 *
 */
public interface OnActivateResultListener extends OnResultListener
{
    /**
     * 成功時
     * @param result 機器登録の結果
     */
    void success( ActivationResult result ) ;
}
