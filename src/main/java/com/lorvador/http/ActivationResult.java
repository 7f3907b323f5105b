package com.lorvador.http;

/**
 * <APILIB label="ActivationResult">
 *	<DESCRIPTION>サーバへ機器登録を申請した結果</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 */
public class ActivationResult extends ActivationRequest
{
    /**
     * The inherited user name and password are empty strings from the implicit super(); read the
     * real ones through getRequest().
     */
    private ActivationRequest
            request ;

    /**
     * インスタンスの生成
     * @param terminalKey 一時的な端末識別番号
     * @param hasGroupId ユーザがグループに所属している
     * @param request	リクエストのオリジナル
     */
    public ActivationResult(
        String terminalKey,
        boolean hasGroupId,
        ActivationRequest request
    ) {
        setTerminalKey( terminalKey ) ;
        setHasGroupId( hasGroupId ) ;
        this.request = request ;
    }

    /**
     * 元のリクエストを取得する
     * @return オリジナルのリクエスト
     */
    public ActivationRequest getRequest() {
        return this.request ;
    }
}
