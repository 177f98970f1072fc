/*
 * Shows the sound files kept on external storage under omdsoundeditor/sounds as an expandable
 * list, with one group per entry of the grouplist_array resource and one child per file in the
 * folder of the same name. Tapping a child stores its folder, name, group position and full path
 * in fields, then opens a context menu whose items play the file, delete it after confirmation,
 * refresh the list, or set it as the default ringtone. refreshAll rebuilds the adapter from disk
 * and runs on every resume and back press.
 */
package de.ixvavan.soundeditorlite;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.MediaController;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PlaySoundFiles extends ExpandableListActivity{
	/**
	 * Replaced on every refreshAll; onChildClick reads the tapped group and child maps back from
	 * it.
	 */
	private SimpleExpandableListAdapter exAdapter;
	
	private MediaPlayer soundPlayer;
	private MediaController soundController; 

	/**
	 * Selection state written by onChildClick and read by the context menu handlers; empty until a
	 * child is tapped.
	 */
	private String selectedSoundName = "";
	private String folderName = "";
	private String filePath = "";
	
	/**
	 * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int PLAY_ITEM = 0;
	private static final int DELETE_ITEM = 1;
	private static final int CANCEL_ITEM = 2;
	private static final int SET_RINGTONE_ITEM = 3;
	/**
	 * Group that refreshAll expands again; it is 0 until a child is tapped.
	 */
	private int selectedGroupPosition;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 setContentView(R.layout.expand_view);
		 // Binds the "Group Item" value of each group map to row_name and the "Child Item" value
		 // of each child map to grp_child; these keys are shared with setGroupList, setChildList
		 // and onChildClick.
		 exAdapter= new SimpleExpandableListAdapter(
		        this,
		        setGroupList(),
		        R.layout.group_row,
				new String [] { "Group Item"},
		        new int[] { R.id.row_name },
		 
		        setChildList(),
		        R.layout.child_row, 
		 
		 new String [] {"Child Item"},
		 new int [] {R.id.grp_child});
		 setListAdapter(exAdapter);
		//Ads
	     AdView adview = (AdView)findViewById(R.id.expand_adview);
	     AdRequest adRequest = new AdRequest();
	     adview.loadAd(adRequest);		 
	}
	/**
	 * Builds one map per entry of grouplist_array, in resource order, so group positions line up
	 * with the child lists built from the same array.
	 */
	private List<HashMap<String, String>> setGroupList(){
		Resources resources = getResources();
		ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
		String[] groups = resources.getStringArray(R.array.grouplist_array);
		for(int i = 0; i < groups.length; i++){
			HashMap<String, String> groupMap = new HashMap<String, String>();
			groupMap.put("Group Item", groups[i]);
			groupList.add(groupMap);
		}
		
		return groupList;
	}
	private List<ArrayList<HashMap<String, String>>> setChildList(){

		ArrayList<ArrayList<HashMap<String, String>>> childList = new ArrayList<ArrayList<HashMap<String,String>>>();
		String[] groups = getResources().getStringArray(R.array.grouplist_array);
		// Child lists are paired with groups by index, so each group lists the files of its own
		// folder.
		for(int i = 0; i < groups.length; i++){
			ArrayList<String> fileList = getFileArray(groups[i]);
			ArrayList<HashMap<String, String>> secList = new ArrayList<HashMap<String,String>>();
			for(int n = 0; n < fileList.size(); n++){
				HashMap<String, String> child = new HashMap<String, String>();
				child.put( "Child Item", fileList.get(n).toString());
				secList.add(child);
			}
			childList.add(secList);
		}
		
		return childList;
	}
	/**
	 * Lists every entry name in the folder, sorted; a missing or unreadable folder makes listFiles
	 * return null and yields an empty list.
	 */
	private ArrayList<String> getFileArray(String folder){
		ArrayList<String> fileList = new ArrayList<String>();
		String path = "/omdsoundeditor/sounds/" + folder;
	    File storage = Environment.getExternalStorageDirectory();
	    File soundFolder = new File(storage+path);
	    File[] files = soundFolder.listFiles();
	    if(files != null){
		    for(int f = 0; f < files.length; f++){
		       String fileName = files[f].getName();
		       fileList.add(fileName);  
		    }
	    }
	    Collections.sort(fileList);
	    return fileList;
	}
	/**
	 * Returns the names directly under the sounds folder in listFiles order, unsorted, or an empty
	 * list when the folder cannot be listed.
	 */
	private ArrayList<String> getFolderArray(){
		ArrayList<String> folderList = new ArrayList<String>();
		String path = "/omdsoundeditor/sounds";
	    File storage = Environment.getExternalStorageDirectory();
	    File soundsFolder = new File(storage+path);
	    File[] folders = soundsFolder.listFiles();
	    if(folders != null){
		    for(int i = 0; i < folders.length; i++){
		       String folderName = folders[i].getName();
		       folderList.add(folderName);  
		    }
		    
		    return folderList;
	    }
	    else{
	    	return folderList;
	    }
	}
	/**
	 * Built from the selection fields, so it means something only after onChildClick; folder Alarm
	 * and name a.mp3 give <storage>/omdsoundeditor/sounds/Alarm/a.mp3.
	 */
	private String getChildPath(){
		File storage = Environment.getExternalStorageDirectory();
		String path = "/omdsoundeditor/sounds/";
		File soundFile = new File(storage+path + folderName+ "/" + selectedSoundName);
		return soundFile.getPath().toString();
	}
	@Override
	 public boolean onChildClick(ExpandableListView parent, View v,
	   int groupPosition, int childPosition, long id) {
		HashMap<String, String> hm = (HashMap<String,String>)exAdapter.getChild(groupPosition, childPosition);
		HashMap<String, String>groupMap = (HashMap<String,String>) exAdapter.getGroup(groupPosition);
		// Stored before the menu opens because the menu handler runs later and has only these
		// fields to go on.
		selectedGroupPosition = groupPosition;
		selectedSoundName = hm.get("Child Item");
		folderName = groupMap.get("Group Item");
		
		filePath = getChildPath();
		
		// The view is registered on each tap so openContextMenu can show the menu built in
		// onCreateContextMenu.
		registerForContextMenu(v);
		openContextMenu(v);
		
		
	  return super.onChildClick(parent, v, groupPosition, childPosition, id);
	 }
	
	@Override
	public void onGroupExpand(int groupPosition) {
		super.onGroupExpand(groupPosition);
		
	}
	
	
	@Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	 
		  menu.add(0, PLAY_ITEM, 0, R.string.editsound_context1_text);
		  menu.add(0, DELETE_ITEM, 1, R.string.editsound_context2_text);
		  menu.add(0, CANCEL_ITEM, 2, R.string.editsound_context3_text);
		  menu.add(0, SET_RINGTONE_ITEM, 3, R.string.editsound_context4_text);
		  super.onCreateContextMenu(menu, v, menuInfo);
		 }
	
	@Override
	 public boolean onContextItemSelected(MenuItem item) {

	  switch (item.getItemId()) {
	  case PLAY_ITEM:
		    // The player gets the path stored at the last tap as the FILE_PATH extra.
		    Intent intent = new Intent(this, SoundEditorPlayer.class);
		    intent.putExtra("FILE_PATH", filePath);
		    startActivity(intent);
       break;
	   
	  case DELETE_ITEM:
		  // Nothing is removed here; the dialog deletes the file only when the positive button is
		  // pressed.
		  deleteSelectedFile(filePath);

		  break;
	  case CANCEL_ITEM:
		  // Cancel only rebuilds the list from disk.
		  refreshAll();
		  break;
	  case SET_RINGTONE_ITEM:
		  // Recomputed from the same fields, so it equals filePath.
		  String selectedFilePath = getChildPath();
		  try{
		  setAsRingtone(selectedFilePath);
		  }
		  catch(Exception e){
			  Toast.makeText(this, R.string.set_ringtone_not_possible, Toast.LENGTH_LONG).show();
		  }
		  break;
	  }

	  return super.onContextItemSelected(item);
	 }
	
	private void deleteSelectedFile(String deletingFilePath){
		  // Final copy so the anonymous click listener can capture it.
		  final String fileToDelete = deletingFilePath;
		  String yesButtonText = getString(R.string.positivebutton_text);
		  String cancelButtonText = getString(R.string.negativebutton_text);
		  AlertDialog.Builder deleteWarning = new AlertDialog.Builder(PlaySoundFiles.this);
		  deleteWarning.setTitle(getString(R.string.delete_warning_title));
		  deleteWarning.setMessage(getString(R.string.delete_warning_message));
		  deleteWarning.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  File file = new File(fileToDelete);  
				  file.delete();
				  // Rebuilds the list so the deleted name disappears and its group is expanded
				  // again.
				  refreshAll();
		      }
		  });

		  deleteWarning.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		          // Declining just closes the dialog; the file and the list stay as they are.
		          dialog.dismiss();
		      }
		  });
		  deleteWarning.show();
	}
	private void setAsRingtone(String path){
    	//Register the file in the media store and make it the default ringtone
    	int nameSeparator = path.lastIndexOf("/");
		// "/sdcard/x/beep.mp3" yields "beep.mp3", the title "beep" and the MIME type "audio/mp3".
		// A name without a dot throws, and the caller turns that into a toast.
		String fileTotalName = path.substring(nameSeparator + 1);
		int pointer = fileTotalName.lastIndexOf(".");
		String fileName = fileTotalName.substring(0, pointer);
		String fileType = fileTotalName.substring(pointer+1);
        File lengthFile = new File(path);
        // The size column comes from File.length, which is 0 for a path that does not exist.
        long fileLength = lengthFile.length();
        ContentValues contentValues = new ContentValues();
    	contentValues.put(MediaStore.MediaColumns.DATA, path);
    	contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
    	contentValues.put(MediaStore.MediaColumns.SIZE, fileLength);
    	contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + fileType);
    	contentValues.put(MediaStore.Audio.Media.ARTIST, "Soundeditor");
    	contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    	// Picks the internal or external audio table from the path; the row inserted there
    	// supplies the URI that becomes the default ringtone.
    	Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(path);
		Uri insertUri = getContentResolver().insert(mediaUri, contentValues);
    	RingtoneManager.setActualDefaultRingtoneUri(
    	this, RingtoneManager.TYPE_RINGTONE, insertUri);

    }
	
	/**
	 * Rebuilds both the group and child lists from storage, swaps in a new adapter, then expands
	 * the last selected group again.
	 */
	private void refreshAll(){
	exAdapter = new SimpleExpandableListAdapter(
	    this,
	    setGroupList(),
	    R.layout.group_row,
	new String [] { "Group Item"},
	    new int[] { R.id.row_name },
	
	    setChildList(),
	    R.layout.child_row, 
	
	new String [] {"Child Item"},
	new int [] {R.id.grp_child});
	setListAdapter(exAdapter);
	ExpandableListView vi;
	vi = getExpandableListView();
	int countGroup = vi.getCount();
	// getCount counts visible rows, so with no groups there is nothing to expand.
	if(countGroup > 0){
		vi.expandGroup(selectedGroupPosition);
	}	
	}
	
	
	@Override
	public void onBackPressed() {
		refreshAll();
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		// Rebuilding on resume picks up files that were added or deleted while another screen,
		// such as the player, was in front.
		refreshAll();
		super.onResume();
	}
}
