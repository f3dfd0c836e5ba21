/*
 * Checks a remote update.xml for a newer app version, asks the user whether to update, then
 * downloads the package and starts the installer. DetectionVersionsInformation sends the GET
 * request, and the reply arrives in InternetReturnNotify. That method reads Versions and FileUrl
 * from the first parsed entry, compares them with the installed versionName and shows either an
 * update prompt or an up-to-date notice. Confirming starts a background thread that buffers the
 * whole file in memory while moving the horizontal progress bar, saves it under 56Q/Download on
 * external storage and passes it to installApk. One listener, dialog_listener, serves both the
 * prompt's OK button and the progress dialog's cancel button, and the two share download_mark
 * across threads.
 */
package carriage.setup;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import notify.InternetReturn;

public class VersionsUpdate implements InternetReturn
{
	/**
	 * Volatile so that a cancel click on the UI thread is seen by the download thread's loop
	 * check.
	 */
	private volatile boolean download_mark;
	private String update_host = "www.update-host.example";
	private Activity activity;
	private ProgressDialog read_update_versions_dialog;
	private String download_file_url;
	private ProgressDialog download_progress_dialog;
	private AlertDialog.Builder update_builder;
	private HttpConnectedCommand http_read_update_versions;
	/**
	 * Rebuilt on every reply, and the listener compares against it by identity to tell which
	 * dialog was clicked.
	 */
	private AlertDialog update_dialog;
	private DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			
			// Only the positive button of the current update prompt starts a download. The
			// up-to-date notice wires this listener to its negative button, so clicking it matches
			// neither branch.
			if(dialog == update_dialog && DialogInterface.BUTTON_POSITIVE == which)
			{
				// Set before the thread starts, which stops at once if it is false.
				download_mark = true;
				new Thread()
				{
					@Override
					public void run() 
					{
						super.run();
						try
						{
							ByteArrayOutputStream download_stream = new ByteArrayOutputStream();
							File setup_directory = new File(Environment.getExternalStorageDirectory()+"/56Q/Download/");
							setup_directory.mkdirs();
							download_progress_dialog.setProgress(0);
							URL download_url = new URL("http://"+download_file_url);
							URLConnection http_download = download_url.openConnection();
							// The content length sets both the progress maximum and the loop
							// bound: the loop ends once the buffered byte count reaches it.
							int length = http_download.getContentLength();
							download_progress_dialog.setMax(length);
							InputStream file_stream = http_download.getInputStream();
							while(download_stream.size()<length)
							{
								// The buffer is sized to the bytes available without blocking, so
								// each pass reads at most what has already arrived.
								byte[] file_byte = new byte[file_stream.available()];
								download_progress_dialog.setProgress(download_stream.size());
								// the cancel button clears download_mark to stop the download
								if(download_mark == false)
								{
									file_stream.close();
									return;
								}
								int read_count = file_stream.read(file_byte);
								download_stream.write(file_byte, 0, read_count);
							}
							byte[] file_byte = download_stream.toByteArray();
							// The saved name comes from the URL path. For example,
							// "host/dir/app.apk" gives getFile "/dir/app.apk" and the name
							// "app.apk", stored as .../56Q/Download/app.apk.
							File url_file = new File(download_url.getFile());
							File download_file = new File(setup_directory +"/"+url_file.getName());
							// createNewFile returns false when the file already exists, and the
							// FileOutputStream below then overwrites it.
							download_file.createNewFile();
							FileOutputStream setup_file_stream = new FileOutputStream(download_file);
							setup_file_stream.write(file_byte);
							setup_file_stream.close();
							file_stream.close();
							download_progress_dialog.cancel();
							installApk(download_file);
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}.start();
				download_progress_dialog.show();
			}
			// setButton in the constructor registers "取消" as the positive button, so cancelling
			// the download arrives here as BUTTON_POSITIVE and stops the loop.
			if(download_progress_dialog == dialog && DialogInterface.BUTTON_POSITIVE == which)
			{
				download_mark = false;
			}
		}
	};
	
	
	public VersionsUpdate(Activity in_activity)
	{
		activity = in_activity;
		// The builder is reused for every reply, and each reply sets the buttons again before
		// create().
		update_builder = new AlertDialog.Builder(in_activity).setTitle("版本更新");
		
		read_update_versions_dialog = new ProgressDialog(in_activity);
		read_update_versions_dialog.setTitle("版本更新");
		read_update_versions_dialog.setMessage("正在读取更新版本");
		// Not cancelable, so it closes only through the reply or error callbacks.
		read_update_versions_dialog.setCancelable(false);
		
		download_progress_dialog = new ProgressDialog(in_activity);
		download_progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		download_progress_dialog.setTitle("新版本下载");
		download_progress_dialog.setCancelable(false);
		
		download_progress_dialog.setButton("取消",dialog_listener);
		
		// The relative path is combined with update_host when SendCommand runs.
		http_read_update_versions = new HttpConnectedCommand(in_activity,"download/update.xml",this,"GET");
	}
		
	/**
	 * Pass true when the user asked for the check. Whether this hint is still showing later
	 * decides if an up-to-date result is reported at all, so with false only a newer version
	 * produces a dialog.
	 */
	public void DetectionVersionsInformation(boolean show_read_hint)
	{
		if(show_read_hint)
			read_update_versions_dialog.show();
		http_read_update_versions.SendCommand(update_host, null,null,"UTF-8",false);
	}
	
	public String getVersionName(Context in_context) 
	{
		 PackageManager packageManager = in_context.getPackageManager();
		    PackageInfo packInfo = null;
			try
			{
				packInfo = packageManager.getPackageInfo(in_context.getPackageName(),0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		    return packInfo.versionName;
    }

	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,Object internet_return_data)
	{
		if(http_read_update_versions == http_connected)
		{
			String internet_return_text = (String)internet_return_data;
			List<Map<String,String>> ver_list = new ArrayList<Map<String,String>>();
			new UnscrambleXml().ReadXmlFile(internet_return_text, "root", ver_list);
			// Read before any cancel, so the up-to-date branch knows whether the check was
			// visible.
			boolean show_read_update = read_update_versions_dialog.isShowing();
			if(ver_list.size()>0)
			{
				String app_ver = getVersionName(activity);
				String versions = ver_list.get(0).get("Versions");
				download_file_url = ver_list.get(0).get("FileUrl");
				// A positive result means the remote version is newer: "1.10" against "1.9" gives
				// 10 - 9 = 1.
				if(CompareVersions(versions, app_ver)>0)
				{
					update_dialog = update_builder.setPositiveButton("确定", dialog_listener).setNegativeButton("取消", null).create();
					update_dialog.setMessage("发现新版本，是否更新？\n"+"当前版本"+"“"+ app_ver+"”"+"\n"+"更新版本"+"“"+versions+"”");
					update_dialog.show();
					read_update_versions_dialog.cancel();
				}
				else
				{
					// Clears the neutral button on the shared builder. The "确定" negative button
					// only dismisses, because the listener acts on positive clicks.
					update_dialog = update_builder.setNegativeButton("确定", dialog_listener).setNeutralButton(null,null).create();
					update_dialog.setMessage("您已经是最新版了，不需要更新");
					if(show_read_update)
					{
						update_dialog.show();
						read_update_versions_dialog.cancel();
					}
				}
			}
		}
	}

	@Override
	public void InternetUploadProgressMax(	HttpConnectedCommand http_connected,int upload_progress_max)
	{
	}

	@Override
	public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,int download_progress_max)
	{
	}

	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,int upload_progress_value)
	{
	}

	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,int download_progress_value)
	{
	}

	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,int err_on, String ret_html)
	{
		// Reports the failure only when the hint was visible, so a silent check fails without a
		// message.
		if(read_update_versions_dialog.isShowing())
		{
			read_update_versions_dialog.cancel();
			Toast.makeText(activity, "版本信息读取失败，请稍后重试", Toast.LENGTH_LONG).show();
		}
	}

	// Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9.
	private int CompareVersions(String versions, String app_ver)
	{
		String[] new_parts = versions.split("\\.");
		String[] app_parts = app_ver.split("\\.");
		for(int vi = 0; vi < Math.max(new_parts.length, app_parts.length); vi++)
		{
			// Missing parts count as 0, so "2.1" equals "2.1.0". A non-numeric part makes parseInt
			// throw NumberFormatException.
			int new_part = vi < new_parts.length ? Integer.parseInt(new_parts[vi].trim()) : 0;
			int app_part = vi < app_parts.length ? Integer.parseInt(app_parts[vi].trim()) : 0;
			if(new_part != app_part)
				return new_part - app_part;
		}
		return 0;
	}
	
	private void installApk(File apkfile)
	{
		if(apkfile.exists() && hasSameSignatures(apkfile))
		{
			Intent install_intent = new Intent(Intent.ACTION_VIEW);

			install_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			// A file URI plus the package-archive MIME type lets the system installer handle the
			// saved file.
			install_intent.setDataAndType(Uri.parse("file://"+apkfile.toString()), "application/vnd.android.package-archive");
			activity.startActivity(install_intent);
		}
	}

	private boolean hasSameSignatures(File apkfile)
	{
		PackageManager package_manager = activity.getPackageManager();
		// Reads the package name and signatures from the archive without installing it; returns
		// null when the archive cannot be parsed.
		PackageInfo archive_info = package_manager.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Rejects unreadable archives, unsigned archives, and archives with a different package
		// name before any signature comparison.
		if(archive_info == null || archive_info.signatures == null || archive_info.signatures.length == 0
				|| !activity.getPackageName().equals(archive_info.packageName))
			return false;
		try
		{
			PackageInfo installed_info = package_manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Compares the two Signature arrays element by element, in order.
			return Arrays.equals(archive_info.signatures, installed_info.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
	}

}
