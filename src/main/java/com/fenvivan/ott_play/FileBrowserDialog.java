/*
 * Builds a modal picker that shows one flat, sorted list of files whose extension matches a given
 * set. The files are gathered recursively from the app's files directory, from external storage,
 * or from the first partition of a USB mass-storage device. A volume list sits above the file
 * list. Picking a volume swaps the file list's adapter and shrinks the volume list to a ".." row
 * that rebuilds both lists. One selected index, shared by both adapters, drives the highlight and
 * is read on OK to pass the File or UsbFile to the listener.
 */
package com.fenvivan.ott_play;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kbc_play.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;

/**
 * Extends the builder rather than the dialog, so show() is overridden to fill the list before the
 * dialog appears.
 */
public class FileBrowserDialog extends androidx.appcompat.app.AlertDialog.Builder {


	private ListView fileListView;
	private ListView volumeList;
	private LinearLayout contentLayout;
	/**
	 * Used whenever navigateTo gets an empty path, both on show() and after "..".
	 */
	private final String rootPath;

	private List<File> fileList = new ArrayList<>();
	private List<UsbFile> usbFileList = new ArrayList<>();
	private String extensions;
	private UsbMassStorageDevice[] usbVolumes;
	private FileSelectListener listener;
	private TextView pathView;
	/**
	 * Index into whichever list is shown, with -1 meaning none; every new listing resets it.
	 */
	private int selectedPosition = -1;
	private String selectedPath;
	/**
	 * Static, so it is readable without an instance; set when USB permission is requested and
	 * cleared on OK or Cancel.
	 */
	public static boolean awaitingUsbPermission = false;


	public FileBrowserDialog(Context context, String extensions, String path) {
		super(context);
		this.extensions = extensions;
		this.selectedPath = path;
		rootPath = context.getFilesDir().getPath();
		pathView = createTitleView(context);
		contentLayout = createContentLayout(context);

		volumeList = createVolumeList(context);
		if (volumeList != null) contentLayout.addView(volumeList);

		fileListView = createFileListView(context);
		contentLayout.addView(fileListView);

		setCustomTitle(pathView)
				.setView(contentLayout)
				.setPositiveButton(android.R.string.ok, this::onConfirm)
				.setNegativeButton(android.R.string.cancel, this::onCancelled);
	}

	private static int compareFilePaths(File first, File second) {
		return first.getPath().compareTo(second.getPath());
	}

	private List<File> collectFiles(String directory, List<File> list) {
		File path = new File(directory);
		if (list == null) list = new ArrayList<>();
		File[] files = path.listFiles();
		if (files != null) {
			for (File entry : files) {
				if (entry.isDirectory()) {
					collectFiles(entry.getPath(), list);
				} else {
					// The text after the last dot is tested with contains against the whole
					// extensions string, e.g. "clip.mp4" tests "mp4". A name with no dot tests the
					// full name, since lastIndexOf gives -1. An empty extensions string adds
					// nothing.
					if (!extensions.isEmpty() && extensions.contains(entry.getName().substring(entry.getName().lastIndexOf(".") + 1))) list.add(entry);
				}
			}
		}
		// Each recursive call sorts the shared list; the outermost call sorts last and gives the
		// final path order.
		Collections.sort(list, FileBrowserDialog::compareFilePaths);

		// Matched after sorting so the index fits the displayed order; if several paths match, the
		// last one wins.
		selectedPosition = -1;
		for (File f : list) {
			if (!selectedPath.isEmpty() && f.getAbsolutePath().equalsIgnoreCase(selectedPath))
				selectedPosition = list.indexOf(f);
		}
		return list;
	}

	private List<UsbFile> collectUsbFiles(UsbFile path, List<UsbFile> list) {
		if (list == null) list = new ArrayList<>();
		UsbFile[] files = null;
		try {
			// On IOException the folder counts as empty, so one unreadable directory does not stop
			// the scan.
			files = path.listFiles();
		} catch (IOException e) {
			Log.e("OTT-PLAY", "getUsbFiles exception", e);
		}
		if (files != null) {
			for (UsbFile entry : files) {
				if (entry.isDirectory()) {
					collectUsbFiles(entry, list);
				} else {
					if (extensions.contains(entry.getName().substring(entry.getName().lastIndexOf(".") + 1))) list.add(entry);
				}
			}
		}
		Collections.sort(list, new Comparator<UsbFile>() {
			@Override
			public int compare(UsbFile first, UsbFile second) {
				return first.getAbsolutePath().compareTo(second.getAbsolutePath());
			}
		});
		return list;
	}

	private int getItemHeight(Context context) {
		TypedValue typedValue = new TypedValue();
		DisplayMetrics dm = new DisplayMetrics();
		// Resolves the theme's small list-item height and converts it to pixels with the default
		// display's metrics.
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
		getDefaultDisplay(context).getMetrics(dm);
		return (int) TypedValue.complexToDimension(typedValue.data, dm);
	}

	@SuppressWarnings("deprecation")
	private static Display getDefaultDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	private LinearLayout createContentLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Keeps the dialog as tall as the screen even when the lists are short.
		layout.setMinimumHeight(getScreenHeight(context));
		return layout;
	}

	private static int getScreenHeight(Context context) {
		return getScreenSize(context).y;
	}

	private static Point getScreenSize(Context context) {
		Point point = new Point();
		getDefaultDisplay(context).getSize(point);
		return point;
	}

	private TextView createTitleView(Context context) {
		return createTextView(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
	}

	private TextView createTextView(Context context, int textAppearance) {
		TextView textView = new TextView(context);
		textView.setTextAppearance(context, textAppearance);
		int itemHeight = getItemHeight(context);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
		textView.setMinHeight(itemHeight);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(15, 0, 0, 0);
		return textView;
	}

	public interface FileSelectListener {
		void onSelected(Object file, boolean usbFile);

		void onCancelled();
	}

	private class FileAdapter extends ArrayAdapter<File> {

		public FileAdapter(Context context, List<File> list) {
			super(context, android.R.layout.simple_list_item_1, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			File item = getItem(position);
			if (view != null) {
				view.setText(item.getName());
				// Compares against the dialog's shared selectedPosition, so rows repaint only
				// after notifyDataSetChanged.
				view.setBackgroundColor(selectedPosition == position ?
						getContext().getResources().getColor(android.R.color.holo_blue_dark) :
						getContext().getResources().getColor(android.R.color.transparent));
			}
			return view;
		}
	}

	private class UsbFileAdapter extends ArrayAdapter<UsbFile> {

		public UsbFileAdapter(Context context, List<UsbFile> list) {
			super(context, android.R.layout.simple_list_item_1, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			UsbFile item = getItem(position);
			if (view != null) {
				view.setText(item.getName());
				view.setBackgroundColor(selectedPosition == position ?
						getContext().getResources().getColor(android.R.color.holo_blue_dark) :
						getContext().getResources().getColor(android.R.color.transparent));
			}
			return view;
		}
	}

	private void navigateTo(String path) {
		if (path.isEmpty()) path = rootPath;
		fileList.clear();
		fileList.addAll(collectFiles(path, null));
		fileListView.setAdapter(new FileAdapter(getContext(), fileList));
		updatePathLabel(path);
	}

	@Override
	public androidx.appcompat.app.AlertDialog show() {
		navigateTo("");
		return super.show();
	}

	private void onCancelled(DialogInterface dialog, int id) {
		awaitingUsbPermission = false;
		if (listener != null) listener.onCancelled();
	}

	private void onConfirm(DialogInterface dialog, int id) {
		awaitingUsbPermission = false;
		// The flag is true when the item is not a File, that is, it came from the USB adapter.
		if (selectedPosition > -1 && listener != null) {
			listener.onSelected(fileListView.getItemAtPosition(selectedPosition), !(fileListView.getItemAtPosition(selectedPosition) instanceof File));
		}
	}

	private void onVolumeSelected(Context context, AdapterView<?> parent, View view, int position, long id) {
		boolean navigated = false;
		// The last row is the on-device entry, so a position equal to the USB count picks external
		// storage, e.g. row 2 with two devices.
		if (usbVolumes.length == position) {
			navigateTo(Environment.getExternalStorageDirectory().getPath());
			navigated = true;
		} else {
			UsbMassStorageDevice usbStorage = usbVolumes[position];
			UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
			try {
				// Without permission, only a request goes out, with no PendingIntent for the
				// result, and the lists stay as they are; the volume has to be picked again to be
				// listed.
				if (!manager.hasPermission(usbStorage.getUsbDevice())) {
					awaitingUsbPermission = true;
					manager.requestPermission(usbStorage.getUsbDevice(), null);
				} else {
					usbStorage.init();
					// Only the first partition is browsed; a failure in init or in the scan is
					// logged and leaves the view unchanged.
					UsbFile root = usbStorage.getPartitions().get(0).getFileSystem().getRootDirectory();
					usbFileList.clear();
					usbFileList.addAll(collectUsbFiles(root, null));
					// Reset here because collectUsbFiles never touches the selection.
					selectedPosition = -1;
					fileListView.setAdapter(new UsbFileAdapter(getContext(), usbFileList));
					updatePathLabel(usbStorage.getUsbDevice().getDeviceName());
					navigated = true;
				}
			} catch (Exception e) {
				Log.e("OTT-PLAY", "createUsbItem : setOnItemClickListener exception.", e);
			}
		}
		if (navigated) {
			volumeList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new String[]{".."}));
			volumeList.setOnItemClickListener((parent1, view1, position1, id1) -> onBackToVolumes(context, parent1, view1, position1, id1));
		}
	}

	private void onBackToVolumes(Context context, AdapterView<?> parent, View view, int position, long id) {
		// Both lists are recreated, so the volume rows and their handler come back and USB devices
		// are rescanned; navigation returns to the app files directory, not to external storage.
		contentLayout.removeAllViews();
		volumeList = createVolumeList(context);
		if (volumeList != null) contentLayout.addView(volumeList);
		fileListView = createFileListView(context);
		contentLayout.addView(fileListView);
		navigateTo("");
	}

	private void onFileItemClicked(AdapterView<?> parent, View view, int position, long id) {
		ArrayAdapter adapter;
		if (parent.getAdapter() instanceof FileAdapter) {
			adapter = (FileAdapter) parent.getAdapter();
			// Clicking the selected row again clears the selection.
			if (position == selectedPosition) {
				selectedPosition = -1;
			} else {
				selectedPosition = position;
			}
		} else if (parent.getAdapter() instanceof UsbFileAdapter) {
			adapter = (UsbFileAdapter) parent.getAdapter();
			if (position == selectedPosition) {
				selectedPosition = -1;
			} else {
				selectedPosition = position;
			}
		} else {
			return;
		}
		adapter.notifyDataSetChanged();
	}

	private ListView createVolumeList(Context context) {
		// Refreshes usbVolumes, which onVolumeSelected indexes by row position.
		usbVolumes = UsbMassStorageDevice.getMassStorageDevices(getContext());
		ListView list = new ListView(context);
		String[] volumeItems = new String[usbVolumes.length + 1];
		for (int i = 0; i < usbVolumes.length; i++) {
			volumeItems[i] = usbVolumes[i].getUsbDevice().getDeviceName();
		}
		volumeItems[usbVolumes.length] = getContext().getString(R.string.fileOnDevice);
		list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, volumeItems));
		list.setOnItemClickListener((parent, view, position, id) -> onVolumeSelected(context, parent, view, position, id));
		return list;
	}

	private ListView createFileListView(Context context) {
		ListView list = new ListView(context);
		list.setOnItemClickListener(this::onFileItemClicked);
		return list;
	}


	private void updatePathLabel(String path) {
		// The label may take 99% of the screen width; measureTextWidth adds an 80-pixel allowance
		// to the text's right edge.
		int labelWidth = (int) (0.99 * getScreenSize(getContext()).x);
		if (measureTextWidth(path, pathView.getPaint()) > labelWidth) {
			// Drops leading segments until "..." plus the rest fits. The "/" search starts at
			// index 2, skipping the current leading slash, so "/data/user/0/files" becomes
			// "/user/0/files". If no later slash exists, two characters are dropped.
			while(measureTextWidth("..."+path, pathView.getPaint()) > labelWidth) {
				int index = path.indexOf("/", 2);
				if (index > 0) path = path.substring(index);
				else path = path.substring(2);
			}
			path = "..." + path;
		}
		pathView.setText(path);
	}

	public int measureTextWidth(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return (bounds.left + bounds.width() + 80);
	}

	/**
	 * Returns this so it chains with the builder calls.
	 */
	public FileBrowserDialog setListener(FileSelectListener listener) {
		this.listener = listener;
		return this;
	}

}
