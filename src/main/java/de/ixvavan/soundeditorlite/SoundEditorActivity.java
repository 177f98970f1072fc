/*
 * Main screen of the app: three image buttons start the MIDI-creation, playback and recording
 * activities, and the sound group folders are created on external storage at startup. On first
 * launch a non-cancelable EULA dialog, read from a raw resource, is shown; accepting it stores a
 * flag in the default shared preferences and offers the manual, while cancelling finishes the
 * activity. The manual is copied from a raw resource to external storage by a background
 * AsyncTask, which sets showManualUri before the UI thread opens that URI with a PDF viewer
 * intent. The options menu reopens the EULA and license texts read-only and reruns the manual
 * copy.
 */
package de.ixvavan.soundeditorlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class SoundEditorActivity extends Activity implements View.OnClickListener {
	/**
	 * Preference key that is true once the EULA has been accepted. eulaAccepted reads it, and the
	 * first-launch positive button writes it.
	 */
	private final String eulaAccept = "SOUND_EDITOR_LITE_EULA_ACCEPTED";
	private ImageButton editButton;
	private ImageButton listenButton;
	private ImageButton recordButton;
	/**
	 * Points at manual.pdf on external storage. It stays null until copyManualToSD runs, and
	 * showManual reads it only after copyTask has finished that call.
	 */
	private Uri showManualUri = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Set button listener
        editButton = (ImageButton) findViewById(R.id.editsound);
        editButton.setOnClickListener(this);
        listenButton = (ImageButton) findViewById(R.id.listensound);
        listenButton.setOnClickListener(this);
        recordButton = (ImageButton) findViewById(R.id.recsound);
        recordButton.setOnClickListener(this);
        
        // Check and create folder
        File folderFile = Environment.getExternalStorageDirectory();
        // Each entry of grouplist_array becomes a subfolder; an entry named Drums would give
        // <external storage>/omdsoundeditor/sounds/Drums. mkdirs also creates the missing parents,
        // and folders that already exist are skipped.
        String path = "/omdsoundeditor/sounds/";
        Resources resources = getResources();
        String[] folders = resources.getStringArray(R.array.grouplist_array);
        for (int i = 0; i < folders.length; i++) {
			String folderPath = path + folders[i].toString();
			File allFolders = new File(folderFile + folderPath);
			if (!allFolders.exists())
				allFolders.mkdirs();
		}
        
        // The EULA is shown on every launch until it is accepted, and it is passed false so that
        // its cancel button finishes the activity.
        if (!eulaAccepted()) {
        	Dialog eulaDialog = getReadFileDialog(R.raw.eula, false);
        	eulaDialog.show();
        }
        
        AdView adview = (AdView) findViewById(R.id.main_adview);
        AdRequest adRequest = new AdRequest();
        adview.loadAd(adRequest);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is written as soon as the dialog is shown, not when it is dismissed, so the
        // info dialog appears on one launch only, even if the user never taps its button.
        final boolean userInfo = prefs.getBoolean("USER_PREFS", false);
        if (!userInfo) {
        	Dialog dialog = getUserInfoDialog();
        	dialog.show();
        	editor.putBoolean("USER_PREFS", true);
        	editor.commit();
        }
        
    }
    
    /**
     * The dialog is not cancelable, so only its positive button closes it.
     */
    private Dialog getUserInfoDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.user_information);
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.positivebutton_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	return builder.create();
    }
    
    private boolean eulaAccepted() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean(eulaAccept, false);
	}

	/**
	 * Matches the clicked view by identity against the stored buttons; any other view does
	 * nothing.
	 */
	public void onClick(View v) {
		if (v == editButton) {
			Intent midiIntent = new Intent(this,	MidiCreateActivity.class);
			startActivity(midiIntent);
		}
		if (v == listenButton) {
			Intent editIntent = new Intent(this, PlaySoundFiles.class);
			startActivity(editIntent);
		}
		if (v == recordButton) {
			Intent startRecordIntent = new Intent(this, SoundRecorder.class);
			startActivity(startRecordIntent);
		}
	}
    
    /**
     * resource selects the text to show, and the title is always the EULA button text. With
     * eulaAccepted false (first launch), the positive button saves acceptance and cancel finishes
     * the activity; with true (menu), neither button writes or finishes anything.
     */
    private Dialog getReadFileDialog(final int resource, final boolean eulaAccepted) {
    	Dialog eulaDialog = new Dialog(this);
    	AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(this);
    	eulaBuilder.setCancelable(false);
    	String eulaTitle = getString(R.string.info_eula_button_text);
    	String eula = readFromFile(resource);
    	eulaBuilder.setTitle(eulaTitle);
    	eulaBuilder.setMessage(eula);
    	eulaBuilder.setPositiveButton(R.string.positivebutton_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the first-launch dialog stores acceptance and then offers the manual.
				if (!eulaAccepted) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SoundEditorActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(eulaAccept, true);
					editor.commit();
					dialog.dismiss();
					Dialog manualDialog = getManualDialog();
					manualDialog.show();
				}
			}
		});
    	eulaBuilder.setNegativeButton(R.string.dialog_cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling the first-launch EULA closes this activity. Opened from the menu, the
				// button only closes the dialog.
				if (!eulaAccepted) {
					finish();
				}
			}
		});
    	return eulaBuilder.create();
	}

	/**
	 * Copies the raw resource one byte at a time into a buffer, then decodes it as ISO-8859-1,
	 * where each byte maps to exactly one character. If reading fails partway, the bytes gathered
	 * so far are still decoded and returned.
	 */
	private String readFromFile(final int resource) {
		InputStream helpTextInputStream = getResources().openRawResource(resource);
		ByteArrayOutputStream helpTextOutput = new ByteArrayOutputStream();
		String outPutString = "";
		int i;
		try {
			i = helpTextInputStream.read();
			while (i != -1) {
				helpTextOutput.write(i);
				i = helpTextInputStream.read();
			}
			helpTextInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			outPutString = new String(helpTextOutput.toByteArray(), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return outPutString;
	}
	
	/**
	 * Yes starts copyTask, which copies and opens the manual; No only closes the dialog.
	 */
	private Dialog getManualDialog() {
		AlertDialog.Builder manualBuilder = new AlertDialog.Builder(this);
		manualBuilder.setMessage(R.string.start_manual_dialog_message);
		manualBuilder.setPositiveButton(R.string.positivebutton_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				copyTask ct = new copyTask(SoundEditorActivity.this);
				ct.execute();
			}
		});
		manualBuilder.setNegativeButton(R.string.dialog_cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return manualBuilder.create();
	}
	
	/**
	 * Runs on the copyTask background thread. The URI is set before the existence check, so
	 * showManual gets it even when manual.pdf is already on storage. An existing file is never
	 * overwritten; a failed copy throws.
	 */
	private void copyManualToSD() {
		String simplePath = Environment.getExternalStorageDirectory() 
			+ File.separator + "omdsoundeditor" + File.separator;
		File pathFile = new File(simplePath);
		String manualSDPath = Environment.getExternalStorageDirectory() 
			+ File.separator + "omdsoundeditor" + File.separator + "manual.pdf";
		File manualFile = new File(manualSDPath);
		showManualUri = Uri.fromFile(manualFile);
		InputStream in = null;
		FileOutputStream out = null;
		// FileOutputStream does not create missing folders, so the directory must exist before the
		// copy.
		if (!pathFile.exists())
			pathFile.mkdirs();
		if (!manualFile.exists()) {
			boolean copied = false;
			try {
				in = getResources().openRawResource(R.raw.manual);
				out = new FileOutputStream(manualSDPath);
				byte[] buff = new byte[1024];
				int read;
				// Copies in 1024-byte chunks and stops once read returns 0 or -1. An IOException in
				// this copy is caught here; the check below hands the failure on to copyTask.
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
				copied = true;
			}
			catch (IOException e) {
			}
			try {
				in.close();
				out.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// A manual not copied whole is removed, so that the next try copies it anew.
			if (!copied) {
				manualFile.delete();
				throw new IllegalStateException("manual.pdf could not be copied");
			}
		}
	}
	
	/**
	 * Called on the UI thread from onPostExecute. If no installed app handles application/pdf,
	 * startActivity throws, and the dialog below offers a search for a viewer instead.
	 */
	private void showManual() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(showManualUri, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Dialog pdfDialog = getDownloadPDFViewerDialog();
			pdfDialog.show();
		}
	}
	
	private Dialog getDownloadPDFViewerDialog() {
		AlertDialog.Builder pdfViewerBuilder = new AlertDialog.Builder(this);
		pdfViewerBuilder.setMessage(R.string.problem_using_manual);
		pdfViewerBuilder.setPositiveButton(R.string.positivebutton_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens a market search URI for PDF apps.
				intent.setData(Uri.parse("market://search?q=pdf&c=apps"));
				startActivity(intent);
			}
		});
		pdfViewerBuilder.setNegativeButton(R.string.dialog_cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return pdfViewerBuilder.create();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch returns true below, so each selection counts as handled.
		switch (item.getItemId()) {
		case R.id.show_eula_item:
			// Passing true makes these dialogs read-only, so cancelling them does not finish the
			// activity.
			Dialog eulaDialog = getReadFileDialog(R.raw.eula, true);
	    	eulaDialog.show();
			break;
		case R.id.show_license_item:
			Dialog contactDialog = getReadFileDialog(R.raw.contact_and_license, true);
			contactDialog.show();
			break;
		case R.id.show_manual_item:
			copyTask ct = new copyTask(this);
			ct.execute();
		// The manual case falls into default, which only breaks.
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Runs the manual copy in order: onPreExecute shows the progress dialog on the UI thread;
	 * doInBackground runs copyManualToSD off that thread and turns any exception into "NOK";
	 * onPostExecute closes the dialog and either opens the manual or shows a toast. The String
	 * arguments are ignored.
	 */
	private class copyTask extends AsyncTask<String, Void, String> {
		
		private Context copyContext;
		private ProgressDialog pd;
		private String copyMessage = "";
		
		public copyTask(Context ctx) {
			this.copyContext = ctx;
			// The progress dialog is built in the constructor, which runs on the caller's thread;
			// both callers are UI callbacks.
			this.pd = new ProgressDialog(copyContext);
			copyMessage = getString(R.string.preview_dialog_message);
			pd.setMessage(copyMessage);
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String ok = "OK";
			try {
				copyManualToSD();
			} catch (Exception e) {
				// Failures from the copy, including the IllegalStateException for an incomplete
				// file, are reported only through this result string.
				ok = "NOK";
			}
			return ok;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.cancel();
			// "OK" means copyManualToSD returned normally, so showManualUri has been set.
			if (result.equals("OK"))
				showManual();
			else {
				Toast.makeText(SoundEditorActivity.this, R.string.problem_using_manual, Toast.LENGTH_LONG).show();
			}
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}
	}
	
}
