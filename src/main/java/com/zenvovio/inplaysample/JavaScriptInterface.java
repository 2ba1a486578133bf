/*
 * Bridges a WebView page to native playback and offline download of DRM-protected video; each
 * @JavascriptInterface method can be called from page script. config and the setters write the
 * page's choices into static fields of Constants, and the getters read them back, so every caller
 * shares that one global state. Downloads move through downloadStatus: a download starts only from
 * 0, records its DownloadManager ids in downloadList, and goes back to 0 when the broadcast
 * receivers see the last id finish. The local paths of finished downloads are kept in
 * SharedPreferences keyed by the content URL, and the delete, offline-play and status methods read
 * them from there.
 */
package com.zenvovio.inplaysample;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.pelmetro.inplay.cwv.WidevineHandler;
import com.pelmetro.inplay.downloader.DownloadInfoPreferences;
import com.pelmetro.inplay.downloader.FileDownloader;
import com.pelmetro.inplay.downloader.OfflineLicenseDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class JavaScriptInterface {
    private String TAG = "INPLAYSample";
    private Activity activity;
    private WidevineHandler wvHandler;
    private FileDownloader mFileDownloader;
    /**
     * Download state shared by both flows: 0 idle, 1 modular download running, 2 classic download
     * running. The download methods start work only when it is 0, so a second tap during a
     * download does nothing.
     */
    private int downloadStatus = 0;
    /**
     * Ids of the DownloadManager requests still pending for a modular download. It is synchronized
     * because MWVDownloadTask adds ids on a pool thread while onComplete removes them on the main
     * thread.
     */
    private List<Long> downloadList = Collections.synchronizedList(new ArrayList<Long>());

    public JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * Acquires the offline key for whichever modular URL and DRM server are current in Constants
     * when the thread runs, not when it is created.
     */
    Thread thread = new Thread() {
        @Override
        public void run() {
            OfflineLicenseDownloader.acquireOfflineKey(Constants.MODULAR_VIDEO_URL, Constants.MODULAR_DRM_SERVER, activity.getApplication(), "[]" );
        }
    };

    @android.webkit.JavascriptInterface
    public void config(String defAd, String defAdBanner, String defContent, String drmServer, String portalKey, String classicSubs, String testContent) {
        // A null ad URL switches ads off but leaves the old AD_URL and AD_BANNER values in place.
        if (defAd != null) {
            Constants.AD_ON = true;
            Constants.AD_URL = defAd;
            Constants.AD_BANNER = defAdBanner;
        } else {
            Constants.AD_ON = false;
        }
        if(isModularContent(defContent)){
            if(testContent != null && testContent.equals("AES-CTR")){
                Constants.MODULAR_CTR_DRM_SERVER = drmServer;
                Constants.MODULAR_CTR_VIDEO_URL = defContent;
                Constants.MODULAR_VIDEO_URL = defContent;
                Constants.MODULAR_DRM_SERVER = drmServer;
            }
            if(testContent != null && testContent.equals("AES-CBC")){
                Constants.MODULAR_CBC_DRM_SERVER = drmServer;
                Constants.MODULAR_CBC_VIDEO_URL = defContent;
                Constants.MODULAR_VIDEO_URL = defContent;
                Constants.MODULAR_DRM_SERVER = drmServer;
            }
        }else if(isClassicContent(defContent)){
            Constants.PORTAL_KEY = portalKey;
            Constants.CLASSIC_VIDEO_URL = defContent;
            Constants.DRM_SERVER_KEY = drmServer;
            // A blank or null subtitle argument keeps the subtitle URL set earlier instead of
            // clearing it.
            if(classicSubs != null && classicSubs.trim().length() > 0) {
                Constants.CLASSIC_SUBTITLE_URL = classicSubs;
            }
        }else if(isHLSContent(defContent)){
            Constants.MARLIN_MS3_CONTENT_URL = defContent;
        }
    }

    @android.webkit.JavascriptInterface
    public void download4CWV(){
        if(!PlayerActivity.checkInternetConnection(activity.getApplication())){
            Toast.makeText(activity.getApplication(), "Please check Internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if(downloadStatus == 0) {
            downloadStatus = 2; // CWV downloading
            mFileDownloader = new FileDownloader(activity.getApplication());
            mFileDownloader.checkDownloadRunning(activity.getApplication());
            // Registering before startDownload lets the first state broadcasts of this download
            // reach handleDownloadingStatus.
            listenForDownloadingStatus();

            wvHandler = new WidevineHandler(activity.getApplication(), Constants.CLASSIC_VIDEO_URL, new WidevineHandler.DrmListener() {
                @Override
                public void onRightsAcquired(int deleteResult) {
                }

                @Override
                public void onError(String msg) {
                }
            });

            // The device serial is used as the asset id for the rights check.
            String assetId = Build.SERIAL;
            wvHandler.checkRights(assetId, Constants.PORTAL_KEY, "WVCustomProductId", Constants.DRM_SERVER_KEY, Constants.CLASSIC_VIDEO_URL);

            mFileDownloader.startDownload(activity.getApplication(), Constants.CLASSIC_VIDEO_URL);
        }
    }

    @android.webkit.JavascriptInterface
    public void delete4CWV() {
        // deleteDirectory calls deleteFile, which needs both defaultPreferences and
        // mFileDownloader. They must be assigned here, before the path is deleted.
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
        mFileDownloader = new FileDownloader(activity.getApplication());
        String path = getLocalPath(Constants.CLASSIC_VIDEO_URL, Constants.PREFERENCES_NAME);
        // The stored path is empty when nothing was downloaded, so the check skips deletion.
        // Otherwise the first eight characters of the stored value are dropped and the directory
        // at the rest is removed.
        if (path.length() > 0) deleteDirectory(path.substring(8));
        removeLocalPath(Constants.CLASSIC_VIDEO_URL, Constants.PREFERENCES_NAME);
        Constants.CLASSIC_VIDEO_DOWNLOADED = false;
    }

    @android.webkit.JavascriptInterface
    public void offlinePlay4CWV() {
        wvHandler = new WidevineHandler(activity.getApplication(), Constants.CLASSIC_VIDEO_URL, new WidevineHandler.DrmListener() {
            @Override
            public void onRightsAcquired(int deleteResult) {
            }

            @Override
            public void onError(String msg) {
            }
        });

        String assetId = Build.SERIAL;
        wvHandler.checkRights(assetId, Constants.PORTAL_KEY, "WVCustomProductId", Constants.DRM_SERVER_KEY, Constants.CLASSIC_VIDEO_URL);

        Constants.LOCAL_CLASSIC_VIDEO_URL = getLocalPath(Constants.CLASSIC_VIDEO_URL, Constants.PREFERENCES_NAME);
        Intent intent = PlayerActivity.makeIntent(activity.getApplication(), Constants.LOCAL_CLASSIC_VIDEO_URL, null, null);
        // A new task is needed because the activity is started from the Application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplication().startActivity(intent);
    }

    @android.webkit.JavascriptInterface
    public void download4MWV() throws InterruptedException {
        if(!PlayerActivity.checkInternetConnection(activity.getApplication())){
            Toast.makeText(activity.getApplication(), "Please check Internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((Constants.MODULAR_VIDEO_URL.equalsIgnoreCase(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL)) || (Constants.MODULAR_VIDEO_URL.equalsIgnoreCase(Constants.MODULAR_DEFAULT_CBC_VIDEO_URL))) {
            // The downloader is created once and then reused on later calls. The classic delete
            // and download paths replace it with a new instance.
            if (mFileDownloader == null) {
                mFileDownloader = new FileDownloader(activity.getApplication());
                mFileDownloader.checkDownloadRunning(activity.getApplication());
            }
            if (downloadStatus == 0) {
                // Order matters here. The id list is emptied first, then the asset-list downloads
                // are enqueued into it. downloadStatus is set to 1 before the background task adds
                // the manifest and representation ids.
                downloadList.clear();
                activity.registerReceiver(onComplete,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                downloadSampleWVContent();

                downloadStatus = 1; // Modular downloading

                new MWVDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            Toast.makeText(activity.getApplication(), "The offline function is only available with the sample content. Please contact Sample Vendor Inc. for more information.", Toast.LENGTH_LONG).show();
        }
    }

    @android.webkit.JavascriptInterface
    public void delete4MWV() {
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
        mFileDownloader = new FileDownloader(activity.getApplication());
        String path = getLocalPath(Constants.MODULAR_VIDEO_URL, Constants.PREFERENCES_NAME);
        if (path.length() > 0) deleteDirectory(path.substring(7, path.lastIndexOf("/")));
        removeLocalPath(Constants.MODULAR_VIDEO_URL, Constants.PREFERENCES_NAME);
        Constants.MODULAR_VIDEO_DOWNLOADED = false;
    }

    @android.webkit.JavascriptInterface
    public void offlinePlay4MWV(String testContent) {
        if(testContent.equals("MODULAR-CBC") && !isAboveAndroidN()){
            Toast.makeText(activity.getApplication(), "Unfortunately, your device does not support playback of this content.", Toast.LENGTH_LONG).show();
            return;
        }
        Constants.LOCAL_MODULAR_VIDEO_URL = getLocalPath(Constants.MODULAR_VIDEO_URL, Constants.PREFERENCES_NAME);
        Intent intent = PlayerActivity.makeIntent(activity.getApplication(), Constants.LOCAL_MODULAR_VIDEO_URL, null, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplication().startActivity(intent);
    }

    @android.webkit.JavascriptInterface
    public void configWatermark(String watermarkSize, String watermarkOpacity) {
        // The opacity arrives as a percentage and is stored as a fraction. For example, "40"
        // becomes 0.4f, and getWatermarkOpacity turns it back into 40. A string that is not a
        // number throws NumberFormatException.
        Constants.WATERMARK_OPACITY = Integer.parseInt(watermarkOpacity) / 100.0f;
        Constants.WATERMARK_SIZE = Integer.parseInt(watermarkSize);
    }

    @android.webkit.JavascriptInterface
    public void playClick(String config) {
        String classicContentUrl = Constants.CLASSIC_VIDEO_URL;
        String modularContentUrl = Constants.MODULAR_VIDEO_URL;
        String adURL = null;
        if(Constants.AD_ON) {
            adURL = Constants.AD_URL;
        }
        if(config.equals("CLASSIC")) {
            String subtitleUrl = Constants.CLASSIC_SUBTITLE_URL;
            // A blank subtitle URL is passed as null so the player gets no subtitle.
            if(subtitleUrl == null || subtitleUrl.trim().length() == 0) {
                subtitleUrl = null;
            }
            Intent intent = PlayerActivity.makeIntent(activity.getApplication(), classicContentUrl, subtitleUrl, adURL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplication().startActivity(intent);
        }else if(config.equals("MODULAR-CTR")){
            Intent intent = PlayerActivity.makeIntent(activity.getApplication(), modularContentUrl, null, adURL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplication().startActivity(intent);
        }else if(config.equals("MODULAR-CBC")){
            if(!isAboveAndroidN()){
                Toast.makeText(activity.getApplication(), "Unfortunately, your device does not support playback of this content.", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = PlayerActivity.makeIntent(activity.getApplication(), modularContentUrl, null, adURL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplication().startActivity(intent);
        }
    }

    boolean isAboveAndroidN(){
        // The check is strictly greater than N, so API 24 itself is treated as unsupported for CBC
        // content.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N;
    }

    @android.webkit.JavascriptInterface
    public void setDefaultDashAsset(String flag) {
        if (flag == null) {
            return;
        }
        if (flag.equals("1")) {
            Constants.MODULAR_VIDEO_URL = Constants.MODULAR_CTR_VIDEO_URL;
            Constants.MODULAR_DRM_SERVER = Constants.MODULAR_CTR_DRM_SERVER;
        } else if (flag.equals("2")) {
            Constants.MODULAR_VIDEO_URL = Constants.MODULAR_CBC_VIDEO_URL;
            Constants.MODULAR_DRM_SERVER = Constants.MODULAR_CBC_DRM_SERVER;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean getLocalfileStatus(String contentType) {
        Constants.LOCAL_CLASSIC_VIDEO_URL = getLocalPath(Constants.CLASSIC_VIDEO_URL, Constants.PREFERENCES_NAME);
        Constants.LOCAL_MODULAR_VIDEO_URL = getLocalPath(Constants.MODULAR_VIDEO_URL, Constants.PREFERENCES_NAME);
        int result = 0;
        if(contentType.equals("Widevine Classic")){
            result = 0;
        }else{
            result = 1;
        }
        if (!(Constants.LOCAL_CLASSIC_VIDEO_URL == null || Constants.LOCAL_CLASSIC_VIDEO_URL.trim().length() <= 0)) {
            Constants.CLASSIC_VIDEO_DOWNLOADED = true;
        } else {
            Constants.CLASSIC_VIDEO_DOWNLOADED = false;
        }
        if (!(Constants.LOCAL_MODULAR_VIDEO_URL == null || Constants.LOCAL_MODULAR_VIDEO_URL.trim().length() <= 0)) {
            Constants.MODULAR_VIDEO_DOWNLOADED = true;
        } else {
            Constants.MODULAR_VIDEO_DOWNLOADED = false;
        }
        switch (result) {
            case 0:
                return Constants.CLASSIC_VIDEO_DOWNLOADED;
            case 1:
                return Constants.MODULAR_VIDEO_DOWNLOADED;
            default:
                return false;
        }
    }

    private void storeLocalPath(String key, String value, String name) {
        SharedPreferences settings = activity.getApplication().getSharedPreferences(name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a getLocalPath call right after this one sees the new
        // value.
        editor.commit();
    }

    /**
     * Returns the stored string, or "" when the key is absent. It never returns null, which is why
     * callers can call length() on the result directly.
     */
    private String getLocalPath(String key, String name) {
        SharedPreferences settings = activity.getApplication()
                .getSharedPreferences(name,
                        Activity.MODE_PRIVATE);
        String restoredText = settings.getString(key, "");
        if(!"".equals(restoredText)) {
            return restoredText;
        }
        return "";

    }

    private void removeLocalPath(String key, String name) {
        SharedPreferences settings = activity.getApplication().getSharedPreferences(name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Walks the tree depth first. Each regular file is deleted through deleteFile and then removed
     * from disk. When listFiles returns null for an existing path, the path is treated as a single
     * file.
     */
    public void deleteDirectory(String path) {
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files == null) {
                deleteFile(path);
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i].getPath());
                } else {
                    // A failure on one file is logged, and the loop continues with the remaining
                    // files.
                    try {
                        deleteFile(files[i].getPath());
                        files[i].delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Set by the delete methods before deleteDirectory runs, and read only by deleteFile.
     */
    private SharedPreferences defaultPreferences;

    /**
     * The preference key is the path from its first "Download" onward, and it maps to a download
     * id. A missing key yields id 0. The key is removed before the id is passed to
     * FileDownloader.deleteFile.
     */
    private void deleteFile(String path) {
        String key = path.substring(path.indexOf("Download"));
        long value = defaultPreferences.getLong(key, 0);
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.remove(key);
        editor.commit();
        mFileDownloader.deleteFile(value);
    }

    private int bandwidth;
    /**
     * Counts down the modular download. Each successful completion removes its id from
     * downloadList, and when the list is empty the state returns to 0 and MainActivity is told.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                // A missing id extra falls back to 0, which matches no queued download, so the
                // cursor comes back empty.
                query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(query);
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        int status = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // id is a boxed Long, so the remove below calls remove(Object) and deletes
                        // the id by value. A primitive long would not match that overload.
                        Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        //Finish of downloading, clear data of download-list
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Only STATUS_SUCCESSFUL removes an id; other final states leave it in
                            // the list.
                            downloadList.remove(id);
                            if (downloadList.size() == 0) {
                                downloadStatus = 0;
                                MainActivity.downloadFinished();
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
    };

    // Unregistered first, so that a second download does not register the receiver twice.
    private void listenForDownloadingStatus() {
        // Registration goes through the application's LocalBroadcastManager, so only broadcasts
        // sent within the app reach this receiver.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity.getApplication());
        broadcastManager.unregisterReceiver(downloadingStatusReceiver);
        broadcastManager.registerReceiver(downloadingStatusReceiver,
                new IntentFilter(FileDownloader.DOWNLOADING_STATE_CHANGED));
    }

    // Handler of Downloading
    private final BroadcastReceiver downloadingStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras come through as -1, which matches no case in handleDownloadingStatus,
            // so they are only logged.
            int state = intent.getIntExtra(FileDownloader.DOWNLOADING_STATE, -1);
            int progress = intent.getIntExtra(FileDownloader.DOWNLOADING_PROGRESS, -1);
            handleDownloadingStatus(state, progress);
        }
    };

    // Strips representations of one adaptation set from a local MPD file and writes it back
    public static void mpdConverter(final String path, final int adaptationSetIndex, final int height, final int pixel) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded while the local manifest is parsed.
            documentBuilderFactory.setExpandEntityReferences(false);
            XPath xpath = XPathFactory.newInstance().newXPath();
            Document doc = documentBuilderFactory.newDocumentBuilder()
                    .parse(new File(path));
            String expression;
            // Removing unused representation nodes
            for(int i=0; i < height - pixel; i++) {
                expression = "/MPD/Period/AdaptationSet["+ adaptationSetIndex + "]/Representation[" + (height - i + 1) + "]";
                Node node = (Node)xpath.compile(expression)
                        .evaluate(doc, XPathConstants.NODE);
                node.getParentNode().removeChild(node);
            }
            for(int i = 0; i < pixel; i++) {
                expression = "/MPD/Period/AdaptationSet["+ adaptationSetIndex + "]/Representation[1]";
                Node node = (Node) xpath.compile(expression)
                        .evaluate(doc, XPathConstants.NODE);
                // When the set has already run out of representations, the null lookup is skipped.
                if(node != null) {
                    node.getParentNode().removeChild(node);
                }
            }
            // Saving
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(
                    new File(path));
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    @android.webkit.JavascriptInterface
    public boolean getDefAdStatus() {
        return Constants.AD_ON;
    }

    @android.webkit.JavascriptInterface
    public String getDefAd() {
        return Constants.AD_URL;
    }

    @android.webkit.JavascriptInterface
    public String getDefAdBanner() {
        return Constants.AD_BANNER;
    }

    @android.webkit.JavascriptInterface
    public String getDefClassicAd() {
        return Constants.CLASSIC_AD_URL;
    }

    @android.webkit.JavascriptInterface
    public String getDefClassicAdBanner() {
        return Constants.CLASSIC_AD_BANNER;
    }

    @android.webkit.JavascriptInterface
    public String getDefPortal() {
        return Constants.PORTAL_KEY;
    }

    @android.webkit.JavascriptInterface
    public boolean getDefClassicAdStatus() {
        return Constants.CLASSIC_AD_ON;
    }

    @android.webkit.JavascriptInterface
    public boolean getDefClassicSubStatus() {
        return Constants.CLASSIC_SUB_ON;
    }

    /**
     * This returns the same subtitle URL as getDefClassicSubs.
     */
    @android.webkit.JavascriptInterface
    public String getDefClassicSub() {
        return Constants.CLASSIC_SUBTITLE_URL;
    }

    @android.webkit.JavascriptInterface
    public String getDefClassicSubs() {
        return Constants.CLASSIC_SUBTITLE_URL;
    }

    @android.webkit.JavascriptInterface
    public String getDefClassicContent() {
        return Constants.CLASSIC_VIDEO_URL;
    }

    @android.webkit.JavascriptInterface
    public String getDefClassicServer() {
        return Constants.DRM_SERVER_KEY;
    }

    @android.webkit.JavascriptInterface
    public boolean getDefDashAdStatus() {
        return Constants.MODULAR_AD_ON;
    }

    @android.webkit.JavascriptInterface
    public String getDefDashAd() {
        return Constants.MODULAR_AD_URL;
    }

    @android.webkit.JavascriptInterface
    public String getDefDashAdBanner() {
        return Constants.MODULAR_AD_BANNER;
    }

    @android.webkit.JavascriptInterface
    public String getDefDashContent() {
        return Constants.MODULAR_VIDEO_URL;
    }

    @android.webkit.JavascriptInterface
    public String getDefDashServer() {
        return Constants.MODULAR_DRM_SERVER;
    }

    @android.webkit.JavascriptInterface
    public int getWatermarkSize() {
        return Constants.WATERMARK_SIZE;
    }

    @android.webkit.JavascriptInterface
    public int getWatermarkOpacity() {
        return Math.round(Constants.WATERMARK_OPACITY * 100);
    }

    @android.webkit.JavascriptInterface
    public String getDefMarlinContent() {
        return Constants.MARLIN_MS3_CONTENT_URL;
    }

    /**
     * The check is by suffix only and is case-sensitive, so "video.MPD" is not modular.
     */
    private boolean isModularContent(String url) {
        if (url.endsWith(".mpd")) {
            return true;
        }
        return false;
    }
    private boolean isClassicContent(String url) {
        if (url.endsWith(".wvm")) {
            return true;
        }
        return false;
    }

    private boolean isHLSContent(String url) {
        // A URL counts as HLS content when it has the .m3u8 suffix or contains a "?mid=" query
        // anywhere.
        if (url.endsWith(".m3u8") || url.contains("?mid=")) {
            return true;
        }
        return false;
    }


    /**
     * On success it reads the last recorded download and stores its path under the current URL of
     * the matching family. Only a classic .wvm result ends the download here. A modular .mpd
     * result just records the path, and onComplete ends the modular download once every id is
     * done.
     */
    private void handleDownloadingStatus(int state, int percentage) {
        switch (state) {
            case DownloadManager.STATUS_SUCCESSFUL:
                DownloadInfoPreferences.DownloadDto downloadInfo = new DownloadInfoPreferences().loadDownload(activity.getApplication());
                if (downloadInfo != null) {
                    Log.i("download finished", downloadInfo.url);
                }
                if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.downloadedFilePath)) {
                    if(isModularContent(downloadInfo.downloadedFilePath)){
                        Constants.LOCAL_MODULAR_VIDEO_URL = downloadInfo.downloadedFilePath;
                        storeLocalPath(Constants.MODULAR_VIDEO_URL, downloadInfo.downloadedFilePath, Constants.PREFERENCES_NAME);
                        Constants.MODULAR_VIDEO_DOWNLOADED = true;
                    } else if(isClassicContent(downloadInfo.downloadedFilePath)){
                        Constants.LOCAL_CLASSIC_VIDEO_URL = downloadInfo.downloadedFilePath;
                        storeLocalPath(Constants.CLASSIC_VIDEO_URL, downloadInfo.downloadedFilePath, Constants.PREFERENCES_NAME);
                        Constants.CLASSIC_VIDEO_DOWNLOADED = true;
                        downloadStatus = 0;
                        MainActivity.downloadFinished();
                    }
                }
                break;
            case DownloadManager.STATUS_RUNNING:
                // Progress is passed on as received, and is -1 when the broadcast carried none.
                MainActivity.updateProgress(percentage);
                break;
        }

        Log.d("DOWNLOAD", "Downloadingstate " + state + ", progress " + percentage + " %");
    }

    @android.webkit.JavascriptInterface
    public String getNickname(){
        return Constants.COMMUNICATOR_NICKNAME;
    }

    @android.webkit.JavascriptInterface
    public boolean getCommunicatorStatus(){
        // The communicator status is stored as text under key "status" in the "NICKNAME"
        // preferences file. Blank storage keeps the current value, and any stored text other than
        // "true" in any case parses to false.
        String savedStatus = getLocalPath("status", "NICKNAME");
        if(savedStatus != null && savedStatus.trim().length() > 0){
            Constants.COMMUNICATOR_STATUS = Boolean.parseBoolean(savedStatus);
        }
        return Constants.COMMUNICATOR_STATUS;
    }

    @android.webkit.JavascriptInterface
    public void setNickname(String value, String status){
        // The nickname lives only in memory, while the status is written to preferences.
        Constants.COMMUNICATOR_NICKNAME = value;
        storeLocalPath("status", status, "NICKNAME");
    }

    private class MWVDownloadTask extends AsyncTask<String, Integer, Void> {
        /**
         * The manifest is downloaded first. The task waits until it is readable, parses it, and
         * enqueues every representation of each video adaptation set. Registering for state
         * broadcasts and requesting the offline key happen last.
         */
        @Override
        protected Void doInBackground(String... resource) {
            long downloadID = mFileDownloader.startDownload(activity.getApplication(), Constants.MODULAR_VIDEO_URL);
            downloadList.add(downloadID);
            // This is the manifest URL up to and including its last slash. For example,
            // "a/b/manifest.mpd" gives "a/b/". The parser resolves relative representation URLs
            // against it.
            String manifestBaseUrl = Constants.MODULAR_VIDEO_URL.substring(0, Constants.MODULAR_VIDEO_URL.lastIndexOf("/") + 1);
            FileInputStream fins = null;
            boolean done = false;
            // Poll until the manifest has been downloaded and can be opened
            while (!done) {
                try {
                    DownloadInfoPreferences downloadInfoPreferences = new DownloadInfoPreferences();
                    DownloadInfoPreferences.DownloadDto downloadInfo = downloadInfoPreferences.loadDownload(activity.getApplication());
                    if (downloadInfo.downloadedFilePath != null) {
                        if (isModularContent(downloadInfo.downloadedFilePath)) {
                            Constants.LOCAL_MODULAR_VIDEO_URL = downloadInfo.downloadedFilePath;
                            storeLocalPath(Constants.MODULAR_VIDEO_URL, downloadInfo.downloadedFilePath, Constants.PREFERENCES_NAME);
                            // The recorded path keeps a leading eight-character prefix, which is
                            // cut off before the file is opened.
                            fins = new FileInputStream(downloadInfo.downloadedFilePath.substring(8));
                            done = true;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DashManifestParser mpdParser = new DashManifestParser();
            DashManifest dashManifest = null;
            try {
                dashManifest = mpdParser.parse(Uri.parse(manifestBaseUrl), fins);
                fins.close();
                Period period = dashManifest.getPeriod(0);
                int count = period.adaptationSets.size();
                for (int i = 0; i < count; i++) {
                    int type = period.adaptationSets.get(i).type;
                    if (type == C.TRACK_TYPE_VIDEO) {
                        List<Representation> reps = period.adaptationSets.get(i).representations;
                        for (int j = 0; j < reps.size(); j++) {
                            // Each representation's baseUrl, as resolved by the parser, is
                            // enqueued as its own download, and its id is added to the list that
                            // onComplete counts down.
                            String relativeUri = reps.get(j).baseUrl;
                            Log.d(TAG, relativeUri);
                            long downloadID2 = mFileDownloader.startDownload(activity.getApplication(), relativeUri);
                            downloadList.add(downloadID2);
                        }
                    }
                }
                listenForDownloadingStatus();
                OfflineLicenseDownloader.acquireOfflineKey(Constants.MODULAR_VIDEO_URL, Constants.MODULAR_DRM_SERVER, activity.getApplication(), "[]");
            } catch (Exception e) {
                e.printStackTrace();
                downloadStatus = 0;
            }
            return null;
        }
    }

    /**
     * Reads a bundled list of URLs, one per line. The CTR list is the default, and the CBC list is
     * used when the URL equals the CBC sample. Each URL is enqueued into the app's external
     * Downloads directory under that URL's own path.
     */
    private void downloadSampleWVContent() {
        DownloadManager mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String fileName = "content/ctrcontent.txt";
        if (Constants.MODULAR_VIDEO_URL.equalsIgnoreCase(Constants.MODULAR_DEFAULT_CBC_VIDEO_URL)) {
            fileName = "content/cbccontent.txt";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(activity.getAssets().open(fileName), "UTF-8"));
            String line;
            while((line = reader.readLine()) != null) {
                Uri contentUri = Uri.parse(line);
                Log.d(TAG, "Going to download: " + line);
                DownloadManager.Request request = new DownloadManager.Request(contentUri);
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, contentUri.getPath());
                long downloadId = mgr.enqueue(request);
                // Each id is added as soon as it is enqueued, so onComplete can count it even
                // before the modular task adds the manifest id.
                downloadList.add(downloadId);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
