/*
 * Exposes methods to the page in a WebView; each @JavascriptInterface method is called from
 * JavaScript on the bridge thread, not on the UI thread. Calls that touch views, dialogs or
 * playback are posted with runOnUiThread, while plain getters read the PlayerManager singleton's
 * current engine directly and return 0, "" or false when no engine exists. The context must be the
 * MainActivity, since most methods cast it to reach preferences, surfaces, dialogs and updates.
 * Function names the page registers are kept as strings and exposed through plain getters, and
 * dialog results go back to the page through callJs.
 */
package com.fenvivan.ott_play;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

import util.BuildInfo;

import app.player.LocalMirror;
import app.player.PlayerUtils;

// Interface class for JavaScript function to communicate with Android
public class JsBridge {
    /**
     * Last source passed to videoSetSrc; the posted runnable reads this field when it runs, not
     * the value it had at call time.
     */
    private String videoSrc;
    private String statusCallback;
    /**
     * Name of the page function that receives dialog results; the constructor leaves it null until
     * setDialogCallback sets it.
     */
    private String dialogCallback;
    /**
     * Page function name stored by setInterceptRequest and handed out only through
     * getInterceptRequest.
     */
    private String interceptRequest;
    /**
     * Must be the MainActivity: most methods cast it to Activity or MainActivity and would throw
     * ClassCastException otherwise.
     */
    private Context context;
    private PlayerManager playerManager;
    /**
     * Holds the dialog built by the latest showDialog call; each call replaces it.
     */
    private AlertDialog dialog;
    /**
     * Preferred audio language from the page; it starts empty, so the first non-empty
     * setPrefAudioLang counts as a change.
     */
    private String prefAudioLang;

    /**
     * The source and two of the callback names start as empty strings; the PlayerManager singleton
     * is fetched once and reused by every call.
     */
    public JsBridge(Context context) {
        this.context = context;
        videoSrc = "";
        statusCallback = "";
        interceptRequest = "";
        prefAudioLang = "";
        playerManager = PlayerManager.getInstance();
    }

    // Mirror functions
    @JavascriptInterface
    public int isLocalMirrorEnable() {
        // Reports the static LocalMirror flag to the page as 1 or 0.
        int res = LocalMirror.enabled ? 1 : 0;
        Log.d("OTT-PLAY-JS", "isLocalMirorEnable: "+res);
        return res;
    }
    /**
     * Any positive value turns the mirror on; zero or a negative value turns it off.
     */
    @JavascriptInterface
    public void SetLocalMirrorEnable(int enable) {
        LocalMirror.enabled = enable>0;
        Log.d("OTT-PLAY-JS", "SetLocalMirorEnable: "+enable);
    }

    @JavascriptInterface
    public void changePlayerType(int playerType) {
        Log.d("OTT-PLAY-JS", "changePlayerType: "+playerType);
        // Codes 0 and 1 both mean STANDART, 2 means EXO and 3 means EXO_MOD; unknown codes keep
        // the STANDART default, so 7 also gives STANDART.
        PlayerManager.PlayerType newType = PlayerManager.PlayerType.STANDART;
        switch(playerType) {
            case 0: newType = PlayerManager.PlayerType.STANDART; break;
            case 1: newType = PlayerManager.PlayerType.STANDART; break;
            case 2: newType = PlayerManager.PlayerType.EXO; break;
            case 3: newType = PlayerManager.PlayerType.EXO_MOD; break;
        }
        // A final copy is needed because the anonymous Runnable can capture only effectively final
        // locals, and newType is reassigned in the switch.
        PlayerManager.PlayerType finalNewType = newType;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switching rebuilds the engine and changes surface visibility, so it runs on the
                // UI thread.
                playerManager.switchPlayerType(finalNewType);
            }
        });
    }

    @JavascriptInterface
    public void clearAllPref() {
        Log.d("OTT-PLAY-JS", "clearAllPref.");
        // commit writes synchronously on the bridge thread; any failure, including a context that
        // is not a MainActivity, is only logged.
        try {
            ((MainActivity) context).getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            Log.d("OTT-PLAY-JS", "clearAllPref Exception", e);
        }
    }

    @JavascriptInterface
    public void closeApp() {
        Log.d("OTT-PLAY-JS", "closeApp!!");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) context).exitApp();
            }
        });
    }

    @JavascriptInterface
    public void delPrefKey(String prefKey) {
        Log.d("OTT-PLAY-JS", "delPrefKey: "+prefKey);
        // Removing a key that does not exist leaves the preferences unchanged.
        try {
            ((MainActivity) context).getPreferences(Context.MODE_PRIVATE).edit().remove(prefKey).commit();
        } catch (Exception e) {
            Log.d("OTT-PLAY-JS", "delPrefKey Exception", e);
        }
    }

    @JavascriptInterface
    public void deselectTrack(int ntrack) {
        Log.d("OTT-PLAY-JS", "deselTrack -> "+ntrack);
        // Runs directly on the bridge thread, unlike selectSubtitle, which posts to the UI thread.
        if (playerManager.getPlayer()==null)
            return;
        playerManager.getPlayer().deselectTrack(ntrack);
    }

    @JavascriptInterface
    public String getAppInfo() {
        String versionName = "";
        try {
            // On success the result has the form versionName + " [" + ExoPlayer version + ", " +
            // device info + "]"; if the package lookup fails, an empty string is returned.
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            versionName += " ["+ ExoPlayerLibraryInfo.VERSION_SLASHY +", "+ BuildInfo.deviceInfo +"]";

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("OTT-PLAY-JS", "getAppInfo exception", e);
        }
        Log.d("OTT-PLAY-JS", "getAppInfo : "+versionName);
        return versionName;
    }

    /**
     * Every call first cancels MainActivity's startup checks, so reading the version has that side
     * effect each time.
     */
    @JavascriptInterface
    public String getAppVersion() {
        ((MainActivity) context).cancelStartupChecks();
        String versionName = "";
        try {
            // versionCode is returned as decimal text, so 42 becomes "42"; a failed lookup returns
            // "".
            versionName = String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("OTT-PLAY-JS", "getAppVersion exception", e);
        }
        Log.d("OTT-PLAY-JS", "getAppVersion : "+versionName);
        return versionName;
    }

    @JavascriptInterface
    public String getAudioTracks() {
        String res = "";
        // With no engine the page gets an empty string; the format of the track list comes from
        // the engine.
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getAudioTracks();
        Log.d("OTT-PLAY-JS", "getAudioTracks -> "+res);
        return res;
    }

    @JavascriptInterface
    public String getCodecsInfo() {
        String res = ((MainActivity) context).getDisplayInfo();
        Log.d("OTT-PLAY-JS", "getCodecsInfo -> "+res);
        return res;
    }

    @JavascriptInterface
    public String getMac() {
        // The MAC address comes from the OTTApplication instance reached through the activity.
        String mac=((OTTApplication)((MainActivity) context).getApplication()).getMacAddress();
        Log.d("OTT-PLAY-JS", "getMac : "+mac);
        return mac;
    }

    @JavascriptInterface
    public int getMediaBufferLen() {
        int bufferLength = 0;
        // Stays 0 when no engine exists.
        if (playerManager.getPlayer()!=null)
            bufferLength = playerManager.getPlayer().getBufferLength();
        Log.d("OTT-PLAY-JS", "getMediaBufferLen: " + bufferLength);
        return bufferLength;
    }

    @JavascriptInterface
    public String getPrefKey(String prefKey) {
        String res = "";
        // Any exception, such as a null key or a stored value that is not a string, is logged and
        // leaves res as "".
        try {
            // The key sautorun is matched case-insensitively and is answered from BootUpReceiver's
            // autostart state as "1" or "0", never from preferences; any other key reads a string
            // preference and yields "" when it is missing.
            if (prefKey.toLowerCase().equals("sautorun")) {
                if (OTTApplication.BootUpReceiver.isAutostartEnabled())
                    res = "1";
                else
                    res = "0";
            }
            else
                res = ((MainActivity) context).getPreferences(Context.MODE_PRIVATE).getString(prefKey, "");

            Log.d("OTT-PLAY-JS", "getPrefKey: "+prefKey+":"+res);
        } catch (Exception ex) {
            Log.d("OTT-PLAY-JS", "getPrefKey Exception", ex);
        }
        return res;
    }

    @JavascriptInterface
    public String getPrefKeyAll() {
        String res = "";
        try {
            // getAll returns every stored type; JSONObject turns the map into one object string,
            // e.g. {"a":"1"}, and empty preferences give "{}".
            Map<String,?> keys = ((MainActivity) context).getPreferences(Context.MODE_PRIVATE).getAll();
            JSONObject prefs = new JSONObject(keys);
            res = prefs.toString();
            Log.d("OTT-PLAY-JS", "getPrefKeyAll: " + res);
        } catch (Exception ex) {
            Log.d("OTT-PLAY-JS", "getPrefKeyAll Exception", ex);
        }
        return res;
    }

    @JavascriptInterface
    public String getSDKVersion() {
        // SDK_INT is sent as text, so 30 becomes "30".
        String res = String.valueOf(Build.VERSION.SDK_INT);
        Log.d("OTT-PLAY-JS", "getSDKVersion : "+res);
        return res;
    }

    @JavascriptInterface
    public int getSelectedAudio() {
        // 0 is returned both when no engine exists and when the engine reports track 0.
        int res = 0;
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getAudioTrack();
        Log.d("OTT-PLAY-JS", "getSelectedAudio -> "+res);
        return res;
    }

    @JavascriptInterface
    public int getSelectedSubtitle() {
        int res = 0;
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getSubtitleTrack();
        Log.d("OTT-PLAY-JS", "getSelectedSubtitle -> "+res);
        return res;
    }

    @JavascriptInterface
    public String getSubtitles() {
        String res = "";
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getSubtitleTracks();
        Log.d("OTT-PLAY-JS", "getSubtitles -> "+res);
        return res;
    }

    @JavascriptInterface
    public String getVideoBitrate() {
        String res = "";
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getVideoBitrate();
        Log.d("OTT-PLAY-JS", "getVideoBitrate: " + res);
        return res;
    }

    @JavascriptInterface
    public String getVideoFrameRate() {
        String res = "";
        if (playerManager.getPlayer()!=null) {
            float frameRate = playerManager.getPlayer().getFrameRate();
            // A zero or negative rate is treated as unknown and sent as ""; 25.0f becomes "25.0".
            if (frameRate>0) {
                res = String.valueOf(frameRate);
            }
        }
        Log.d("OTT-PLAY-JS", "getVideoFrameRate: " + res);
        return res;
    }

    @JavascriptInterface
    public int getVolume() {
        int volume = 0;
        if (playerManager.getPlayer()!=null)
            volume = playerManager.getPlayer().getVolume();
        Log.d("OTT-PLAY-JS", "getVolume: " + volume);
        return volume;
    }

    @JavascriptInterface
    public void hidePip() {
        Log.d("OTT-PLAY-JS", "hide pip");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) context).hidePipView();
            }
        });
    }

    public String getInterceptRequest() {
        return interceptRequest;
    }

    @JavascriptInterface
    public int isAmlogic() {
        // Amlogic detection is delegated to PlayerUtils and returned as 1 or 0.
        int res = PlayerUtils.isAmlogic() ? 1: 0;
        Log.d("OTT-PLAY-JS", "isAmlogic: "+res);
        return res;
    }

    public String getDialogCallback() {
        return dialogCallback;
    }

    public String getStatusCallback() {
        return statusCallback;
    }

    public String getPrefAudioLang() {
        return prefAudioLang;
    }

    /**
     * Choosing storage opens UI, so the call is posted to the UI thread; what happens next is
     * handled by chooseLoadStorage.
     */
    @JavascriptInterface
    public void loadConfigFromUSB() {
        Log.d("OTT-PLAY-JS", "loadConfigFromUSB");
        ((Activity) context).runOnUiThread(() -> {
            loadConfigFromUsbOnUi();
        });
    }

    /**
     * pipUrl is passed unchanged to showPipVideo on the UI thread.
     */
    @JavascriptInterface
    public void playPip(String pipUrl) {
        Log.d("OTT-PLAY-JS", "run pip: "+pipUrl);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) context).showPipVideo(pipUrl);
            }
        });
    }

    /**
     * Reads a text file line by line and puts '\n' after every line, including the last, so
     * "a\r\nb" comes back as "a\nb\n". Any IOException, including a path that inDialogFolders
     * refuses, is logged and yields "".
     */
    @JavascriptInterface
    public String readFile(String path) {
        Log.d("OTT-PLAY-JS", "readFile "+path);
        File file = new File(path);
        String res = "";
        try (FileInputStream stream = new FileInputStream(inDialogFolders(file));
             BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            res = text.toString();
        } catch (IOException e) {
            Log.e("OTT-PLAY-JS", "readFile exception", e);
        }
        Log.d("OTT-PLAY-JS", "readFile return len: "+res.length());
        return res;
    }

    // The page reads only what the file dialog offers: the app's files, the device storage and
    // the cache, which holds the copies of USB files
    private File inDialogFolders(File file) throws IOException {
        // getCanonicalPath resolves ".." and symbolic links first, so a path like files/../x is
        // judged by where it really points.
        String path = file.getCanonicalPath();
        for (File folder : new File[]{context.getFilesDir(), context.getCacheDir(), Environment.getExternalStorageDirectory()}) {
            // The separator suffix makes this a true folder-prefix test: /data/files2/a does not
            // pass for /data/files, and the folder path itself does not pass either.
            if (path.startsWith(folder.getCanonicalPath() + File.separator))
                return file;
        }
        // FileNotFoundException is an IOException, so readFile catches it and returns an empty
        // string.
        throw new FileNotFoundException(path + " is outside the file dialog's folders");
    }

    /**
     * Unlike most calls here, downloadApk is invoked directly on the bridge thread.
     */
    @JavascriptInterface
    public void runUpdate(String url) {
        Log.d("checkUpdate", "Check Update with URL "+url);
        ((MainActivity) context).downloadApk(url);
    }

    private void loadConfigFromUsbOnUi() {
        ((MainActivity) context).chooseLoadStorage();
    }

    @JavascriptInterface
    public void saveConfigToUSB() {
        Log.d("OTT-PLAY-JS", "saveConfigToUSB");
        ((Activity) context).runOnUiThread(() -> {
            saveConfigToUsbOnUi();
        });
    }

    private void saveConfigToUsbOnUi() {
        ((MainActivity) context).chooseSaveStorage();
    }

    /**
     * The value is stored first; for sautorun, the autostart receiver is then enabled only when
     * the value is exactly "1", and any other value disables it.
     */
    @JavascriptInterface
    public void savePrefKey(String prefKey, String prefValue) {
        try {
            Log.d("OTT-PLAY-JS", "savePrefKey: "+prefKey+":"+prefValue);
            ((MainActivity) context).setPreference( prefKey, prefValue );
            if (prefKey.toLowerCase().equals("sautorun")) {
                OTTApplication.BootUpReceiver.setAutostartEnabled(prefValue.equals("1"));
            }
        } catch (Exception ex) {
            Log.d("OTT-PLAY-JS", "savePrefKey Exception", ex);
        }
    }

    /**
     * The null check is made inside the runnable, so it tests the engine that exists when the
     * runnable runs.
     */
    @JavascriptInterface
    public void selectSubtitle(int ntrack) {
        Log.d("OTT-PLAY-JS", "selectSubtitle -> "+ntrack);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer()==null)
                    return;
                playerManager.getPlayer().selectSubtitleTrack(ntrack);
            }
        });
    }

    @JavascriptInterface
    public void selectTrack(int ntrack) {
        Log.d("OTT-PLAY-JS", "selTrack -> "+ntrack);
        if (playerManager.getPlayer()==null)
            return;
        playerManager.getPlayer().selectAudioTrack(ntrack);
    }

    @JavascriptInterface
    public void setAmlogicFix(int amlogicFix) {
        Log.d("OTT-PLAY-JS", "setAmlogicFix: "+amlogicFix);
        // With no engine the flag is not passed to PlayerManager at all; 1 enables the fix and any
        // other value disables it.
        if (playerManager.getPlayer()==null)
            return;
        boolean isAmlogicFix = amlogicFix==1;
        playerManager.setAmlogicFix(isAmlogicFix);
    }

    @JavascriptInterface
    public void setAudioRender(int render) {
        Log.d("OTT-PLAY-JS", "setAudioRender: "+render);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 0 maps to EXTENSION_RENDERER_MODE_ON and 1 maps to
                // EXTENSION_RENDERER_MODE_PREFER; other values change nothing.
                switch (render) {
                    case 0: playerManager.setAudioRender(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);break;
                    case 1: playerManager.setAudioRender(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);break;
                }
            }
        });
    }

    /**
     * Any non-zero enable turns auto refresh on, and the fallback rate is passed on unchanged;
     * both calls run on the bridge thread.
     */
    @JavascriptInterface
    public void setAutoRefreshRate(int enable, int fallbackRate) {
        Log.d("OTT-PLAY-JS", "setAutoRefreshRate enable: "+enable+" default: "+fallbackRate);
        ((MainActivity) context).setAutoRefreshEnabled(enable!=0);
        ((MainActivity) context).setFallbackRefreshRate(fallbackRate);
    }

    /**
     * Only logs the argument.
     */
    @JavascriptInterface
    public void setAutostart(String force)
    {
        Log.d("OTT-PLAY-JS", "setAutostart: "+force);
    }

    /**
     * Stores only the function name; showDialog and onDialogCancel call it through callJs with a
     * result code and the text.
     */
    @JavascriptInterface
    public void setDialogCallback(String func) {
        Log.d("OTT-PLAY-JS", "setDialogCallback -> "+func);
        dialogCallback = func;
    }

    @JavascriptInterface
    public void setInterceptRequest(String func) {
        Log.d("OTT-PLAY-JS", "setInterceptRequest: "+func);
        interceptRequest = func;
    }

    /**
     * If no engine exists when the runnable runs, the size is dropped and PlayerManager keeps its
     * previous buffer values.
     */
    @JavascriptInterface
    public void setMediaBuffer(int bufferSize) {
        Log.d("OTT-PLAY-JS", "setMediaBuffer: " + bufferSize);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer() == null)
                    return;
                playerManager.setMediaBuffer(bufferSize);
            }
        });
    }

    @JavascriptInterface
    public void setPipSize(int l, int t, int w, int h) {
        Log.d("OTT-PLAY-JS", "Pip set size l:"+l+",t:"+t+",w:"+w+",h:"+h);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) context).setPipMargins(l, t, w, h);
            }
        });
    }

    @JavascriptInterface
    public void setPrefAudioLang(String lang) {
        Log.d("OTT-PLAY-JS", "setPrefAudioLang: " + lang);
        // The comparison ignores case, so "ENG" after "eng" does not prepare the engine again.
        if (prefAudioLang.equalsIgnoreCase(lang))
            return;

        prefAudioLang = lang;

        if (playerManager.getPlayer()==null)
            return;

        // After a real change the current engine is prepared again; with no engine the value is
        // only stored.
        playerManager.getPlayer().prepare();
    }

    /**
     * Any non-zero mode is passed as true to setVolumeKeyMode.
     */
    @JavascriptInterface
    public void setRLKeyForVolume(int mode) {
        Log.d("OTT-PLAY-JS", "setRLKeyForVolume: "+mode);
        ((MainActivity) context).setVolumeKeyMode(mode!=0);
    }

    /**
     * Stores the status function name; in this class it is only returned by getStatusCallback.
     */
    @JavascriptInterface
    public void setStatusCallback(String func) {
        Log.d("OTT-PLAY-JS", "setStatusCallback -> "+func);
        statusCallback = func;
    }

    /**
     * Left, top, width and height are passed as the page gives them to setVideoMargins on the UI
     * thread.
     */
    @JavascriptInterface
    public void setVideoSize(int l, int t, int w, int h) {
        Log.d("OTT-PLAY-JS", "Set size: l:"+l+",t:"+t+",w:"+w+",h:"+h);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) context).setVideoMargins(l, t, w, h);
            }
        });
    }

    /**
     * The value is forwarded unchanged, on the engine's own volume scale.
     */
    @JavascriptInterface
    public void setVolume(int volume) {
        Log.d("OTT-PLAY-JS", "setVolume: "+volume);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer()==null)
                    return;
                playerManager.getPlayer().setVolume(volume);
            }
        });
    }

    @JavascriptInterface
    public void showDialog(String title, String text, String defaultText) {
        Log.d("OTT-PLAY-JS", "showDialog : "+text + "start: "+defaultText);
        // The page calls in on the bridge thread; the dialog is built and shown on the UI thread
        ((Activity) context).runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(text);

            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(defaultText);
            builder.setView(input);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // Clicks are delivered on the UI thread, so runOnUiThread runs the action at once
                // here rather than queuing it.
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        // Backslashes are doubled before quotes are escaped; the reverse order
                        // would double the backslash just added. Example: it's\x becomes it\'s\\x
                        // and is sent as 1,'it\'s\\x'.
                        public void run() {
                            // escape the entered text so it stays inside the JS string literal
                            String value = input.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
                            ((MainActivity) context).callJs(dialogCallback, "1,'" + value + "'");
                        }
                    });
                }
            });

            // Cancel reports 0 with an empty string through onDialogCancel, while OK reports 1
            // with the entered text.
            builder.setNegativeButton(android.R.string.cancel, (di, which) -> onDialogCancel(di, which));

            // The new dialog replaces the one stored by an earlier call; that earlier dialog is
            // not dismissed here.
            dialog = builder.create();
            dialog.show();
            input.requestFocus();
            // Moves the cursor to the end of the default text.
            input.setSelection(input.getText().length());
        });
    }

    /**
     * Sends the cancel result 0,'' to the page's dialog callback.
     */
    private void runDialogCallbackOnUi() {
        ((MainActivity) context).callJs(dialogCallback, "0,''");
    }

    /**
     * Handles the cancel button; the AlertDialog closes itself after the button listener returns.
     */
    private void onDialogCancel(DialogInterface dialog, int which) {
        ((Activity) context).runOnUiThread(()-> {
            runDialogCallbackOnUi();
        });
    }

    /**
     * File choosing is handed to MainActivity's requestOpenFile on the UI thread.
     */
    @JavascriptInterface
    public void showFileDialog(String selectedFile, String filter) {
        Log.d("OTT-PLAY-JS", "showFileDialog filter: "+filter+" selFile: "+selectedFile);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) context).requestOpenFile(selectedFile, filter);
            }
        });
    }

    @JavascriptInterface
    public String toggleTrack() {
        // Only reads the current audio track label; no track is changed here.
        String res = "";
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getAudioTrackLabel();
        Log.d("OTT-PLAY-JS", "toogleTrack -> "+res);
        return res;
    }

    @JavascriptInterface
    public void videoContinue() {
        Log.d("OTT-PLAY-JS", "Play/Pause");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer() == null)
                    return;
                // A playing engine is paused; in any other state the engine is told to play.
                if (playerManager.getPlayer().isPlaying())
                    playerManager.getPlayer().pause();
                else
                    playerManager.getPlayer().play();
            }
        });
    }

    @JavascriptInterface
    public int videoGetDuration() {
        // Duration and position are in the engine's own units and are 0 without an engine.
        int dur = 0;
        if (playerManager.getPlayer()!=null)
            dur = playerManager.getPlayer().getVideoDuration();
        Log.d("OTT-PLAY-JS", "videoGetDuration: " + dur);
        return dur;
    }

    @JavascriptInterface
    public int videoGetPos() {
        int pos = 0;
        if (playerManager.getPlayer()!=null)
            pos = playerManager.getPlayer().getCurrentPosition();
        Log.d("OTT-PLAY-JS", "videoGetPos: " + pos);
        return pos;
    }

    @JavascriptInterface
    public int videoHeight() {
        int res = 0;
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getVideoHeight();
        Log.d("OTT-PLAY-JS", "videoHeight : "+res);
        return res;
    }

    @JavascriptInterface
    public boolean videoIsPlaying() {
        boolean res = false;
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().isPlaying();
        Log.d("OTT-PLAY-JS", "videoIsPlaying: "+res);
        return res;
    }

    @JavascriptInterface
    public void videoPause() {
        Log.d("OTT-PLAY-JS", "Pause");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer() == null)
                    return;
                playerManager.getPlayer().pause();
            }
        });
    }

    @JavascriptInterface
    public void videoPlay() {
        Log.d("OTT-PLAY-JS", "Play");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer() == null)
                    return;
                playerManager.getPlayer().play();
            }
        });
    }

    @JavascriptInterface
    public void videoSetPos(final int npos) {
        Log.d("OTT-PLAY-JS", "videoSetPos: " + npos);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer()==null)
                    return;
                playerManager.getPlayer().seekTo(npos);
            }
        });
    }

    @JavascriptInterface
    public void videoSetSrc(String src) {
        // The field is written on the bridge thread and read later in the runnable, so after two
        // quick calls both runnables play the latest source.
        videoSrc = src;
        Log.d("OTT-PLAY-JS", "videoSetSrc: " + videoSrc);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // playSource ignores null and creates an engine on first use.
                playerManager.playSource(videoSrc);
            }
        });
    }

    @JavascriptInterface
    public void videoStop() {
        Log.d("OTT-PLAY-JS", "Stop");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerManager.getPlayer()==null)
                    return;
                playerManager.getPlayer().stop();
            }
        });
    }

    @JavascriptInterface
    public int videoWidth() {
        int res = 0;
        if (playerManager.getPlayer()!=null)
            res = playerManager.getPlayer().getVideoWidth();
        Log.d("OTT-PLAY-JS", "videoWidth : "+res);
        return res;
    }
}
