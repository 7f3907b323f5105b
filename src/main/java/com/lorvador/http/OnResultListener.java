package com.lorvador.http;

import org.json.JSONObject;

/**
 * <APILIB label="OnResultListener">
 *	<DESCRIPTION>BumpHttpClientなどの処理結果を受け取るリスナ</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 *
 */
public interface OnResultListener
{
    /**
     * 通信成功時
     * @param result 結果のJSON
     */
    void success( JSONObject result ) ;

    /**
     * 何らかの理由によるエラーを表す
     * @param e 例外
     */
    void raise( Exception e ) ;
}
