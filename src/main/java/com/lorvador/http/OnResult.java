package com.lorvador.http;

/**
 * <APILIB label="OnResult">
 *	<DESCRIPTION>OnResultListenerの定義</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 *
 */
public interface OnResult
{
    /**
     * 成功時
     * @param result 処理による操作結果
     */
    void success( Object result ) ;

    /**
     * 失敗時
     * @param e 失敗時の原因を表す例外
     */
    void error( Exception e ) ;
}
