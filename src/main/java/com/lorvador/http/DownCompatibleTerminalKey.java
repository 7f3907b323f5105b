/*
 * Fetches a terminal key from the server for an activated device whose stored key is empty, and
 * saves the key and the group flag in preferences. Each call to check starts at most one
 * background thread and returns at once, so callers get neither a result nor an error. A failed
 * request leaves the key empty, and the condition holds again on the next call.
 */
package com.lorvador.http;

import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * <APILIB label="DownCompatibleTerminalKey">
 *	<DESCRIPTION>
 *		terminal_key を持たない登録済み機器のための
 *		互換用の機能
 *	</DESCRIPTION>
 *	<IMPORTANCE>2</IMPORTANCE>
 * </APILIB>
 *
 */
public class DownCompatibleTerminalKey
{
    /**
     * SharedPreferenceのサーバで登録済みキーを
     * サーバから再取得する機能
     * 既に移行済みの機器では取得はされない
     */
    public static void check() {
        if( PreferenceUtil.isActivate() &&
            PreferenceUtil.getTerminalKey().equals( "" )
        ) {
            new Thread( () -> {
                UploadData helper =
                    new UploadData(
                        Config.URL_ACTIVATION + "get_key"
                    ) ;
                helper.addServerParameter(
                    "data[uid]",
                    "" + PreferenceUtil.getUserId()
                ) ;
                helper.addServerParameter(
                    "data[tid]",
                    "" + PreferenceUtil.getTerminalId()
                ) ;
                try {
                    // An empty path names no existing file, so only the two form fields are sent,
                    // and the read timeout of 2000 ms bounds the wait for the reply.
                    helper.uploadFile( "", 2000 ) ;

                    JSONObject result =
                        helper.getResult() ;

                    // All three fields are read before success is checked, so a reply lacking any
                    // of them throws and nothing is saved. A null result from a non-200 reply also
                    // ends in the catch.
                    boolean success =
                        result.getBoolean( "success" ) ;
                    String terminalKey =
                        result.getString( "terminal_key" ) ;
                    boolean has_group_id =
                        result.getBoolean( "has_group_id" ) ;
                    if( success ) {
                        PreferenceUtil.setTerminalKey(
                            terminalKey
                        ) ;
                        PreferenceUtil.setHasGroupId(
                            has_group_id
                        ) ;
                    }
                } catch( Exception e ) {
                    e.printStackTrace() ;
                }
            } ).start() ;
        }
    }
}
