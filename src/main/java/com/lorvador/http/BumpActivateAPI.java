/*
 * Sends an activation request as a URL-encoded POST body and turns the server's JSON reply into
 * either an ActivationResult or an exception for the caller's OnActivateResultListener. activate
 * builds a BumpHttpClient, installs a reply handler and an error handler, then starts it, so every
 * outcome arrives asynchronously through the listener. Form keys come from getParameterKey of the
 * parent WebApiWrapper.
 */
package com.lorvador.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

import com.lorvador.util.Config;

/**
 * <APILIB label="BumpActivateAPI">
 *	<DESCRIPTION>サーバへ機器登録を申請する</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 */
public class BumpActivateAPI extends WebApiWrapper
{
    /**
     * getParameterKey combines the field names with the model name to form the request keys, and
     * the reply fields terminal_key and has_group_id are read back under the same names.
     */
    private static final String
            TABLE_USER               = "User"            ,
            ITEM_UNAME               = "username"        ,
            ITEM_PASS                = "password"        ,
            ITEM_TERMINAL_KEY        = "terminal_key"    ,
            ITEM_HAS_GROUP_ID        = "has_group_id"    ;

    /**
     * 機器登録を開始する
     * サーバにユーザ名とパスワードを使用しアカウントの認証を受ける
     * @param request 端末登録リクエスト。元のユーザ名とパスワードを含むもの
     * @param callback 結果受け取り先
     */
    public void activate(
        ActivationRequest request,
        OnActivateResultListener callback
    ) {
        BumpHttpClient client =
                new BumpHttpClient() ;
        StringBuilder post =
                new StringBuilder() ;

        client.setOnFinish(
            param -> {
                try {
                    String terminal_key ;
                    boolean has_group_id ;

                    // The success field is compared as text, so only a reply whose success reads
                    // as true is treated as success. Any other reply goes to raise, carrying the
                    // reply's message.
                    if( "true".equals(
                                param.getString( "success" )
                            )
                    ) {
                        terminal_key =
                            param.getString(
                                ITEM_TERMINAL_KEY
                            ) ;

                        has_group_id =
                            param.getBoolean(
                                ITEM_HAS_GROUP_ID
                            ) ;

                        if( callback != null ) {
                            callback.success(
                                new ActivationResult(
                                    terminal_key,
                                    has_group_id,
                                    request
                                )
                            ) ;
                        }
                    } else {
                        if( callback != null ) {
                            callback.raise(
                                new Exception(
                                    param.getString(
                                        "message"
                                    )
                                )
                            ) ;
                        }
                    }
                } catch( JSONException e ) {
                    // A missing or mistyped field in the reply ends here and is reported through
                    // raise, including a missing message on the failure path.
                    e.printStackTrace() ;
                    if( callback != null ) {
                        callback.raise( e ) ;
                    }
                }
            }
        ) ;

        // The same listener also receives transport failures and non-200 replies from the client,
        // so raise can be called for either bad reply content or network errors.
        client.setOnError( callback ) ;

        // With an empty user name no credentials are sent and the body is empty. Otherwise each
        // pair ends with a separator: for user "a b" the body is key=a+b&key=password&, with each
        // key from getParameterKey.
        if( request.getUserName().length() > 0 ) {
            post.append( this.getParameterKey( ITEM_UNAME,
                TABLE_USER ) ) ;
            post.append( BumpHttpClient
                    .PARAM_KEY_VALUE_SEPERATOR ) ;
            post.append( encodeValue( request.getUserName() ) ) ;
            post.append( BumpHttpClient
                    .PARAM_SEPERATOR ) ;
            post.append( this.getParameterKey( ITEM_PASS,
                TABLE_USER ) ) ;
            post.append( BumpHttpClient
                    .PARAM_KEY_VALUE_SEPERATOR ) ;
            post.append( encodeValue( request.getPassWord() ) ) ;
            post.append( BumpHttpClient
                    .PARAM_SEPERATOR ) ;
        }

        client.start( Config.URL_ACTIVATION, post.toString() ) ;
    }

    /**
     * フォームの値をURLエンコードする
     * @param value 値
     * @return エンコード済みの値
     */
    private static String encodeValue( String value ) {
        try {
            // String.valueOf turns a null value into the text null before encoding, so encoding
            // never fails on null.
            return URLEncoder.encode( String.valueOf( value ), "UTF-8" ) ;
        } catch( UnsupportedEncodingException e ) {
            // Java requires every runtime to support UTF-8, so this branch should not be reached;
            // if it is, the unencoded value is returned.
            return String.valueOf( value ) ;
        }
    }
}
