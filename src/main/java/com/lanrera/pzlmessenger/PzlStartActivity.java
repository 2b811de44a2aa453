/*
 * Shows the start screen and keeps gift puzzles in shared preferences as numbered slots 0 to 11,
 * each holding a name, type, hint, message and HTML flag plus a picture file named with the same
 * number. On the first launch it fills slot 0 with a bundled sample; when opened with a VIEW
 * intent it unpacks a received zip, with a picture and a settings file, into a free slot. onCreate
 * runs the steps in a fixed order: folders, first launch, received zip, then the three buttons.
 */
package com.lanrera.pzlmessenger;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.common.PzlActivity;
import com.lanrera.pzlmessenger.common.PzlUtil;
import com.lanrera.pzlmessenger.help.HelpActivity;
import com.lanrera.pzlmessenger.help.MoreAppActivity;
import com.lanrera.pzlmessenger.main.PuzzleListActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipFile;

public class PzlStartActivity extends PzlActivity implements View.OnClickListener {

	/**
	 * 初回起動時実行処理
	 */
	private void execFirstBoot(SharedPreferences prefSetting){
        // The flag reads as false while absent, so the seeding repeats on each start until the
        // commit below stores true together with the sample entries.
        boolean firstboot = prefSetting.getBoolean("FIRST_BOOT", false);
        if( firstboot == false ){
        	SharedPreferences.Editor editor = prefSetting.edit();

        	// パズル写真を入れる
        	Resources res = getResources();
			Bitmap bitmap = BitmapFactory.decodeResource( res , R.drawable.deby );
        	String filepath = "GIFT_PUZZLE_PICTURE0.jpg";

        	// The picture file name carries index 0 so it pairs with the slot 0 keys written next.
        	PzlUtil.saveTempImage( this , bitmap , filepath );

        	editor.putString("GIFT_PUZZLE_NAME0", getString(R.string.puzzle_deby_title));
        	editor.putString("GIFT_PUZZLE_TYPE0", Integer.toString(3));
        	editor.putString("GIFT_PUZZLE_HINT0", "1");
        	editor.putString("GIFT_PUZZLE_MESSAGE0", getDebyMessage());
        	editor.putString("GIFT_PUZZLE_HTMLFLG0", "1");
        	editor.putBoolean("FIRST_BOOT" , true);

        	editor.commit();
        }
	}

	/**
	 * メーラーからの受信処理
	 */
	private void execFromMailer(SharedPreferences prefSetting){
        Intent intent = getIntent();
        String action = intent.getAction();
        if( Intent.ACTION_VIEW.equals(action) ) {
            Uri uri = intent.getData();
            ContentResolver cr = getContentResolver();
            SharedPreferences.Editor editor = prefSetting.edit();
            try {
            	if( uri != null ){
	                ZipFile z = null;
	                // ZipFile opens archives by path, so a content: URI's stream is first copied
	                // in 4096-byte chunks to a temporary zip file.
	                if(uri.toString().indexOf("content:") != -1){
	                	InputStream inputStream = cr.openInputStream(uri);
		                FileOutputStream fileOutStream = new FileOutputStream("/sdcard/lanrera/temp.zip");
		                byte[] byte_arr = new byte[4096];
		                while (true) {
		                	int read_count = inputStream.read(byte_arr);
		                    if (-1 == read_count) {
		                        break;
		                    }
		                    fileOutStream.write(byte_arr, 0, read_count);
		                }
		                inputStream.close();
		                fileOutStream.close();
		                z = new ZipFile("/sdcard/lanrera/temp.zip","UTF-8");
	                }else if(uri.getPath().indexOf("/mnt/") != -1){
	                	// substring(4) drops the first four characters, so "/mnt/sdcard/a.zip"
	                	// becomes "/sdcard/a.zip".
	                	z = new ZipFile(uri.getPath().substring(4),"UTF-8");
	                }else{
	                	z = new ZipFile(uri.getPath(),"UTF-8");
	                }
	                // The password must be set before entries are read, and CRC checking makes
	                // corrupt entry data fail instead of being stored.
	                z.setPassword("PMPuzzleDataFile".getBytes("UTF-8"));
	                z.setCheckCrc(true);

	                ZipEntry ze;
	                int idx = -1;
	                for(Iterator<ZipEntry> i = z.getEntriesIterator(); i.hasNext(); ){
	                	ze = i.next();

		                // use the first free slot, or the slot already filled by this zip's settings
		                for( int ii = 0 ; ii < 12 ; ii++ ){
		                	String name = prefSetting.getString("GIFT_PUZZLE_NAME"+ii, null);
		                	// Trace: if setting.txt comes first it fills the first free slot, say
		                	// 2, and sets idx to 2. Then picture.jpg skips the filled slots 0 and
		                	// 1 and matches slot 2 through idx. If picture.jpg comes first, both
		                	// entries land in the first slot whose name is null. When all 12 slots
		                	// are named and idx is unset, the entry is ignored.
		                	if( name == null || ii == idx ){
				                String zeName = ze.getName();
				                if( "picture.jpg".equals(zeName) ){
				                	InputStream is = z.getInputStream(ze);
				                	ByteArrayOutputStream bos = new ByteArrayOutputStream();
				                	int c;
				                    while ((c = is.read()) != -1) {
				                        bos.write(c);
				                    }
				                    is.close();

				                    // The same byte array is passed twice, once as data and once
				                    // for its length.
				                    Bitmap bitmap = BitmapFactory.decodeByteArray( bos.toByteArray() , 0 , bos.toByteArray().length );
				                    String filepath = "GIFT_PUZZLE_PICTURE" + ii + ".jpg";

				                    PzlUtil.saveTempImage( this , bitmap , filepath );
				                    break;
				                }else if("setting.txt".equals(zeName)){
				                	InputStream is = z.getInputStream(ze);
				                	List<String> settings = PzlUtil.readSettingFile(is);
				                	is.close();

				                	// The first five settings values fill the slot in order.
				                	// Committing now makes the name non-null, so later entries
				                	// reach this slot only through idx.
				                	editor.putString("GIFT_PUZZLE_NAME"+ii, settings.get(0));
				                	editor.putString("GIFT_PUZZLE_TYPE"+ii, settings.get(1));
				                	editor.putString("GIFT_PUZZLE_HINT"+ii, settings.get(2));
				                	editor.putString("GIFT_PUZZLE_MESSAGE"+ii, settings.get(3));
				                	editor.putString("GIFT_PUZZLE_HTMLFLG"+ii, settings.get(4));
				                	editor.commit();

				                	idx = ii;
				                }
				                // Any other entry name also ends the slot search without storing
				                // anything.
				                break;
		                	}
		                }
	                }
	                z.close();
	                // The temporary copy is removed whichever path opened the zip.
	                new File("/sdcard/lanrera/temp.zip").delete();
            	}
            } catch (Exception e1) {
                // Any failure, such as fewer than five settings values, is only printed; entries
                // committed or pictures saved before it remain.
                e1.printStackTrace();
            }
        }
	}

	/**
	 * The sample gift puzzle's message, shown as HTML in the game's WebView when it is solved.
	 */
	private String getDebyMessage(){
		return "<body style=\"text-align:center\"><h2>Well done!</h2>"
			+ "<p>You solved Deby's puzzle.<br>Now paint your own and mail it to a friend.</p></body>";
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pzl_start);

		// The folders must be there before a received content: file is copied into them.
		PzlUtil.mkdirs();
		SharedPreferences prefSetting = getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
		// First-launch seeding runs before the received zip, so on a first launch from mail slot 0
		// is already taken and the gift goes to slot 1.
		execFirstBoot(prefSetting);
		execFromMailer(prefSetting);

		setButton();
	}

	private void setButton(){
		ImageView btnStart = (ImageView) findViewById(R.id.pzl_start_start_btn);
		btnStart.setOnClickListener(this);

		ImageView btnHelp = (ImageView) findViewById(R.id.pzl_start_help_btn);
		btnHelp.setOnClickListener(this);

		ImageView btnMoreApp = (ImageView) findViewById(R.id.pzl_start_moreapp_btn);
		btnMoreApp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Each button opens its own screen; clicks from other views do nothing.
		if( v.getId() == R.id.pzl_start_start_btn ){
			Intent intent = new Intent(this, PuzzleListActivity.class);
			startActivity(intent);
		}else if( v.getId() == R.id.pzl_start_help_btn ){
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		}else if( v.getId() == R.id.pzl_start_moreapp_btn ){
			Intent intent = new Intent(this, MoreAppActivity.class);
			startActivity(intent);
		}
	}
}
