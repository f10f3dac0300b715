/*
 * Robolectric tests of the bridge's settings features: stored preferences, text and file dialogs,
 * export and import of settings to USB or device storage, device information and the APK update.
 * Each test calls the bridge as the page would, then clicks through the AlertDialog it opens,
 * found with ShadowDialog.getLatestDialog and the find helper. waitIdle then runs the main looper
 * so posted callbacks finish before the checks. The answer the page gets is read from the last
 * entry of scripts, the newest JavaScript call made for the page.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    @Test
    public void preferencesRoundTrip() throws Exception {
        bridge.savePrefKey("portal", "a");
        bridge.savePrefKey("lang", "de");
        assertEquals("de", bridge.getPrefKey("lang"));
        JSONObject all = new JSONObject(bridge.getPrefKeyAll());
        // Two keys were stored, so the JSON dump must hold exactly those two entries.
        assertEquals(2, all.length());
        assertEquals("a", all.getString("portal"));
        bridge.delPrefKey("lang");
        // A deleted key reads back as an empty string, not null.
        assertEquals("", bridge.getPrefKey("lang"));
        bridge.clearAllPref();
        // After clearAllPref the JSON dump is an empty object.
        assertEquals("{}", bridge.getPrefKeyAll());
    }

    @Test
    public void textDialogAnswersTheCallback() throws Exception {
        bridge.setDialogCallback("onDialog");
        // the page calls in on the WebView's bridge thread
        Thread page = new Thread(() -> bridge.showDialog("Title", "Name?", "start"));
        page.start();
        // Joining before idling the main looper makes sure the dialog request has been posted
        // before waitIdle runs it.
        page.join();
        waitIdle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("start", input.getText().toString());
        // A quote and a backslash are typed to show the escaping: it's a \ b reaches the page as
        // 'it\'s a \\ b', each quote and backslash prefixed with a backslash.
        input.setText("it's a \\ b");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertEquals("onDialog(1,'it\\'s a \\\\ b')", scripts.get(scripts.size() - 1));

        // This call is made from the test thread with an empty default; cancelling answers with 0
        // and an empty string.
        bridge.showDialog("Title", "Name?", "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitIdle();
        assertEquals("onDialog(0,'')", scripts.get(scripts.size() - 1));
    }

    @Test
    public void fileDialogGivesTheChosenPathAndReadFileItsText() throws Exception {
        // The .txt file sits in a subfolder with a .json file elsewhere, so the txt filter must
        // leave exactly one entry in the file list.
        File file = new File(activity.getFilesDir(), "lists/channels.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "one\ntwo");
        Files.writeString(new File(activity.getFilesDir(), "other.json").toPath(), "{}");
        bridge.setDialogCallback("onFile");

        bridge.showFileDialog("", "txt");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // find walks the view tree in order, so list 0 is the volume list and list 1 the file
        // list.
        ListView fileList = find(dialog.getWindow().getDecorView(), ListView.class).get(1);
        assertEquals(1, fileList.getAdapter().getCount());
        // Selecting the only entry and pressing OK answers with 1 and the file's absolute path.
        fileList.performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertEquals("onFile(1,'" + file.getAbsolutePath() + "')", scripts.get(scripts.size() - 1));
        // readFile gives the lines back each ending with a newline, so a file without a final
        // newline gains one.
        assertEquals("one\ntwo\n", bridge.readFile(file.getAbsolutePath()));
        File prefs = new File(activity.getDataDir(), "shared_prefs/private.xml");
        prefs.getParentFile().mkdirs();
        Files.writeString(prefs.toPath(), "<map/>");
        // A file under the data dir's shared_prefs folder reads as an empty string even though it
        // exists and has content.
        assertEquals("", bridge.readFile(prefs.getAbsolutePath()));

        bridge.showFileDialog("", "txt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitIdle();
        assertEquals("onFile(0,'')", scripts.get(scripts.size() - 1));
    }

    private void plugInUsbStick() {
        // A mass-storage interface (USB class 8) with one bulk IN and one bulk OUT endpoint, as a
        // USB stick reports.
        UsbInterface storage = new UsbInterface(0, 0, "storage", 8, 6, 80);
        storage.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{storage});
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "stick", "1",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The stick is added to the shadow UsbManager without permission granted, so the app must
        // ask for it.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(stick, false);
    }

    @Test
    public void usbVolumeIsListedAndAsksForPermission() {
        plugInUsbStick();
        bridge.showFileDialog("", "txt");
        ListView volumes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // The stick is listed as the first volume, by its device name.
        assertEquals("/dev/bus/usb/001/002", volumes.getAdapter().getItem(0));
        volumes.performItemClick(null, 0, 0);
        // Clicking it without permission leaves the dialog waiting on the permission request.
        assertTrue(FileBrowserDialog.awaitingUsbPermission);
    }

    @Test
    public void playbackGoesOnBehindTheUsbSavePromptOnly() throws Exception {
        plugInUsbStick();
        play(serve("/tone.wav", wav(30000)));
        // The storage choice is answered with its first entry while the stick is plugged in; the
        // pause and stop that follow stand for the prompt covering the activity.
        bridge.saveConfigToUSB();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        controller.pause().stop();
        // Playback must keep going through that pause and stop.
        assertTrue(bridge.videoIsPlaying());
        // A later pause and stop, with no prompt open, must stop playback, so only the one pause
        // behind the prompt is exempt.
        controller.restart().resume().pause().stop();
        assertFalse(bridge.videoIsPlaying());
    }

    @Test
    public void settingsAreSavedToDeviceStorageAndLoadedBack() throws Exception {
        bridge.savePrefKey("portal", "http://main.tvportal.example/");
        bridge.saveConfigToUSB();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView storages = choice.getListView();
        // Device storage is offered as the last entry of the storage choice.
        assertEquals(activity.getString(com.kbc_play.R.string.fileOnDevice), storages.getAdapter().getItem(storages.getCount() - 1));
        storages.performItemClick(null, storages.getCount() - 1, 0);
        File saved = new File(Environment.getExternalStorageDirectory(), "settings.json");
        // The saved file holds exactly the JSON returned by getPrefKeyAll.
        assertEquals(bridge.getPrefKeyAll(), Files.readString(saved.toPath()));

        bridge.clearAllPref();
        bridge.loadConfigFromUSB();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<ListView> lists = find(dialog.getWindow().getDecorView(), ListView.class);
        // Loading picks device storage as the last volume, then searches the file list, whose
        // items are File objects, for the saved file.
        lists.get(0).performItemClick(null, lists.get(0).getCount() - 1, 0);
        ListView fileList = lists.get(1);
        for (int i = 0; i < fileList.getCount(); i++) {
            if (fileList.getAdapter().getItem(i).equals(saved)) fileList.performItemClick(null, i, 0);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertEquals("http://main.tvportal.example/", bridge.getPrefKey("portal"));
        // Importing restores the cleared key and reloads the WebView exactly once.
        assertEquals(1, shadowOf(activity.getWebView()).getReloadInvocations());
    }

    @Test
    public void deviceInfoIsReal() throws Exception {
        // getAppInfo is the app version followed by the ExoPlayer version, maker, model and
        // Android release in brackets.
        assertEquals("1.0 [" + ExoPlayerLibraryInfo.VERSION_SLASHY + ", " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + "]", bridge.getAppInfo());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), bridge.getSDKVersion());
        // The expected MAC comes from the host's files: eth0 if it exists, else wlan0, trimmed and
        // upper-cased, or empty when neither exists.
        File eth0 = new File("/sys/class/net/eth0/address");
        File wlan0 = new File("/sys/class/net/wlan0/address");
        File address = eth0.exists() ? eth0 : wlan0;
        assertEquals(address.exists() ? Files.readString(address.toPath()).trim().toUpperCase() : "", bridge.getMac());
        // isAmlogic must report 1 when /proc/cpuinfo mentions amlogic in any case, else 0; the
        // expectation is read from the host's own file.
        boolean amlogic = Files.readString(new File("/proc/cpuinfo").toPath()).toLowerCase().contains("amlogic");
        assertEquals(amlogic ? 1 : 0, bridge.isAmlogic());
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = "PK fake apk".getBytes();
        // The download of a path added to cut is expected to fail.
        cut.add("/broken.apk");
        bridge.runUpdate(serve("/broken.apk", apk));
        // Waits for either outcome, the logged download error or a started activity, then checks
        // that no installer was started.
        waitFor(() -> PlaybackTest.logged("downloadApk exception") > 0 || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        bridge.runUpdate(serve("/update.apk", apk));
        // A one-element array carries the intent out of the lambda, since getNextStartedActivity
        // removes it from the queue.
        Intent[] installer = new Intent[1];
        waitFor(() -> (installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The installer gets read access to a content URI whose data must equal the served bytes.
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(installer[0].getData()).readAllBytes());
    }

    /**
     * Runs every task queued on the main looper so far, so clicks and posted callbacks finish
     * before the assertions.
     */
    private static void waitIdle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Collects each view of the given type depth-first, the view before its children, so list
     * order follows layout order.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
