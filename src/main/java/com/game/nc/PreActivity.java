/*
 * Prepares and launches an emulator activity behind a full-screen splash. On creation it unpacks
 * the zip asset nc.so into the app's data directory, shows an empty splash layout, and starts
 * MyThread. MyThread copies a ROM asset to external storage when the file is missing, waits two
 * seconds, then sends message 555 to a handler on the main thread, which opens the activity named
 * by className and finishes this one. The static targetFile is shared by onCreate, MyThread and
 * copyRom's cleanup. A helper object is created in onCreate and gets this activity's onPause and
 * onResume calls.
 */
package com.game.nc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PreActivity extends Activity {
	/**
	 * Static so that MyThread and copyRom can reach it. It is assigned in onCreate before the
	 * thread starts, and is null until then.
	 */
	public static File targetFile;

	public static String className = "com.fastemulator.gba.MainActivity";

	private RelativeLayout relativeLayout;
	private ImageView imageView;
	
	BaiduTool baiduTool;

	/**
	 * Any exception is printed and not passed up to onCreate. The rethrow below lands in the outer
	 * catch, which ends the loop, so the entries after a failed one are not written on this
	 * launch.
	 */
	private void unpackArchive() {
		String installPath = "/data/data/" + getPackageName() + "/";
		AssetManager assetManager = getAssets();
		File installFileDir = new File(installPath);
		if (!installFileDir.exists()) {
			installFileDir.mkdirs();
		}

		try {
			InputStream inputStream = assetManager.open("nc.so");
			ZipEntry zipEntry;
			try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {

					// Entries that already exist on disk are skipped, so each entry is written until
					// it has been unpacked whole once, and existing files are never overwritten.
					File file = new File(installPath + zipEntry.getName());
					if (file.exists()) {
						continue;
					}

					if (zipEntry.isDirectory()) {
						file.mkdirs();
					} else {
						int count;
						byte data[] = new byte[2048];

						// Parents are created per file, so a file is written even when the archive
						// has no directory entry for its folder.
						File parent = new File(file.getParent());
						if (!parent.exists()) {
							parent.mkdirs();
						}

						try (BufferedOutputStream destOutputStream = new BufferedOutputStream(
								new FileOutputStream(file), 2048)) {
							// On a ZipInputStream, read returns -1 at the end of the current
							// entry, so this loop copies exactly one entry.
							while ((count = zipInputStream.read(data, 0, 2048)) != -1) {
								destOutputStream.write(data, 0, count);
							}
							destOutputStream.flush();
						} catch (IOException e) {
							// An entry that failed midway is removed, so the next launch unpacks it again.
							file.delete();
							throw e;
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the whole asset into memory, changes bytes in place, then decodes them; the result is
	 * null if the asset fails to open or the bytes don't decode. Index 0 is never touched. Each
	 * index that is a multiple of 3 is lowered by 7, and index 100 (100 % 3 == 1) is lowered by 3.
	 * The cast wraps within the byte range: a byte of -126 at index 6 becomes (byte)(-133), which
	 * is 123.
	 */
	private Bitmap openFile(String fileName) {
		AssetManager am = getResources().getAssets();

		Bitmap bitmap = null;
		InputStream inputStream;
		try {
			inputStream = am.open(fileName);
			byte[] bytes;
			bytes = readBytes(inputStream);
			for (int i = 1; i < bytes.length; i++) {
				if (i % 3 == 0) {
					bytes[i] = (byte) (bytes[i] - 7);
				} else if (i % 7 == 0) {
					byte byte2[] = new byte[12];
					byte2[10] = 9;
				} else if (i == 100) {
					bytes[i] = (byte) (bytes[i] - 3);
				}
			}
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * The given stream is closed only when reading ends normally, not when read throws.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				inputStream);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
				1024);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = bufferedInputStream.read(buffer)) != -1) {
			byteArrayOutputStream.write(buffer, 0, len);
		}
		bufferedInputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * The window flag and the no-title feature are set before setContentView, because
	 * requestWindowFeature throws once content has been added.
	 */
	public void showSplash() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		relativeLayout = new RelativeLayout(this);
		
		imageView = new ImageView(this);

		 RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		 imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		 relativeLayout.addView(imageView, imageLayoutParams);
		
		 setContentView(relativeLayout, layoutParams);
		 imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
		}
		 });


	}

	/**
	 * Runs on MyThread, not on the UI thread. Any exception, including a missing asset, is printed
	 * and the target file is deleted.
	 */
	public void copyRom() {
		try (InputStream ins = getResources().getAssets().open("究极绿Ⅳ小智版.gba")) {
			if (ins != null) {
				File sdDir = new File(Environment.getExternalStorageDirectory()
						+ "/NiucooGBA/" + getPackageName() + "/");
				if (!sdDir.exists()) {
					sdDir.mkdirs();
				}
				try (FileOutputStream fs = new FileOutputStream(
						Environment.getExternalStorageDirectory()
								+ "/NiucooGBA/" + getPackageName()
								+ "/究极绿Ⅳ小智版.gba")) {
					int len = -1;
					byte[] buffer = new byte[1444];
					while ((len = ins.read(buffer)) != -1) {
						fs.write(buffer, 0, len);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
			// A copy that failed midway is removed, so the next launch copies the ROM again.
			targetFile.delete();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same object is later handed this activity's onPause and onResume.
		baiduTool=new BaiduTool(this);
		baiduTool.init();
		
		// targetFile must point to the same path copyRom writes to, because MyThread uses its
		// existence to decide whether to copy.
		targetFile = new File(Environment.getExternalStorageDirectory()+ "/NiucooGBA/" + getPackageName() + "/究极绿Ⅳ小智版.gba");
		
		// Unpacking runs synchronously on the UI thread, so the splash is shown only once it is
		// done.
		unpackArchive();

		showSplash();
		
		// A Handler built with no Looper binds to the current thread's Looper, so handleMessage
		// runs on the main thread.
		Handler handler=new Handler()
		{

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// 555 is the only message handled; MyThread sends it once, after the copy and the
				// pause, and the emulator activity named by className is then started in place of
				// this one, unless the splash is already finishing (the user pressed back).
				if(msg.what==555 && !isFinishing())
				{
				     Intent intent = new Intent();
				     intent.setClassName(PreActivity.this, className);
				     PreActivity.this.startActivity(intent);
				     PreActivity.this.finish();
				     
				}
			}
			
		};
		
		// Started only after targetFile has been set, which run depends on.
		new MyThread(handler).start();

		

	}
	@Override
	protected void onPause() {
		super.onPause();
		baiduTool.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		baiduTool.onResume();
	}
	
	/**
	 * Inner rather than static, so run can call copyRom on the enclosing activity.
	 */
	class MyThread extends Thread
	{
		Handler mHandler;
		
		public MyThread(Handler handler) {
			mHandler=handler;
		}
		@Override
		public void run() {
			super.run();
			
			// When the file exists the copy is skipped, so the ROM is copied only once while the
			// file stays in place.
			if(!targetFile.exists())
				copyRom();
			
			try {
                // The splash stays up for the copy time plus 2000 ms; with no copy, that is just
                // 2000 ms.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                
                e.printStackTrace();
            }
			

		    Message msg=new Message();
		    
		    // This value must match the 555 checked in handleMessage, or the next activity never
		    // starts.
		    msg.what=555;
		    
		    mHandler.sendMessage(msg);
	
		}
		
	}

}
