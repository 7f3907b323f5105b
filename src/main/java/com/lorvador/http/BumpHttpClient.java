/*
 * Posts a form body to a URL on an AsyncTask background thread and hands the parsed JSON reply to
 * an OnFinishListener. Any failure goes to an OnResultListener instead. Callers set both
 * listeners, then call start once with the URL and body, since AsyncTask lets each instance
 * execute only once. Both callbacks are invoked from doInBackground, so they run on the background
 * thread, not the UI thread.
 */
package com.lorvador.http;

import android.os.AsyncTask;
import android.os.StrictMode;

import com.lorvador.excepion.ServerSideErrorException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * <APILIB label="BumpHttpClient">
 *	<DESCRIPTION>サーバとHTTPでの通信するので使用する</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 *
 */
public class BumpHttpClient extends AsyncTask<String,Void,Void>
{
    /** パラメータのセパレータ   */
    public static final String
            PARAM_SEPERATOR             = "&"           ,
            PARAM_KEY_VALUE_SEPERATOR   = "="           ;

    /** 成功時のコールバック  */
    private OnFinishListener
            callback        ;

    /** 失敗時のコールバック */
    private OnResultListener
            errorCallback   ;

    /** インスタンスの生成 */
    public BumpHttpClient() {
        // Replaces the StrictMode policy of the thread that constructs the client with one
        // permitting all operations; the policy applies to that whole thread and stays in place
        // after this instance finishes.
        StrictMode.setThreadPolicy(
            new StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
        ) ;
    }

    /**
     * 成功時のコールバック設定
     * @param callback 成功時の結果受け取り先
     */
    public void setOnFinish(
        OnFinishListener callback
    ) {
        this.callback = callback ;
    }

    /**
     * 失敗時のコールバック設定
     * @param callback 失敗時の結果受け取り先
     */
    public void setOnError(
        OnResultListener callback
    ) {
        this.errorCallback = callback ;
    }

    /**
     * 成功時のコールバックを呼び出す
     * @param result JSONの処理結果
     */
    private void doCallback( JSONObject result ) {
        if( this.callback != null ) {
            this.callback.done( result ) ;
        }
    }

    /**
     * 失敗時のコールバックを呼び出す
     * @param e 失敗内容を示す例外
     */
    private void doErrorCallback( Exception e ) {
        if( this.errorCallback != null ) {
            this.errorCallback.raise( e ) ;
        }
    }

    /**
     * Postメソッドを使ってHTTP通信を開始する
     * @param url		URL
     * @param post		Postメソッドによるパラメータ
     */
    public void start( String url, String post ) {
        // execute hands url and post to doInBackground as params[0] and params[1].
        this.execute( url, post ) ;
    }

    /**
     * 非同期で通信タスクを開始して切断または失敗するまで処理する
     * @param params 0 URL, 1 post文字列
     */
    @Override
    public Void doInBackground( String... params ) {
        URL url ;
        HttpURLConnection conn = null ;
        try {
            url = new URL( params[ 0 ] ) ;
            String param = params[ 1 ] ;
            // Square brackets in the already-built body are percent-encoded here, so a pair a[b]=1
            // is sent as a%5Bb%5D=1.
            param = param.replaceAll( "\\[", "%5B" ) ;
            param = param.replaceAll( "\\]", "%5D" ) ;

            conn = ( HttpURLConnection )url.openConnection() ;
            conn.setDoOutput( true ) ;

            conn.setRequestMethod( "POST" );
            OutputStreamWriter os =
                new OutputStreamWriter(
                    conn.getOutputStream()
                ) ;

            // Closing the writer flushes the whole body before the status is requested.
            os.write( param ) ;
            os.close() ;

            conn.connect() ;
            // getResponseCode waits for the reply. Only 200 is parsed as JSON, and any other code,
            // including other 2xx codes, goes to the error callback.
            int code = conn.getResponseCode() ;
            if( code == HttpURLConnection.HTTP_OK ) {
                InputStream is =
                    conn.getInputStream() ;
                // Content-Encoding names a compression, not a charset: a gzip reply is unpacked,
                // and the reply is decoded as UTF-8.
                if( "gzip".equalsIgnoreCase( conn.getContentEncoding() ) ) {
                    is = new GZIPInputStream( is ) ;
                }
                InputStreamReader isr =
                    new InputStreamReader(
                        is, "UTF-8"
                    ) ;
                BufferedReader br =
                    new BufferedReader(
                        isr
                    ) ;
                StringBuilder sb =
                    new StringBuilder() ;
                String buf =
                    br.readLine() ;
                // Lines are joined without their line breaks, which JSON parsing does not need
                // outside string values.
                while( buf != null ) {
                    sb.append( buf ) ;
                    buf = br.readLine() ;
                }

                br.close() ;
                isr.close() ;
                is.close() ;

                // A body that is not a JSON object throws JSONException, which the catch below
                // reports as an error instead of calling done.
                this.doCallback(
                    new JSONObject(
                        sb.toString()
                    )
                ) ;
            } else{
                System.out.println( code ) ;
                this.doErrorCallback(
                    new ServerSideErrorException()
                ) ;
            }
        } catch( Exception e ) {
            // Any failure, from a malformed URL to a timeout or a parse error, goes to the error
            // callback, so no exception leaves the task.
            e.printStackTrace() ;
            this.doErrorCallback( e ) ;
        } finally {
            // Also closes the reply's streams when reading it failed.
            if( conn != null ) {
                conn.disconnect() ;
            }
        }
        // The task's result is Void, so outcomes are delivered only through the callbacks.
        return null ;
    }	// doInBackgroundの終わり

    /**
     * 成功時に呼び出されるコールバック
     */
    public interface OnFinishListener {
        /**
         * JSONの解析が終了
         * @param result	解析結果
         */
        void done( JSONObject result ) ;
    }	// OnFinishListenerの終わり
}
