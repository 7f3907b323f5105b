/*
 * Sends picture records one at a time to an upload URL on a background thread, shrinking large
 * images to a temporary file first, and reports progress as broadcasts on ACTION. One Intent in
 * sender is reused for every broadcast, so an extra set for one broadcast stays in later ones
 * unless it is overwritten. The first broadcast carries STARTED and MAX, each record adds
 * FILE_NAME, VALUE, SUCCESS and HAS_ERROR, and the last carries SUCCESS_NUM and ENDED. Records are
 * sent only when the URL equals Config.URL_PHOTO_UPLOAD; otherwise only the start and end
 * broadcasts go out, with zero successes.
 */
package com.lorvador.http;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;

import com.lorvador.db.PictureRecord;
import com.lorvador.photoreport.R;
import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class UploadService extends Service {

    /**
     * Shared by the upload thread and error(); error() replaces it with a fresh Intent.
     */
    private Intent sender = null;
    public static final String ACTION = 
            "jp.traffichazard.LorvaDor.UploadService";
    
    public static final String UPLOAD_URL = "upload_url";
    public static final String DATA_ARRAY = "datas";
    public static final String FILE_NAME_ARRAY = "fileNames";
    public static final String SUCCESS_NUM = "successNum";
    /**
     * Holds the thread started in onStartCommand so that onDestroy can interrupt it.
     */
    private Thread uploader;

    public static final String STARTED = "started";
    public static final String ENDED = "ended";
    
    public static final String FILE_NAME = "fileName";
    public static final String VALUE = "value";
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    
    public static final String MAX = "max";
    public static final String HAS_ERROR = "has_error";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// インテントの情報からデータを取得
		final ArrayList<String> fileNames =
			intent.getExtras().getStringArrayList(FILE_NAME_ARRAY);
		final ArrayList<PictureRecord> records =
			intent.getExtras().getParcelableArrayList(DATA_ARRAY);
		final String uploadUrl = intent.getExtras().getString(UPLOAD_URL);
		// For a resource value k this gives the parameter name data[User][k].
		final String terminalKeyParameterName = String.format("data[User][%s]", 
				getApplicationContext().getString(R.string.serv_param_terminal_key));
		final String terminalKey = PreferenceUtil.getTerminalKey();
		
		uploader = new Thread(new Runnable(){

			@Override
			public void run() {
				UploadData upload = new UploadData(uploadUrl);
				// Sends -1 when the package lookup fails.
				upload.addServerParameter("app_version_code", 
						"" + getAppVersionCode(getApplicationContext()));
				// An empty terminal key leaves the parameter out.
				if(terminalKey.length() > 0)
					upload.addServerParameter(terminalKeyParameterName, terminalKey);
				try{
					sender = new Intent(ACTION);
					sender.putExtra(STARTED, true);
					sender.putExtra(ENDED, false);
					sender.putExtra(HAS_ERROR, false);
					sender.putExtra(MAX, fileNames.size());
					sendBroadcast(sender);
					// Cleared after the first broadcast so that later broadcasts are not read as
					// the start.
					sender.putExtra(STARTED,  false);

					int success_count = 0;
					boolean success = false;
					boolean hasError = false;
					if (uploadUrl.equals(Config.URL_PHOTO_UPLOAD)) {
						for(int i = 0, n = records.size(); i < n; i++) {
							PictureRecord record = records.get(i);
							String pictureFileName = fileNames.get(i);
							// The same UploadData is reused for every record, so a parameter set
							// for one record is still sent with the next unless it is overwritten;
							// comment and observation are removed for this reason. mode_id and the
							// level inputs are not removed, so a record whose value there is empty
							// sends the value an earlier record set.
							upload.addServerParameter("datetime", record.getDatetime());
							upload.addServerParameter("latitude", record.getLatitude().toString());
							upload.addServerParameter("longitude", record.getLongitude().toString());
							upload.addServerParameter("filename", record.getPictureName());
							upload.addServerParameter("iconname", record.getPictureName());
							upload.addServerParameter("app", "PhotoRepo");
							upload.removeServerParameter("comment");
							upload.removeServerParameter("observation");

							ArrayList<String> comments = record.getComments();
							// Comments are read by position: 0 is comment, 1 is observation, 2 is
							// mode_id, 3 is level_input, 4 is level_input2 and 5 is level_select;
							// positions from 6 on are ignored. Cases 2 to 4 send only non-empty
							// values and leave key empty, so the generic add after the switch
							// skips them.
							for(int j = 0; j < comments.size(); j++){
								//各フィールドの名前を取得する
								String key = "";
								switch(j){
								case 0:		// 備考
									key = "comment";
									break;
								case 1:		// 状況項目
									key = "observation";
									break;
								case 2:		// モードID
									key = "";
									if(!comments.get(j).equals(""))
										upload.addServerParameter(WebApiWrapper.MODE_ID,
												comments.get(j));
									break;
								case 3:
									key = "";
									if(!comments.get(j).equals(""))
										upload.addServerParameter(WebApiWrapper.LEVEL_INPUT,
												comments.get(j));
									break;
								case 4:
									key = "";
									if(!comments.get(j).equals(""))
										upload.addServerParameter(WebApiWrapper.LEVEL_INPUT+2,
												comments.get(j));
									break;
								case 5:
									key = "level_select";
									break;
								default:
									key = "";
								}
								if(!key.equals(""))
									upload.addServerParameter(key, comments.get(j));
							}
		
							//縦or横どちらか長い方で1024ピクセルを超えている場合、縮小ファイルを作る
							pictureFileName = saveSmallImage(pictureFileName);
							//アップロードする
							success = upload.uploadFile(pictureFileName, 15000);
							
							// A different path means saveSmallImage wrote a temporary copy. That
							// copy is deleted, then its directory, which saveSmallImage created
							// new and which is empty by then.
							if(!pictureFileName.equals(fileNames.get(i))){
								//一時ファイルを削除する
								File file = new File(pictureFileName);
								file.delete();
								String smallPath = file.getParent();
								if(smallPath != null)
									new File(smallPath).delete();
							}
		
							if(success){
								success_count++;
							}else{
								hasError = true;
								JSONObject result = upload.getResult();
								// A reply that was not 200 or not JSON, or has no "message", gives
								// the plain error, and the run goes on with the next record.
								String message = result != null ? result.optString("message") : "";
								if(message.equals(""))
									sender.putExtra(ERROR, getString(R.string.message_err_upload));
								else
									sender.putExtra(ERROR, getString(R.string.message_err_upload) +
										"\n" + message);
							}
							sender.putExtra(FILE_NAME, record.getPictureName());
							// A 1-based count of the records handled so far, e.g. 3 after the
							// third record.
							sender.putExtra(VALUE, (i+1));
							sender.putExtra(HAS_ERROR, !success);
							sender.putExtra(SUCCESS, success);
							sendBroadcast(sender);
						}
					}
					// The final broadcast carries the success count, with HAS_ERROR true if any
					// record failed.
					sender.putExtra(SUCCESS_NUM, success_count);
					sender.putExtra(HAS_ERROR, hasError);
					sender.putExtra(ENDED, true);
					sendBroadcast(sender);
				}catch(Exception ex){
					ex.printStackTrace();
					error(ex);
				}
			}
			
		});
		uploader.start();
		
		return START_STICKY_COMPATIBILITY;
	}
	
	@Override
	public void onDestroy() {
		if(uploader.isAlive())
			uploader.interrupt();
	}
	
	/**
	 * A fresh Intent drops the progress extras, so this broadcast carries only the error, and the
	 * service stops itself.
	 */
	protected void error(Exception ex){
		sender = new Intent(ACTION);
		sender.putExtra(STARTED, false);
		sender.putExtra(ENDED, false);
		sender.putExtra(HAS_ERROR, true);
		sender.putExtra(ERROR, getString(R.string.message_err_upload) +
			"\n" + ex.getMessage());
		sendBroadcast(sender);
		stopSelf();
	}
	
	/**
	 * Returns the source path when the file is missing or neither side exceeds 1024 pixels;
	 * otherwise it returns a new JPEG scaled so that its longer side is about 1024. Example:
	 * 4000x3000 gives rate 3.906, ratePow stays 2 because 4 > 3.906, the decode yields about
	 * 2000x1500, and scale 2/3.906 = 0.512 gives about 1024x768. At 5000 wide, rate is 4.883,
	 * ratePow becomes 4, and scale 0.819 brings 1250 to 1024. At 1500 wide, rate is 1.46, ratePow
	 * is still 2, the decode gives 750, and scale 1.37 enlarges it to 1024.
	 */
	public String saveSmallImage(String srcFileName) {
		File file;
		file = new File(srcFileName);
		if(!file.exists())
			return srcFileName;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels are
		// decoded.
		Bitmap bitmap = BitmapFactory.decodeFile(srcFileName, options);
		double width, height;
		width = options.outWidth;
		height = options.outHeight;
		if ( 1024.0 >= width && 1024.0 >= height ) {
			//縦横どちらも1024ピクセルを超えていない場合はそのままの画像を返す
			return srcFileName;
		}
		
		double rate;
		
		//縮小率を計算
		if (width < height) {
			rate = height / 1024.0;
		} else {
			rate = width / 1024.0;
		}

		//デコード時の縮小率(2以上で縮小率を超えない最大の2のべき乗)を求める
		int ratePow = 2;
		while (true) {
			int ratePowNext = ratePow * 2;
			if (!(ratePowNext <= rate)) {
				break;
			}
			ratePow = ratePowNext;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = ratePow;
		
		bitmap = BitmapFactory.decodeFile(srcFileName, options);
		//縮小処理後さらに縮小しないといけないので再計算
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		Matrix m = new Matrix();
		//デコード時の縮小分を考慮した拡大縮小率を設定
		float scale = (float)(ratePow / rate);
		m.postScale(scale, scale, 0f, 0f);

		//Bitmapを生成
		Bitmap small = 
			Bitmap.createBitmap(bitmap, 0, 0, (int)width, (int)height, m, true);
		
		//縮小後の画像を保存する
		file = new File(srcFileName);
		String smallPath = file.getParent();
		String fileName = file.getName();
		String appendPath = "/tmp/";
		// Appends tmp/ until the path does not exist, e.g. dir/tmp/ exists, so dir/tmp/tmp/ is
		// used. The directory is therefore new and holds only this file, which lets the caller
		// delete it afterwards.
		while(new File(smallPath + appendPath).exists()) {
			appendPath = appendPath + "tmp/";
		}
		smallPath += appendPath;
		srcFileName = smallPath + fileName;
		file = new File(smallPath);
		file.mkdirs();
		try {
			// Written at JPEG quality 100. If writing fails, error() broadcasts and stops the
			// service, but the new path is still returned.
			FileOutputStream fileStream = new FileOutputStream(srcFileName);
			small.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
			fileStream.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			error(ex);
		}
		return srcFileName;
	}
	

    /**
     * Returns -1 when the package manager cannot find this package.
     */
    private int getAppVersionCode(Context context) {
        int versionCode = -1;

        try {
            PackageInfo packageInfo = 
            	context.getPackageManager().getPackageInfo(
            			context.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
