/*
 * Shows the EULA text from the app's assets in a dialog the user cannot dismiss without choosing
 * Accept or Reject, each handled by its own listener. The asset is decoded as UTF-8 and read in
 * 1024-character chunks into a StringWriter, and the collected text becomes the dialog message.
 * The private "ptm" preferences and the package info are stored in fields during creation.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class Eula extends Activity {
	SharedPreferences preferences;
	PackageInfo packageInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode 0 is Context.MODE_PRIVATE.
		preferences = getSharedPreferences("ptm", 0);
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);			
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		AssetManager assetManager = getAssets();		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("EULA");
		// Without cancel, the back key cannot close the dialog, so one of the two buttons must be
		// pressed.
		builder.setCancelable(false);
		
		builder.setPositiveButton("Accept", new AcceptListener(this));
		builder.setNegativeButton("Reject", new RejectListener(this));
		
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open("EULA");
		} catch (IOException e) {
			e.printStackTrace();
		}
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    int n;
	    try {
			// read returns -1 at end of stream, and only the n characters actually read are
			// written, so a short final chunk adds no stale buffer contents.
			while ((n = reader.read(buffer, 0, 1024)) != -1) {
			    writer.write(buffer, 0, n);
			}	    	
	    } catch(IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	  
		builder.setMessage(writer.toString());
		builder.show(); 
	}
}
