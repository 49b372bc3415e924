/*
 * Shows the FM radio's recorded files in a list and lets the user play, rename, delete, share, or
 * set one as a ringtone. RadioRecordManager supplies the files and per-record maps, and
 * updateListView loads them into RecordListAdapter or shows an empty or no-storage message
 * instead. A tap or a menu stores the chosen row in mCurrentIndex, and every later action reads
 * that shared index, including the dialogs in FMRecordDialogFragment. To share a record, set it as
 * a ringtone, or rename it, the code queries MediaStore by file name or path to get a content URI
 * for it. An SD-card removal broadcast, listened for only between onResume and onPause, rebuilds
 * the manager and the list through mHandler.
 */
package com.melrolia.fmradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * mRadioRecordManager is replaced on every resume and on every storage-removal refresh, so holders
 * of an old reference see a stale manager; getRadioRecordManagerInstance returns whichever one is
 * current.
 */
public class RadioRecordFragment extends ListFragment {
	private FMRadioActivity mFMRadio;
	private MyOnItemClickListener myOnItemClickListener;
	RadioRecordManager mRadioRecordManager;
	/**
	 * Display name of the row last opened by a context or popup menu; the rename dialog cuts its
	 * ".3gpp" suffix to prefill the editor.
	 */
	private String mRecordNameString = "";
	/**
	 * Starts at -1 until a row is chosen; it holds a list position, and tap ids and context-menu
	 * positions agree because getItemId returns the position.
	 */
	private int mCurrentIndex = -1;
	private Context mContext;
	private View mListView;
	private TextView mNoRecord;
	private ImageView mNoRecordView;
	/**
	 * Message code for a list refresh; the receiver removes and sends this same code so queued
	 * refreshes collapse into one.
	 */
	private static final int REFLASH_LIST = 0;
	private static final String LOGTAG = "RadioRecordFragment";
	private RecordListAdapter mRecordListAdapter = null;

	/**
	 * The dialog ids travel in the dialog's argument bundle, and the RECORD_* strings are the keys
	 * the adapter reads from each record map.
	 */
	public static class Constants {
		private static final int DIALOG_RECORD_RENAME = 19;
		private static final int DIALOG_RECORD_DEL = 18;
		private static final int MENU_DELETE = 0;

		private static final String RECORD_NAME = "filename";
		private static final String RECORD_SIZE = "filesize";
		private static final String RECORD_TIME = "filedate";
		private static final String RECORD_INDEX = "recordindex";
	}

	/**
	 * Created without a looper argument, so it runs on the looper of the thread that builds the
	 * fragment, which is where the list views are touched.
	 */
	final Handler mHandler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFLASH_LIST:
				// Rebuilds the manager as onResume does, because updateListView reads records from
				// it.
				mRadioRecordManager = new RadioRecordManager(getActivity().getApplicationContext());
				updateListView();
			}
		}
	};
	
	private BroadcastReceiver mSDCradListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onResume admits only this action, so the equals check is on
			// that action string.
			if(intent != null && intent.getAction().equals("fm_service_sdcard_remove")) {
				// Removing any pending refresh before sending one means a burst of removal
				// broadcasts that are still queued leads to a single redraw.
				mHandler.removeMessages(REFLASH_LIST);
				mHandler.sendEmptyMessage(REFLASH_LIST);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		DBLog.d(LOGTAG, "+ onAttach");
		super.onAttach(activity);
		DBLog.d(LOGTAG, "- onAttach");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DBLog.d(LOGTAG, "+ onCreateView");
		// The root is kept in a field because onActivityCreated looks up the empty-state views
		// inside it.
		mListView = inflater.inflate(R.layout.radiorecord_iron, container, false);
		DBLog.d(LOGTAG, "- onCreateView");
		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		DBLog.d(LOGTAG, "+ onActivityCreated()");
		new DialogFragment();
		mContext = getActivity().getApplicationContext();
		// These two views take the list's place when there is no mounted storage or no record.
		mNoRecord = (TextView) mListView.findViewById(R.id.TextViewNoRec);
		mNoRecordView = (ImageView)mListView.findViewById(R.id.ImageViewNoRec);
		
		ListView lvListView = getListView();
		if (lvListView == null) {
			DBLog.d(LOGTAG, "lvListView is null");
		}
		// Reused if the view is created again, so the fragment keeps one listener instance.
		if (myOnItemClickListener == null)
			myOnItemClickListener = new MyOnItemClickListener();
		lvListView.setOnItemClickListener(myOnItemClickListener);
		// Registering the list routes long-presses, and showContextMenu calls from a row's more
		// icon, to onCreateContextMenu with that row's AdapterContextMenuInfo.
		registerForContextMenu(lvListView);
		super.onActivityCreated(savedInstanceState);
		DBLog.d(LOGTAG, "- onActivityCreated()");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		DBLog.d(LOGTAG, "+ onResume()");
		// Each resume builds a new manager and redraws the list before the storage-removal
		// receiver is registered.
		mRadioRecordManager = new RadioRecordManager(getActivity().getApplicationContext());
		updateListView();
		
		IntentFilter f = new IntentFilter();
		f.addAction("fm_service_sdcard_remove");
		// Must stay paired with unregisterReceiver in onPause; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		getActivity().registerReceiver(mSDCradListener, f);
		DBLog.d(LOGTAG, "- onResume()");
	}

	public void fileScan(String filePath) {
		Uri data = Uri.parse("file://" + filePath);
		getActivity().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));

	}

	public void folderScan() {
		// A null array from the manager is treated as no files, so nothing is scanned.
		File[] files = mRadioRecordManager.getFileList();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				fileScan(files[i].getAbsolutePath());
			}
		}
	}

	public void updateListView() {
		DBLog.d(LOGTAG, "+ updateListView()");
		try {
			// Without mounted external storage, the list is hidden, the no_sd message is shown,
			// and no records are loaded.
			if (!android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				this.getListView().setVisibility(View.INVISIBLE);
				mNoRecord.setVisibility(View.VISIBLE);
				mNoRecord.setText(R.string.no_sd);
				mNoRecordView.setVisibility(View.VISIBLE);
			} else {

				// Records are reloaded on every call, then fetched as maps that the adapter reads
				// with the RECORD_* keys.
				mRadioRecordManager.loadRecordsInfo();
				ArrayList<HashMap<String, String>> recordsInfo = mRadioRecordManager.getAllRecords();
				// An empty result still reaches the adapter below, so getCount reports zero rather
				// than keeping the old rows.
				if (recordsInfo.size() == 0) {
					this.getListView().setVisibility(View.INVISIBLE);
					mNoRecord.setVisibility(View.VISIBLE);
					mNoRecord.setText(R.string.no_record);
					mNoRecordView.setVisibility(View.VISIBLE);
				} else {
					this.getListView().setVisibility(View.VISIBLE);
					mNoRecord.setVisibility(View.INVISIBLE);
					mNoRecordView.setVisibility(View.INVISIBLE);
				}
				// The adapter is created once and afterwards given each new list; setListAdapter
				// is called again either way, so the ListView redraws.
				if (mRecordListAdapter == null) {
					mRecordListAdapter = new RecordListAdapter(recordsInfo);
				} else {
					mRecordListAdapter.ResetAdapter(recordsInfo);
				}
				if (mRecordListAdapter != null)
					setListAdapter(mRecordListAdapter);
				else
					DBLog.e(LOGTAG, "adapter is null, new failed!");
			}
		} catch (NullPointerException e) {

			// Any NullPointerException during the refresh is logged, and the views stay in
			// whatever state they had reached.
			DBLog.i(LOGTAG,"RadioRecordFragment---exception");
			e.printStackTrace();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		DBLog.d(LOGTAG, "+ onCreateContextMenu()");
		MenuInflater inflater = this.getActivity().getMenuInflater();
		if (inflater != null)
			inflater.inflate(R.menu.content_rec_sharp, menu);
		else
			DBLog.e(LOGTAG, "inflater is null, getMenuInflater() failed!");
		// menuInfo comes from the registered ListView; the row's root must be a RelativeLayout
		// holding List_Record_name, or the cast fails.
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		View menuView = mi.targetView;
		RelativeLayout mrl = (RelativeLayout)menuView;
		TextView mTextView = (TextView)mrl.findViewById(R.id.List_Record_name);
		// The name and position are saved for the later menu choice and for the dialogs, which
		// read them through getRecordNameString and getCurrentIndex.
		mRecordNameString = mTextView.getText().toString();
		mCurrentIndex = mi.position;
		
		DBLog.i(LOGTAG,"+ onCreateContextMenu()" + "mCurrentIndex =    " +mCurrentIndex + "mRecordNameString = " + mRecordNameString);
		
		super.onCreateContextMenu(menu, v, menuInfo);
		DBLog.d(LOGTAG, "- onCreateContextMenu()");
	}

	public boolean onContextItemSelected(MenuItem item) {
		DBLog.d(LOGTAG, "+ onContextItemSelected()");

		boolean result = false;
		int id = item.getItemId();
		FragmentManager mfm = getFragmentManager();
		// Every item is refused with a toast while the selected file looks like it is still being
		// written; see isRecording.
		if (this.isRecording()) {
			Toast.makeText(getActivity().getApplicationContext(),R.string.toast_recording, Toast.LENGTH_SHORT).show();
			result = false;
			return result;
		} else
		if (id == R.id.Rename_Rec) {
			// The tag lookup stops a second rename or delete dialog from being added while one
			// with that tag is attached.
			if (mfm.findFragmentByTag("FMRecordDialog") == null) {
				FMRecordDialogFragment fmRecordDialog = new FMRecordDialogFragment(
						Constants.DIALOG_RECORD_RENAME);
				mfm.beginTransaction()
						.add(fmRecordDialog, "FMRecordDialog").commit();
			}
		} else if (id == R.id.Delete_Rec) {
			if (mfm.findFragmentByTag("FMRecordDialog") == null) {
				FMRecordDialogFragment fmRecordDialog = new FMRecordDialogFragment(
						Constants.DIALOG_RECORD_DEL);
				mfm.beginTransaction()
						.add(fmRecordDialog, "FMRecordDialog").commit();
			}
		} else if (id == R.id.SetRing_Rec) {
			setAsRingtone();

		} else if (id == R.id.Share_Rec) {
			DBLog.d(LOGTAG, "+ Share_Rec");
			// queryRecordFileName
			File recordFile = mRadioRecordManager.getRecordFile(mCurrentIndex);
			if (recordFile == null) {
				DBLog.d(LOGTAG, "recordFile is null");
				return result;
			}

			final String strWhere = MediaStore.Audio.AudioColumns.DISPLAY_NAME
					+ " = ?";
			final String[] proj = {"_id"};
			final String[] strWhereArgs = { recordFile.getName() };
			Cursor videocursor = null;
			try {
				videocursor = getActivity()
						.getApplicationContext()
						.getContentResolver()
						.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								proj, strWhere, strWhereArgs, null);

			} catch (Exception e) {
				DBLog.e(LOGTAG, "Query record file exception: " + e);
			}

			// A failed query, or a file the media scanner has not indexed, ends the share without
			// a message.
			if (videocursor == null) {
				return result;
			} else if (videocursor.getCount() <= 0) {
				videocursor.close();
				return result;
			}


			videocursor.moveToFirst();
			String filePathS;
			filePathS = "content://media/external/audio/media/"
					+ videocursor.getInt(videocursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			videocursor.close();
			Uri uri = Uri.parse(filePathS);
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_SUBJECT, "Share Radio Record");
			it.putExtra(Intent.EXTRA_STREAM, uri);
			it.setType("audio/3gpp");
			String shareDialogTitle = getString(R.string.share_record_title);
			Intent shareIntent = Intent.createChooser(it, shareDialogTitle);
			startActivity(shareIntent);
		}

		DBLog.d(LOGTAG, "- onContextItemSelected()");
		// Handled items still fall through to the superclass, and its result is returned.
		return super.onContextItemSelected(item);

	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menudeletedrecordfiles, menu);
	}

	/**
	 * No option item is acted on here; each one goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		DBLog.d(LOGTAG, "+ onOptionsItemSelected");
		item.getItemId();

		DBLog.d(LOGTAG, "- onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}

	public void playRecord() {
		DBLog.d(LOGTAG, "+ playRecord()");
		// Opens the record at mCurrentIndex in an app that handles audio/3gpp; an index with no
		// file does nothing.
		File playFile = mRadioRecordManager.getRecordFile(mCurrentIndex);

		if (playFile != null) {
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setDataAndType(Uri.fromFile(playFile), "audio/3gpp");
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.toast_no_application_found,
						Toast.LENGTH_SHORT).show();
			}
		}
		DBLog.d(LOGTAG, "- playRecord()");
	}

	public RadioRecordManager getRadioRecordManagerInstance() {
		return mRadioRecordManager;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public String getRecordNameString() {
		return mRecordNameString;
	}

	public void onPause() {
		DBLog.d(LOGTAG, "+ onPause");
		// Undoes the registration made in onResume.
		getActivity().unregisterReceiver(mSDCradListener);
		super.onPause();
		DBLog.d(LOGTAG, "- onPause");
	}

	/**
	 * Builds either the delete confirmation or the rename dialog, chosen by the id in its
	 * arguments, and acts on the outer fragment's selected record through its getters.
	 */
	public class FMRecordDialogFragment extends DialogFragment {
		public static final String TAG = "FMRecordDialog";

		/**
		 * The id is stored in the argument bundle so that onCreateDialog can read it back under
		 * "DialogID".
		 */
		public FMRecordDialogFragment(int dialogId) {
			Bundle args = new Bundle();
			args.putInt("DialogID", dialogId);
			setArguments(args);
		}

		/**
		 * Returns false for a null path or a file that does not exist; if building or checking the
		 * File throws, the exception is swallowed and true is returned.
		 */
		public boolean isFileExit(String path) {
			boolean result = false;
			if (path == null) {
				DBLog.i(LOGTAG, "renameed 4");
			} else {

				try {
					File f = new File(path);
					DBLog.i(LOGTAG, "renameed 5  = " + f.getAbsolutePath() + f.getName());
					if (!f.exists()) {
						DBLog.i(LOGTAG, "renameed 6");
						return result;
					}
				} catch (Exception e) {

				}
				result = true;
			}
			return result;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog delAlertDialog;
			AlertDialog renameAlertDialog;
			int dialogId = getArguments().getInt("DialogID");
			Context context = getActivity();
			// Only the inflater uses this themed context; both builders use the plain activity
			// context.
			Context dialogContext = new ContextThemeWrapper(context,
					android.R.style.Theme_DeviceDefault_Light_Dialog);

			LayoutInflater factory = LayoutInflater.from(dialogContext);

			switch (dialogId) {
			case Constants.DIALOG_RECORD_DEL: {
				DBLog.e(LOGTAG, "onstants.DIALOG_RECORD_DEL");
				View textEntryViewDel = factory.inflate(R.layout.dialog_deleterec, null);
				if (textEntryViewDel == null)
					DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");

				AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
				aBuilder.setIcon(R.drawable.alert_dialog_icon);
				aBuilder.setTitle(R.string.delete);
				aBuilder.setView(textEntryViewDel);
				aBuilder.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The file at the selected index is deleted first, then
								// deleteRingtone looks the index up again through the manager, and
								// only then is the list redrawn.
								getRadioRecordManagerInstance()
										.deleteRecordFile(getCurrentIndex());
								deleteRingtone();
								updateListView();

								Toast.makeText(
										getActivity().getApplicationContext(),
										R.string.toast_delete_recording,
										Toast.LENGTH_LONG).show();
							}
						});
				aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});
				delAlertDialog = aBuilder.create();
				if (delAlertDialog == null)
					DBLog.e(LOGTAG,
							"delAlertDialog is null, new failed!");
				else
					return delAlertDialog;
				break;
			}
			case Constants.DIALOG_RECORD_RENAME: {
				DBLog.e(LOGTAG, "Constants.DIALOG_RECORD_RENAME");
				View textEntryViewRe = factory.inflate(R.layout.dialog_rename,
						null);
				if (textEntryViewRe == null)
					DBLog.e(LOGTAG,
							"textEntryViewRe is null, inflate() failed!");
				final EditText newNameEditText = (EditText) textEntryViewRe
						.findViewById(R.id.rename_edit);

				// Precondition: the saved name contains ".3gpp"; for example, "rec1.3gpp" prefills
				// "rec1", while a name without it makes substring(0, -1) throw.
				final String oldFileName = getRecordNameString().substring(0,
						getRecordNameString().indexOf(".3gpp"));
				newNameEditText.setText(oldFileName);

				AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
				aBuilder.setIcon(R.drawable.ic_dialog_menu_generic);
				aBuilder.setTitle(R.string.rename);
				aBuilder.setView(textEntryViewRe);
				aBuilder.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The list is redrawn and the dialog dismissed before the input is
								// checked, so each rejection below appears only as a toast.
								updateListView();
								dismiss();
								Context context = getActivity();
								String newNameString = newNameEditText
										.getText().toString().trim();

								// "".endsWith(x) is true only when x is empty, so this catches a
								// blank entry after trim; for example, "  " trims to "" and shows
								// the not-input toast.
								if ("".endsWith(newNameString)) {
									Toast.makeText(
											context,
											R.string.toast_recordfile_not_input,
											Toast.LENGTH_LONG).show();
								} else {

									// The checks run in order: a valid file name, then a change
									// from the old name, then no clash with an existing record.
									if (!StationInfo
											.isValidFileName(newNameString)) {
										Toast.makeText(context,
												R.string.wrong_file_name,
												Toast.LENGTH_LONG).show();
									}else if (oldFileName.equals(newNameString)) {
										Toast.makeText(
												context,
												R.string.toast_recordfile_not_change,
												Toast.LENGTH_LONG).show();
									} else if (getRadioRecordManagerInstance()
											.contain(newNameString)) {
										Toast.makeText(context,
												R.string.same_name,
												Toast.LENGTH_LONG).show();
									} else {

										File tempfile = getRadioRecordManagerInstance()
												.getRecordFile(
														getCurrentIndex());

										DBLog.i(LOGTAG, "renameed 1");

										if (tempfile != null) {

											DBLog.i(LOGTAG, "renameed 2");

											String tempfilepath = tempfile
													.getAbsolutePath();
											// The rename is attempted only while the selected file
											// is still on disk.
											if (isFileExit(tempfilepath)) {

												DBLog.i(LOGTAG, "renameed 3");

												String absoluteFilePathName = getRadioRecordManagerInstance()
														.renameRecordFile(
																getCurrentIndex(),
																newNameString);

												// An empty path from renameRecordFile is taken as
												// failure, and MediaStore is then left unchanged.
												if (!"".equals(absoluteFilePathName)) {
													addNewRecordNameToDB(
															oldFileName,
															absoluteFilePathName,
															newNameString);
												}
											}

										}
									}
								}
							}
						});
				aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								updateListView();
								dismiss();
							}
						});
				renameAlertDialog = aBuilder.create();
				// The request waits 500 ms so it runs after the dialog has had time to appear; a
				// NullPointerException, such as from getActivity returning null once detached, is
				// ignored.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							InputMethodManager inputmanager = (InputMethodManager) (getActivity().getApplicationContext())
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputmanager.showSoftInput(newNameEditText, 0);
						} catch (NullPointerException e) {

						}
					}
				}, 500);
				if (renameAlertDialog == null)
					DBLog.e(LOGTAG,
							"delAlertDialog is null, new failed!");
				else
					return renameAlertDialog;
				break;
			}
			}
			// Reached for an unknown id, or when create() returned null.
			return null;
		}

		/**
		 * Finds the MediaStore row for the file now at the current index through getUri, then
		 * writes the new title, the display name "<newName>.3gpp", and the new path into it.
		 */
		public void addNewRecordNameToDB(String oldFileName,
				String absoluteFilePathName, String newName) {

			Context context = getActivity();
			ContentValues updatevalues = new ContentValues();
			updatevalues.put(MediaStore.MediaColumns.TITLE, newName);
			updatevalues.put(MediaStore.MediaColumns.DISPLAY_NAME, newName
					+ ".3gpp");
			updatevalues.put(MediaStore.MediaColumns.DATA, absoluteFilePathName);

			updatevalues.put(MediaStore.Audio.AudioColumns.ALBUM_ID, -1);
			updatevalues.put(MediaStore.Audio.AudioColumns.ARTIST_ID, -1);

			String[] mArgs = new String[1];
			mArgs[0] = oldFileName;

			final Uri result = getUri(getRadioRecordManagerInstance()
					.getRecordFile(getCurrentIndex()));
			// When no row is found, no update or scan happens, but the list is still redrawn.
			if (result != null) {
				try {
					context.getContentResolver().update(result, updatevalues,
							null, null);

				} catch (Exception e) {
					DBLog.e(LOGTAG, "Update record file name exception: " + e);
				}
			}
			updateListView();
			if (result != null) {
				context.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));

			}
		}// addNewRecordNameToDB
	}// FMRecordDialogFragment

	/**
	 * Tapping a row plays it; the id is used as the index because the adapter's ids equal
	 * positions.
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DBLog.d(LOGTAG, "+OnItemClickListener");
			mCurrentIndex = (int) id;
			playRecord();
			DBLog.d(LOGTAG, "mCurrentIndex = " + mCurrentIndex);

			DBLog.d(LOGTAG, "-OnItemClickListener");
		}
	}

	/**
	 * Each row comes from one record map; getItem returns null, so rows are read only from mData
	 * by position.
	 */
	class RecordListAdapter extends BaseAdapter {

		ArrayList<HashMap<String, String>> mData;

		public RecordListAdapter(ArrayList<HashMap<String, String>> records) {
			mData = records;
		}

		/**
		 * Swaps in the new list; updateListView then sets the adapter again, which makes the list
		 * redraw.
		 */
		public void ResetAdapter(ArrayList<HashMap<String, String>> records) {
			mData.clear();
			mData = null;
			mData = records;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		/**
		 * The id equals the position, and MyOnItemClickListener depends on this when it turns the
		 * clicked id into mCurrentIndex.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled when convertView is given, so all three texts and the click
			// listener are set again below.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.recordlist, null);
			}
			TextView recordName = (TextView) convertView
					.findViewById(R.id.List_Record_name);
			TextView recordSize = (TextView) convertView
					.findViewById(R.id.text2);
			TextView recordDate = (TextView) convertView
					.findViewById(R.id.text3);
			ImageView more = (ImageView)convertView.findViewById(R.id.more);

			HashMap<String, String> data = mData.get(position);

			recordName.setText(data.get(Constants.RECORD_NAME));
			recordSize.setText(data.get(Constants.RECORD_SIZE));
			recordDate.setText(data.get(Constants.RECORD_TIME));
			
			// showContextMenu on the icon passes up to the registered ListView, which fills
			// AdapterContextMenuInfo for this row, so the same menu opens as on a long-press.
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}//onClick
			}); //more
			
			return convertView;
		}//getView
		
		/**
		 * Anchors a popup on a view, records the row's name and position in the same shared
		 * fields, and handles the same item ids as onContextItemSelected. It returns false while
		 * recording or when a share finds no record or media row, and true otherwise.
		 */
		private void showPopupMenu(View view, final int position, final ArrayList<HashMap<String, String>> data) {
			PopupMenu popup = new PopupMenu(getActivity().getApplicationContext(), view);
			popup.getMenuInflater().inflate(R.menu.content_rec_sharp, popup.getMenu());
			mRecordNameString = data.get(position).get(Constants.RECORD_NAME); 
			mCurrentIndex = position;
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					
					boolean result = false;
					int id = item.getItemId();
					FragmentManager mfm = getFragmentManager();
					if (RadioRecordFragment.this.isRecording()) {
						Toast.makeText(getActivity().getApplicationContext(),R.string.toast_recording, Toast.LENGTH_SHORT).show();
						result = false;
						return result;
					} else
					if (id == R.id.Rename_Rec) {
						if (mfm.findFragmentByTag("FMRecordDialog") == null) {
							FMRecordDialogFragment fmRecordDialog = new FMRecordDialogFragment(
									Constants.DIALOG_RECORD_RENAME);
							mfm.beginTransaction()
									.add(fmRecordDialog, "FMRecordDialog").commit();
						}
					} else if (id == R.id.Delete_Rec) {
						if (mfm.findFragmentByTag("FMRecordDialog") == null) {
							FMRecordDialogFragment fmRecordDialog = new FMRecordDialogFragment(
									Constants.DIALOG_RECORD_DEL);
							mfm.beginTransaction()
									.add(fmRecordDialog, "FMRecordDialog").commit();
						}
					} else if (id == R.id.SetRing_Rec) {
						setAsRingtone();
						
					} else if (id == R.id.Share_Rec) {
						DBLog.d(LOGTAG, "+ Share_Rec");
						// queryRecordFileName
						File recordFile = mRadioRecordManager.getRecordFile(mCurrentIndex);
						
						if (recordFile == null) {
							DBLog.d(LOGTAG, "recordFile is null");
							return result;
						}
					
			            // The same DISPLAY_NAME lookup and share intent as in
			            // onContextItemSelected.
			            final String strWhere = MediaStore.Audio.AudioColumns.DISPLAY_NAME
			                    + " = ?";
			            final String[] proj =
			            	{
			            		"_id"
			            	};
			            final String[] strWhereArgs =
			            	{            		
			                recordFile.getName()
			            	};
			            Cursor videocursor = null;
					
			            try {
			                videocursor =
			                    getActivity().getApplicationContext().getContentResolver().query(
			                    		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, strWhere, strWhereArgs,
			                        null);

			            } catch (Exception e) {
			                DBLog.e(LOGTAG, "Query record file exception: " + e);
			            }
					
			            if (videocursor == null) {
			                return result;
			            }
			            else if(videocursor.getCount() <= 0) {
			                videocursor.close();
			                return result;
			            }
			            
			            
						videocursor.moveToFirst();
						String filePathS;
						filePathS =
								"content://media/external/audio/media/"
										+ videocursor
												.getInt(videocursor
														.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
						videocursor.close();
						Uri uri = Uri.parse(filePathS);
						Intent it = new Intent(Intent.ACTION_SEND);
						it.putExtra(Intent.EXTRA_SUBJECT, "Share Radio Record");
						it.putExtra(Intent.EXTRA_STREAM, uri);
						it.setType("audio/3gpp");
						String shareDialogTitle = getString(R.string.share_record_title);
						Intent shareIntent = Intent.createChooser(it, shareDialogTitle);
						startActivity(shareIntent);
					}
					
					return true;
				}
			});
			popup.show();
		}//showPopupMenu
		
	}// inner class

	/**
	 * Resolves the selected record's content URI and broadcasts it as a string extra "callringUri"
	 * in an "AP_SET_CALL_RINGTONE" intent; nothing is sent when MediaStore has no row for the
	 * file.
	 */
	private void setAsRingtone() {
		DBLog.d(LOGTAG, "+ setAsRingtone");

		File recordFile = mRadioRecordManager.getRecordFile(mCurrentIndex);
		if (recordFile == null) {
			DBLog.d(LOGTAG, "recordFile is null");
			return;
		}

		String sTitle = recordFile.getName();
		if (!sTitle.equals(""))
			sTitle = sTitle.substring(0, sTitle.indexOf("."));
		Uri uri = getURI();
		if (uri != null) {
			DBLog.d(LOGTAG, "setAsRingtone uri = " + uri);
			Intent intent = new Intent("AP_SET_CALL_RINGTONE");
			intent.putExtra("callringUri", uri.toString());
			getActivity().getApplicationContext().sendBroadcast(intent);

		} else {
			DBLog.d(LOGTAG, "setAsRingtone uri = null");
		}
		DBLog.d(LOGTAG, "- setAsRingtone");
	}

	/**
	 * Resolves the record at mCurrentIndex by matching MediaStore's DATA column to the file's
	 * absolute path, then appends the row's _ID; for example, _ID 7 gives EXTERNAL_CONTENT_URI/7.
	 * Returns null when there is no file, the cursor is null, or nothing matches.
	 */
	public Uri getURI() {
		Uri ringUri = null;
		File recordFile = mRadioRecordManager.getRecordFile(mCurrentIndex);
		if (recordFile == null) {
			DBLog.d(LOGTAG, "recordFile is null");
			return ringUri;
		}
		
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		ContentResolver resolver =
				getActivity().getApplicationContext().getContentResolver();
		String filename = recordFile.getAbsolutePath();
		
		final String[] mCursorCols =
				{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
		
		Cursor cursor =
				resolver.query(uri, mCursorCols, MediaStore.Audio.Media.DATA
						+ "=?", new String[]
						{filename}, null);
		
		if(cursor != null){
			DBLog.e(LOGTAG, "cursor count =" + cursor.getCount());
		// If several rows share the path, only the first is used.
		if (cursor.getCount() > 0) {
			// get the first one.
			cursor.moveToNext();
			long id =
					cursor.getLong(cursor
							.getColumnIndex(MediaStore.Audio.Media._ID));
			ringUri = ContentUris.withAppendedId(uri, id);
			cursor.close();
				} else {
				cursor.close();
			}
		}
					
			return ringUri;
			
	}
	
	/**
	 * The same path lookup as getURI, for a file the caller passes in; it returns null for a null
	 * file, a null cursor, or no match.
	 */
	public  Uri getUri(File recordFile) {
		Uri ringUri = null;
		if (recordFile == null) {
			DBLog.e("shaw", "recordFile is null");
			return ringUri;

		}
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		ContentResolver resolver =
				getActivity().getApplicationContext().getContentResolver();

		String filename = recordFile.getAbsolutePath();

		final String[] mCursorCols =
				{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};

		Cursor cursor =
				resolver.query(uri, mCursorCols, MediaStore.Audio.Media.DATA
						+ "=?", new String[]
						{filename}, null);
		if(cursor != null){
			DBLog.e("shaw", "cursor count =" + cursor.getCount());
		if (cursor.getCount() > 0) {
			// get the first one.
			cursor.moveToNext();
			long id =
					cursor.getLong(cursor
							.getColumnIndex(MediaStore.Audio.Media._ID));
			ringUri = ContentUris.withAppendedId(uri, id);
			cursor.close();
			} else {
				cursor.close();
				}
		}
		
			return ringUri;
		
	}
	
	/**
	 * Delete ringtone, when the record file be deleted.
	 * 
	 */
	public void deleteRingtone() {
		DBLog.d(LOGTAG, "deleteRingtone in");
		File recordFile = mRadioRecordManager.getRecordFile(mCurrentIndex);
		if (recordFile == null) {
			DBLog.d(LOGTAG, "recordFile is null");
		} else {
			Uri uri = getURI();
			if (uri != null) {
				// Removes the MediaStore row for the record's path, not the file itself, then asks
				// the scanner to process that content URI.
				getActivity().getApplicationContext().getContentResolver()
						.delete(uri, null, null);
				getActivity()
						.getApplicationContext()
						.sendBroadcast(
								new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										uri));
			} else {
				DBLog.d(LOGTAG, "deleteRingtone -uri ==  null");
			}
			DBLog.d(LOGTAG, "deleteRingtone ---leave");
		}
	}

	/**
	 * Treats the selected record as still being written when its last-modified time and the
	 * current time format to the same string. The pattern pads seconds to three digits, so
	 * matching goes down to the second: a file touched at 10:15:07 gives true during that second
	 * and false once the clock reaches 10:15:08.
	 */
	public boolean isRecording() {
		boolean result = false;
		File recordFile = mRadioRecordManager.getRecordFile(mCurrentIndex);
		if (recordFile == null) {
			DBLog.d(LOGTAG, "recordFile is null");
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:sss");
			String fileLastModifiedDateString = formatter.format(new Date(
					recordFile.lastModified()));
			String systemCurrentTimeString = formatter.format(new Date(System
					.currentTimeMillis()));
			DBLog.d(LOGTAG, "recordFile.lastModified() = "
					+ fileLastModifiedDateString);
			DBLog.d(LOGTAG, "System.currentTimeMillis() = "
					+ systemCurrentTimeString);
			// Returns false when there is no file at the index, since result stays false.
			if (fileLastModifiedDateString.equals(systemCurrentTimeString)) {
				return true;
			} else {
				return false;
			}
		}
		return result;
	}

}
