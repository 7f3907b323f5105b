/*
 * Sends a multipart/form-data POST made of text fields plus an optional file, and keeps the parsed
 * JSON reply. Callers add fields with addServerParameter, call uploadFile, then read getResult.
 * The field map persists across uploads, while the result is reset at the start of each upload.
 * uploadFile blocks its calling thread, so it must run off the UI thread.
 */
package com.lorvador.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <APILIB label="UploadData">
 *	<DESCRIPTION>HttpのMultipartでデータをアップロードする</DESCRIPTION>
 *	<IMPORTANCE>2</IMPORTANCE>
 * </APILIB>
 *
 */
public class UploadData
{
    /** 処理結果JSON */
    private JSONObject mJson ;

    /** アップロードURL */
    private String mUploadURL ;
    /** アップロードするデータのリスト */
    private Map<String,String> mParamList ;

    /**
     * アップロード先のURLを設定
     * @param url アップロード先URL
     */
    public UploadData( String url ) {
        mJson = null ;
        mUploadURL = url ;
        // A HashMap keeps one value per key, so adding a key again replaces its value, and the
        // fields are written in no fixed order.
        mParamList = new HashMap<>() ;
    }

    /** サーバパラメータの追加 */
    public void addServerParameter(
        String paramKey,
        String paramData
    ) {
        mParamList.put(
            paramKey, paramData
        ) ;
    }

    /** サーバパラメータの削除 */
    public void removeServerParameter(
        String paramKey
    ) {
        mParamList.remove( paramKey ) ;
    }

    /** ファイルをアップロード */
    public boolean uploadFile(
        String filePath,
        int readTimeOut
    ) throws IOException {
        // Cleared first so that a failed or non-200 upload leaves getResult returning null rather
        // than an earlier reply.
        mJson = null ;
        boolean success = false ;
        File upload = new File( filePath ) ;
        URL url = new URL( mUploadURL ) ;
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        // Connecting may take up to 5000 ms, and the caller sets how long to wait for reply data.
        conn.setConnectTimeout( 5000 ) ;
        conn.setReadTimeout( readTimeOut ) ;

        sendMultipart(
            conn,
            "upfile",
            upload,
            mParamList
        ) ;

        // Reading the status completes the request, and a body is parsed only for status 200.
        int resCode =
            conn.getResponseCode() ;
        if( resCode == HttpURLConnection.HTTP_OK ) {
            // リクエストを送出して例外が発生したらエラーストリーム取得
            InputStream is;
            try {
                is = conn.getInputStream();
            } catch (IOException e) {
                is = conn.getErrorStream();
            }

            // Content-Encoding names a compression, not a charset: a gzip reply is unpacked, and
            // the reply is decoded as UTF-8.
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
            while( buf != null ) {
                sb.append( buf ) ;
                buf = br.readLine() ;
            }

            br.close() ;
            isr.close() ;
            is.close() ;

            try {
                // success is true only when the reply's success field reads as the text true. If
                // the body parses but that field is missing, mJson is kept and success stays
                // false; if the body is not a JSON object, mJson stays null.
                mJson = new JSONObject( sb.toString() ) ;
                String success_str =
                    mJson.getString( "success" ) ;
                if( success_str.equals( "true" ) ) {
                    success = true ;
                }
            } catch( JSONException e ) {
                e.printStackTrace();
            }
        }
        // An IOException from sending or reading propagates to the caller before this line is
        // reached.
        conn.disconnect() ;

        return success ;
    }	// uploadFileの終わり

    /**
     * 処理結果を取得する
     * 未取得または解析に失敗した時は null
     */
    public JSONObject getResult() {
        return mJson ;
    }

    /**
     * Writes every field part, then the file part if the file exists, then the closing boundary.
     * It sets request properties, so the connection must not have been connected yet.
     */
    private void sendMultipart(
        HttpURLConnection conn,
        String paramName,
        File upFile,
        Map<String,String> paramList
    ) throws IOException {
        String imageName = upFile.getName() ;
        // A random UUID between asterisks makes it very unlikely that the boundary text appears
        // inside a field value or the file.
        String boundary =
            "*****" +
            UUID.randomUUID().toString() +
            "*****" ;

        conn.setDoInput( true ) ;
        conn.setDoOutput( true ) ;
        conn.setUseCaches( false ) ;
        // A chunk length of 0 selects the default chunk size, so the body is streamed without
        // knowing its total length in advance.
        conn.setChunkedStreamingMode( 0 ) ;
        conn.setRequestMethod( "POST" ) ;
        conn.setRequestProperty(
            "Connection",
            "close"
        ) ;
        conn.setRequestProperty(
            "Content-Type",
            "multipart/form-data; boundary=" +
            boundary
        ) ;

        DataOutputStream dos =
            new DataOutputStream(
                conn.getOutputStream()
            ) ;

        Set<Map.Entry<String,String>> pl =
            paramList.entrySet() ;
        for( Map.Entry<String,String> data : pl ) {
            // ボディの開始
            dos.writeBytes( "--" + boundary + "\r\n" ) ;
            // ヘッダー
            dos.writeBytes(
                "Content-Disposition: form-data; name=\""
                + data.getKey() +"\"\r\n"
            ) ;
            dos.writeBytes(
                "Content-Type: text/plain\r\n"
            ) ;
            // ヘッダーの終わり
            dos.writeBytes( "\r\n" ) ;

            // 内容
            byte[] dat = data.getValue().getBytes() ;
            // Values are converted with the platform default charset and written one byte at a
            // time, so non-ASCII text is sent as that charset's bytes.
            for( byte b : dat ) {
                dos.writeByte( b ) ;
            }

            dos.writeBytes( "\r\n" ) ;
        }	// 設定配列の終わり

        // A missing file, such as the empty path DownCompatibleTerminalKey passes, yields a body
        // of text fields only.
        if( upFile.exists() ) {
            // ボディの開始
            dos.writeBytes( "--" + boundary + "\r\n" ) ;
            // ヘッダー
            dos.writeBytes(
                "Content-Disposition: form-data; name=\""
                + paramName
                + "\"; filename=\""
                + imageName
                + "\"\r\n"
            ) ;
            dos.writeBytes(
                "Content-Type: application/octet-stream\r\n"
            ) ;
            dos.writeBytes(
                "Content-Transfer-Encoding: binary\r\n"
            ) ;
            // ヘッダーの終わり
            dos.writeBytes( "\r\n" ) ;

            FileInputStream fis =
                new FileInputStream( upFile ) ;
            // available estimates how many bytes can be read without blocking, and each chunk is
            // capped at 1 MiB. For a 3 MiB file the loop reads 1 MiB three times, then available
            // is 0.
            int available = fis.available() ;
            int bufsize = Math.min(
                available, 1024 * 1024
            ) ;
            byte[] buffer = new byte[ bufsize ] ;
            int read =
                fis.read( buffer, 0, bufsize ) ;
            // The loop stops when a read returns 0, which happens once available reaches 0 and a
            // zero-length read is requested. An empty file gives a zero-length buffer and writes
            // no data.
            while( read > 0 ) {
                dos.write( buffer, 0, read ) ;
                available = fis.available() ;
                bufsize = Math.min(
                    available, 1024 * 1024
                ) ;
                read = fis.read( buffer, 0, bufsize ) ;
            }
            fis.close() ;
            // This CRLF ends the file part before the closing boundary.
            dos.writeBytes( "\r\n" ) ;
        }

        // バウンダリの終わり
        dos.writeBytes(
            "--" + boundary + "--\r\n"
        ) ;
        // Closing the stream finishes the chunked body, and uploadFile reads the reply afterwards.
        dos.close() ;
    }
}
