/*
 * Connects native code on the GLSurfaceView thread to the Dropbox API v2. It links an account from
 * an OAuth token kept in SharedPreferences, then lists, uploads, checks and downloads files and
 * resolves redirect links. Each such request runs on its own worker thread, recorded as a
 * DropboxTask in mTasks. A synchronized callback removes that entry and queues a native method on
 * the GL thread. A scheduler thread runs updateTasks, which fails and interrupts workers older
 * than TIME_OUT. init must run before initParams for the silent relink to start, and static busy
 * flags turn away a second listing, upload or existence check.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;

@SuppressWarnings("all")
public class DropboxInterface {
    /**
     * Caps how many matching names listFiles counts, skipped ones included. The loop stops once j
     * passes 100, so at most 101 entries are counted. With _skip = 10 and _max = 30, entries 11 to
     * 30 are downloaded, which is 20 files.
     */
    private static final int FILE_LIST_MAX_SIZE         = 100;
    /**
     * A listing downloads files of 1 to 20000 bytes inclusive, while uploadFile accepts only 1 to
     * 19999 bytes because its test is >=.
     */
    private static final int FILE_SIZE_LIMIT_IN_BYTES   = 20000;

    /**
     * Returned by linkAccount while no usable token or account exists yet; the final outcome
     * arrives later through onResume and onLinkedTODBX.
     */
    private static final int PENDING_STATUS                         = 2;
    /**
     * updateTasks fails a worker older than 90000 ms. The scheduler first checks 500 ms after init
     * and then every 2000 ms, so a timeout is noticed up to about 2 s late.
     */
    private static final int TIME_OUT                               = 90000;    
    private static final int PERIOD                                 = 2000;  
    private static final int START_SCHEDULE_DELAY                   = 500;    
        
    // Dropbox errors
    private static final int ERR_CODE_CANNOT_CREATE_FILE            = 100;
    private static final int ERR_CODE_CANNOT_OPEN_FILE              = 101;
    private static final int ERR_CODE_CANNOT_WRITE_DATA	            = 102;
    private static final int ERR_CODE_UPLOAD_FAILED	                = 103;
    private static final int ERR_CODE_DBX_SYNCING		            = 104;
    private static final int ERR_CODE_DBX_ACC_LINK_FAILED	        = 105;
    private static final int ERR_CODE_LIST_FILE_FAILED	            = 106;
    private static final int ERR_CODE_INVALID_FILE_SIZE             = 107;
    private static final int ERR_CODE_OTHER                         = 108;
    
    /**
     * Status values 1 to 3 and error codes 100 to 108 share one int space in the native callbacks,
     * so native code tells success, pending and failure apart by value alone.
     */
    private static final int RESULTS_OK                             = 1;

    private static final int RESULTS_FILE_DOESNT_EXISTS             = 3;


    /**
     * Task ids tell updateTasks which failure to report for a timed-out entry.
     */
    private static final int TASK_LIST_FILES                        = 0;
    private static final int TASK_UPLOAD_FILE                       = 1;
    private static final int TASK_IS_FILE_EXISTS                    = 2;
    private static final int TASK_GET_DPURL                         = 3;
    private static final int TASK_DOWNLOAD_FILE                     = 4;

    public static final int REQUEST_LINK_TO_DBX                     = 5544;
    
    /**
     * Gates _log only; getDPURL calls Log.i directly, so its Location line is logged whatever this
     * flag holds.
     */
    private boolean mIsDebugMode = false;
    /**
     * Set by initParams. Until then onLinkedTODBXCb, onLogoutFromDBXCb and the relink in onResume
     * do nothing, so native code gets no link or logout events before it has sent its keys.
     */
    private boolean mNativeInited = false;

    private static DropboxInterface _instance = null;
    public Activity mActivity  = null;
    /**
     * Target of runOnGLThread; while it is null every native callback is discarded without notice.
     */
    private GLSurfaceView mGLSurfaceView;
        
    /**
     * Single thread that runs updateTasks; onDestroy shuts it down and init replaces it.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1); 

    /**
     * Shared by the scheduler, the workers and the callers. An append takes the list's own lock;
     * every walk and removal runs in a method synchronized on this instance.
     */
    private List<DropboxTask> mTasks = Collections.synchronizedList(new ArrayList<DropboxTask>());
    
    /**
     * Passed to Auth.startOAuth2Authentication when no token is stored.
     */
    private String mAppKey          = "";
    private String mAppSecret       = "";
    /**
     * Empty while unlinked. It is filled from the stored preference, from linkAccount's OAuth
     * result or in onResume, and cleared by logout.
     */
    private String mUserAccessToken = "";
    /**
     * Client identifier given to every DbxRequestConfig built here.
     */
    private String mConfigName      = "";
    
    /**
     * True only after getCurrentAccount returned an account; every file operation checks it
     * together with mClient before making a request.
     */
    private boolean mUserAccLinked  = false;
    private boolean mNotSyncYet     = true;
    /**
     * These busy flags are static, so they are shared across instances, and volatile, since the
     * workers and the scheduler clear them.
     */
    private static volatile boolean sUploadFileStarted = false;
    private static volatile boolean sFileExistsStarted = false;
    private static volatile boolean sListFileStarted = false;

    private DbxRequestConfig mConfig = null;
    private DbxClientV2 mClient = null;
    /**
     * Account fetched at link time; the name getters read it without a network request.
     */
    private FullAccount  mUserAccount = null;


    /**
     * Returns the static instance, creating it on the first call.
     */
    public static DropboxInterface getInstance() {
        if (_instance == null)
            _instance = new DropboxInterface();

        return _instance;
    }

    /**
     * Writes under the "game" tag with the class name as prefix, and drops the message unless
     * mIsDebugMode is set.
     */
    private void _log(String _msg) {
        if (mIsDebugMode) Log.i( "game", "DropboxInterface - " + _msg );
    }

    /**
     * Stores the app key and secret and marks native code ready for callbacks. When init has
     * already supplied an activity, silentLink is queued on the GL thread, so its network checks
     * run off the UI thread. Without a GL view nothing is queued and no relink happens.
     */
    public void initParams(String _appKey, String _appSecret) {
        this.mNativeInited = true;
        this.mAppKey    = _appKey;
        this.mAppSecret = _appSecret;


        _log("initParams");
        if (this.mActivity != null) {
            try {
                this.runOnGLThread(new Runnable() { @Override public void run() {
                    DropboxInterface.this.silentLink();
                }});
            } catch (Exception e) {
                _log("initParams - exp: "+e.toString());
            }
        }
    }

    /**
     * Records the activity, GL view and client identifier, then schedules updateTasks on
     * mScheduler from the UI thread. Each call adds another periodic run to the same scheduler
     * unless onDestroy has shut it down first.
     */
    public void init(Activity _activity, GLSurfaceView view, String _configName) {
        this.mActivity      = _activity;
        this.mConfigName    = _configName;
        this.mGLSurfaceView = view;

        if (_activity != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Runnable runnable = new Runnable() { @Override public void run() {
                            DropboxInterface.this.updateTasks();
                        }};
                        // Started from the UI thread. The single scheduler thread is the only
                        // thread that runs updateTasks. One that onDestroy shut down is replaced.
                        if (DropboxInterface.this.mScheduler.isShutdown())
                            DropboxInterface.this.mScheduler = Executors.newScheduledThreadPool(1);
                        // Fixed rate spaces runs by their start times: 500 ms, 2500 ms, 4500 ms
                        // after scheduling, and so on.
                        DropboxInterface.this.mScheduler.scheduleAtFixedRate(runnable, START_SCHEDULE_DELAY, PERIOD, TimeUnit.MILLISECONDS);
                    }
                    catch (Exception e) {
                    }
                }
            });
        }
    }


    /**
     * Fails at most one timed-out worker per run, because the break after handling it ends the
     * walk; two tasks that time out together are answered 2000 ms apart. Being synchronized, it
     * cannot interleave with a worker's result callback. Either that callback removes the entry
     * first, or this method removes it and interrupts the worker.
     */
    public synchronized void updateTasks() {
        int idx = 0;
        while (idx < this.mTasks.size()) {
            final DropboxTask task = this.mTasks.get(idx);

            if (task.isTimedOut()) {

                int id = task.mID;
                // The interrupt comes before the failure is reported. If the worker's interrupted
                // flag is still set when it reports, its own callback turns it away, so no second
                // result follows.
                task.interrupt();
                this.mTasks.remove(idx);

                // These failure callbacks run on the scheduler thread, which is not a worker and
                // is not interrupted here. They pass the interrupt check, and their removal loops
                // find nothing.
                switch (id) {
                    case DropboxInterface.TASK_LIST_FILES:
                    {
                        onListFilesFinishedCb(null, DropboxInterface.ERR_CODE_LIST_FILE_FAILED);
                        sListFileStarted = false;
                    }
                    break;
                    case DropboxInterface.TASK_UPLOAD_FILE:
                    {
                        // Passes false so the flag is cleared on the next line rather than inside
                        // the callback; the end state is the same.
                        onUploadFileCb(DropboxInterface.ERR_CODE_UPLOAD_FAILED, false);
                        sUploadFileStarted = false;
                    }
                    break;
                    case DropboxInterface.TASK_IS_FILE_EXISTS:
                    {
                        onExistFileCb(DropboxInterface.ERR_CODE_OTHER);
                        sFileExistsStarted = false;
                    }
                    break;
                    case DropboxInterface.TASK_GET_DPURL:
                    {
                        // An empty link is the same answer getDPURL gives when there is no network
                        // or no Location header.
                        onRedirectLinkCb("");
                    }
                    break;
                    case DropboxInterface.TASK_DOWNLOAD_FILE: {
                        // An empty, nameless item with time 0 is the form in which every failed
                        // download is reported.
                        DropboxFileItem file = new DropboxFileItem("", new byte[0], 0);
                        onFileDownloadedCb(file);
                    }
                    break;
                }

                break;
            }
            else {
                idx++;
            }
        }
    }

    /**
     * Restores a link from a stored token without any UI and without telling native code the
     * outcome. An existing client is first probed with getCurrentAccount: a null account or any
     * exception clears mUserAccLinked, while a client that still answers ends the method.
     * Otherwise the stored token, or the one already in memory when none is stored, builds a new
     * client. That client counts as linked only if its account call succeeds.
     */
    private void silentLink() {
        if (this.mActivity == null) {
            return;
        }
        
        try {
            if (this.mClient != null && this.mClient.users().getCurrentAccount() == null)
                this.mUserAccLinked = false;
        }
        catch (Exception e) {
            this.mUserAccLinked = false;
        }

        if (this.mUserAccLinked)
            return;

        try {
            SharedPreferences prefs = this.mActivity.getSharedPreferences("DropboxInterface", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String accessToken = prefs.getString("drp_acc_token", null);
            // An empty stored value is ignored, keeping any token already held in memory.
            if (accessToken != null && !accessToken.isEmpty()) {
                this.mUserAccessToken = accessToken;
            }
            _log("silentLinkAccount - @1 - " + (this.mUserAccessToken == null ? "NULL" : "<hidden>"));


            // With no token there is nothing to try; linking is left to linkAccount and onResume.
            if (this.mUserAccessToken == null || this.mUserAccessToken.isEmpty()) {
                _log("WARNING - Link failed!");
                return;
            }

            try {
                this.mConfig = new DbxRequestConfig(this.mConfigName);
                _log("silentLinkAccount - @2a - " + this.mConfigName);
                this.mClient = new DbxClientV2(this.mConfig, this.mUserAccessToken);
                _log("silentLinkAccount - @2b");

                // Linked only when the account request succeeds. An exception leaves the new
                // client in mClient, but the flag stays false, which blocks its use.
                if (this.mClient.users().getCurrentAccount() != null) {
                    this.mUserAccLinked = true;
                    this.mUserAccount = this.mClient.users().getCurrentAccount();
                }
                _log("silentLinkAccount - @3c");
            }
            catch (Exception e) {
                _log("exception - " + e.toString());
            }
        }
        catch (Exception e) {
            _log("exception - " + e.toString());
        }
    }

    /**
     * Links synchronously on the caller's thread and returns a status. RESULTS_OK means already or
     * newly linked. PENDING_STATUS means no token yet, or the account check gave nothing.
     * ERR_CODE_DBX_ACC_LINK_FAILED means no activity, or reading preferences failed. With no
     * stored token it starts the OAuth activity; if getOAuth2Token has nothing yet, onResume
     * retries when the activity resumes.
     */
    public int linkAccount() {
        _log("linkAccount - @1");
        if (this.mActivity == null) {
            return ERR_CODE_DBX_ACC_LINK_FAILED;
        }
        
        try {
            // Probes the current client as silentLink does, so a token that no longer works, for
            // example a revoked one, forces a new link instead of reporting RESULTS_OK.
            if (this.mClient != null && this.mClient.users().getCurrentAccount() == null)
                this.mUserAccLinked = false;
        } catch (Exception e) {
            this.mUserAccLinked = false;
        }

        if (this.mUserAccLinked)
            return RESULTS_OK;

        try {
            SharedPreferences prefs = this.mActivity.getSharedPreferences("DropboxInterface", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String accessToken = prefs.getString("drp_acc_token", null);
            if (accessToken == null || accessToken.isEmpty() == true) {
                _log("linkAccount - @2a");
                Auth.startOAuth2Authentication(this.mActivity, this.mAppKey);
                _log("linkAccount - @2b");
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null && !accessToken.isEmpty()) {
                    // Saved at once so later silentLink and linkAccount calls find it and skip the
                    // OAuth screen.
                    editor.putString("drp_acc_token", accessToken);
                    editor.commit();
                    this.mUserAccessToken = accessToken;
                }
            }
            else { this.mUserAccessToken = accessToken; }
            _log("linkAccount - @3 - " + (this.mUserAccessToken == null ? "NULL" : "<hidden>"));


            // Reached when getOAuth2Token gave nothing right after OAuth was started.
            if (this.mUserAccessToken == null || this.mUserAccessToken.isEmpty()) {
                _log("WARNING - Link failed!");
                return PENDING_STATUS;
            }

            try {
                this.mConfig = new DbxRequestConfig(this.mConfigName);
                _log("linkAccount - @3a - "+this.mConfigName);
                this.mClient = new DbxClientV2(this.mConfig, this.mUserAccessToken);
                _log("linkAccount - @3b");

                if (this.mClient.users().getCurrentAccount() != null) {
                    this.mUserAccLinked = true;
                    this.mUserAccount = this.mClient.users().getCurrentAccount();
                }
                _log("linkAccount - @3c");

            }
            catch (Exception e) {
                _log("exception - "+e.toString());
            }


            // A client whose account call threw still returns PENDING_STATUS, not the failure
            // code.
            if (this.mUserAccLinked) return RESULTS_OK;
            else return PENDING_STATUS; 
        }
        catch (Exception e) {
            _log("exception - "+e.toString());
        }

        // Reached only when something outside the inner try throws, such as reading the
        // preferences.
        return ERR_CODE_DBX_ACC_LINK_FAILED;
    }


    /**
     * Forgets the stored token, the in-memory token and the account, then tells native code if
     * initParams has run. mActivity must be set, since the preferences are read through it.
     * mClient is kept, but every operation skips it while mUserAccLinked is false.
     */
    public void logout() {
        _log("logout..." );
        SharedPreferences prefs = this.mActivity.getSharedPreferences("DropboxInterface", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("drp_acc_token");
        editor.commit();

        this.mUserAccessToken = "";
        this.mUserAccLinked   = false;
        this.mUserAccount     = null;
        this.onLogoutFromDBXCb();
    }

    /**
     * Reports the cached flag only; unlike linkAccount it makes no request to confirm it.
     */
    public boolean hasLinkedAcc() { return this.mUserAccLinked; }


    /**
     * On one worker thread, lists the root folder and keeps regular files whose names start with
     * _filter. It sorts them by lowercase name and downloads the page chosen by _skip and _max. A
     * missing link or a listing already in progress is answered at once on the caller's thread,
     * with a null array. A file that cannot be read is left out, but an error in the folder
     * listing fails the whole request with ERR_CODE_LIST_FILE_FAILED.
     */
    public void listFiles(String _filter, int _skip, int _max) {
        _log("Try to List files@1");

        if (this.mUserAccLinked == false || this.mClient == null) {
            onListFilesFinishedCb(null, ERR_CODE_DBX_ACC_LINK_FAILED);
            return;
        }

        if (sListFileStarted) {
            onListFilesFinishedCb(null, ERR_CODE_LIST_FILE_FAILED);
            return;
        }
        _log("Try to List files@2 - ");


        // Set before the thread starts, so a second call made at once is turned away; the worker
        // or a timeout in updateTasks clears it.
        sListFileStarted = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<Metadata> fileEntries = new ArrayList<Metadata>();

                    // An empty path is the root. The loop follows the cursor until getHasMore is
                    // false, so every page of entries is gathered before any download, and folder
                    // entries are skipped.
                    ListFolderResult result = DropboxInterface.this.mClient.files().listFolder("");
                    while (true) {
                        for (Metadata metadata : result.getEntries()) {
                            DropboxInterface.this._log("List files: " + metadata.getPathLower());
                            if (metadata instanceof FileMetadata) {
                                fileEntries.add(metadata);
                            }
                        }
                        if (!result.getHasMore()) {
                            break;
                        }
                        result = DropboxInterface.this.mClient.files().listFolderContinue(result.getCursor());
                    }

                    // Sorting gives _skip and _max a fixed order to page through; for example
                    // "B.sav" and "a.sav" come out as a.sav, then B.sav.
                    Collections.sort(fileEntries, new Comparator<Metadata>() {
                        public int compare(Metadata m1, Metadata m2) {
                            return m1.getName().toLowerCase().compareTo(m2.getName().toLowerCase());
                        }
                    });

                    ArrayList<DropboxFileItem> array = new ArrayList<DropboxFileItem>();

                    int j = 0;
                    for (Metadata metadata : fileEntries) {
                        // Only names starting with _filter go on. An empty filter matches every
                        // name, because indexOf("") is 0, while a null filter throws and fails the
                        // whole listing.
                        if (metadata.getName().indexOf(_filter) != 0) continue;
                        DropboxInterface.this._log("List files - open - 0");
                        // Skipped entries count toward j too, so _max bounds the position in the
                        // sorted list, not the number of files returned.
                        if (j > FILE_LIST_MAX_SIZE || j >= _max) break;
                        j += 1;
                        // Entries up to position _skip are counted but not downloaded.
                        if (j <= _skip) continue;

                        // Each kept file costs one more sequential download request, so a page of
                        // many files takes as many round trips.
                        DbxDownloader<FileMetadata> downloader = DropboxInterface.this.mClient.files()
                                .download(metadata.getPathLower());

                        DropboxInterface.this._log("List files - open - 1");
                        InputStream _inputstream = downloader.getInputStream();
                        try {
                            DropboxInterface.this._log("List files - open - 2");
                            int size = (int) ((FileMetadata) metadata).getSize();
                            int totalRead = 0;

                            byte file[] = null;
                            // Files that are empty or larger than FILE_SIZE_LIMIT_IN_BYTES are not
                            // read. Their content stays null, which DropboxFileItem refuses, so they
                            // are left out of the result.
                            if (_inputstream != null && size > 0 && size <= FILE_SIZE_LIMIT_IN_BYTES) {
                                DropboxInterface.this._log("List files - open - 3 size:" + size);

                                // Load file into a buffer
                                file = new byte[size];
                                while (totalRead < size) {
                                    int count = _inputstream.read(file, totalRead, size - totalRead);
                                    // A body shorter than the listed size drops the file, as an error does.
                                    if (count < 0) throw new IOException("file ended early");
                                    totalRead += count;
                                    DropboxInterface.this._log("List files - open - 4 read:" + totalRead);
                                }
                                _inputstream.close();
                            }
                            // The item carries the file name and the server's modification time in
                            // milliseconds since the epoch.
                            array.add(new DropboxFileItem(metadata.getName(), file, ((FileMetadata) metadata).getServerModified().getTime()));
                        } catch (Exception e) {
                            DropboxInterface.this._log("Exception - " + e.toString());
                            // A failure while closing the stream here escapes to the outer catch
                            // and fails the whole listing.
                            if (_inputstream != null) _inputstream.close();
                        }
                    }
                    // The busy flag is cleared before the callback so that native code can start a
                    // new listing from inside the callback. A worker that timed out (interrupted)
                    // leaves the flag to the listing that may run now.
                    if (!Thread.currentThread().isInterrupted()) sListFileStarted = false;
                    // The array can be empty, for example when no name matches the filter; null is
                    // sent only together with an error code.
                    onListFilesFinishedCb(array.toArray(new DropboxFileItem[array.size()]), RESULTS_OK);
                } catch (Exception e) {
                    DropboxInterface.this._log("exception - " + e.toString());
                    if (!Thread.currentThread().isInterrupted()) sListFileStarted = false;
                    onListFilesFinishedCb(null, ERR_CODE_LIST_FILE_FAILED);
                }
            }
        });
        this.mTasks.add(new DropboxTask(thread, TASK_LIST_FILES));
        thread.start();
    }

    /**
     * Creates a shared link synchronously on the caller's thread and returns it cut at "?dl=": a
     * link ending in "?dl=0" loses those five characters. The result is null when the account is
     * not linked, when the link has no "?dl=" (the substring call then throws), or on any API
     * error.
     */
    public String shareFile(String _fileName) {
        if (this.mUserAccLinked && this.mClient != null) {
            try {
                // Names are taken relative to the root, as in uploadFile and isFileExists.
                String fileName = "/"+_fileName;
                SharedLinkMetadata metadata = this.mClient.sharing().createSharedLinkWithSettings(fileName);
                if (metadata != null) {
                    String url = metadata.getUrl();

                    int idx = url.lastIndexOf("?dl=");
                    url = url.substring(0, idx);
                    _log("File is shared: " + url);
                    return url;
                }
            } catch (Exception e) {
                _log("shareFile - Exception "+e.toString());
            }
        }
        return null;
    }

    /**
     * Reads the account cached at link time, so no request is made; an empty name is returned as
     * null.
     */
    public String getUserDisplayName() {
        String name = null;
        if (this.mUserAccLinked && this.mUserAccount != null) {
            try {
                name = this.mUserAccount.getName().getDisplayName();
                if (name != null && name.isEmpty() != true)
                    _log("getAccountName() - " + name);
                else name = null;
            }
            catch (Exception e) {
                _log("Exception - "+e.toString());
            }
        }
        return name;
    }
    /**
     * Same as getUserDisplayName, but for the given name.
     */
    public String getUserGivenName() {
        String name = null;
        if (this.mUserAccLinked && this.mUserAccount != null) {
            try {
                name = this.mUserAccount.getName().getGivenName();
                if (name != null && name.isEmpty() != true)
                    _log("getUserGivenName() - " + name);
                else name = null;
            }
            catch (Exception e) {
                _log("Exception - "+e.toString());
            }
        }
        return name;
    }
    /**
     * Writes data to a root-level file named _fileName on a worker thread and reports through
     * onUploadFileCallback. A running upload or a missing network is refused at once, leaving the
     * busy flag as it is. A missing link is refused through the one-argument callback, which
     * clears the flag.
     */
    public void uploadFile(String _fileName, final byte[] data) {
        if (this.mUserAccLinked && this.mClient != null) {
            if (sUploadFileStarted || !isActiveNetworkConnection()) {
                this.onUploadFileCb(ERR_CODE_UPLOAD_FAILED, false);
                return;
            }
            sUploadFileStarted = true;
            final String fileName = "/" + _fileName;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DropboxInterface.this._log("UploadFile - " + data.length);
                    // The size is checked on the worker, so a rejected size still passes through
                    // the task list; accepted sizes are 1 to 19999 bytes.
                    if (data.length == 0 || data.length >= FILE_SIZE_LIMIT_IN_BYTES) {
                        DropboxInterface.this.onUploadFileCb(DropboxInterface.ERR_CODE_INVALID_FILE_SIZE);
                        return;
                    }

                    OutputStream _stream = null;
                    try {
                        // Overwrite mode replaces an existing file at the path, mute asks the
                        // service not to notify the user, and the client-modified time is the
                        // current time.
                        UploadUploader uploader = DropboxInterface.this.mClient.files()
                                .uploadBuilder(fileName)
                                .withAutorename(true)
                                .withMute(true)
                                .withMode(WriteMode.OVERWRITE)
                                .withClientModified(new Date()).start();

                        _stream = uploader.getOutputStream();
                        _stream.write(data);

                        // The body is closed before finish() reads the answer: a stream that the
                        // finished request has closed may refuse a later flush.
                        if (_stream != null) {
                            _stream.flush();
                            _stream.close();
                        }

                        FileMetadata metadata = uploader.finish();
                        // An upload counts as successful only when the returned metadata reports a
                        // positive size.
                        boolean success = (metadata != null && metadata.getSize() > 0);

                        if (success == true) {
                            DropboxInterface.this._log("File uploaded - " + fileName);
                            // Native code hears that the files changed before it gets the upload
                            // result. This notice has no interrupt check, so a timed-out upload
                            // that finishes later still sends it.
                            DropboxInterface.this.onFilesUpdatedCb();
                            DropboxInterface.this.onUploadFileCb(RESULTS_OK);
                        } else {
                            DropboxInterface.this.onUploadFileCb(ERR_CODE_UPLOAD_FAILED);
                        }
                    } catch (Exception e) {
                        // The nested try lets a failing close still report the upload failure.
                        try {
                            if (_stream != null) _stream.close();
                            DropboxInterface.this._log("uploadFile - Exception - " + e.toString());
                            DropboxInterface.this.onUploadFileCb(ERR_CODE_UPLOAD_FAILED);
                        } catch (Exception e2) {
                            DropboxInterface.this._log("uploadFile - Exception - " + e2.toString());
                            DropboxInterface.this.onUploadFileCb(ERR_CODE_UPLOAD_FAILED);
                        }
                    }
                }
            });
            this.mTasks.add(new DropboxTask(thread, TASK_UPLOAD_FILE));
            thread.start();
            return;
        }
        this.onUploadFileCb(ERR_CODE_DBX_ACC_LINK_FAILED);
    }

    /**
     * Asks on a worker for the metadata of the root-level _fileName. RESULTS_OK is reported only
     * for a regular file larger than zero bytes; a folder or an empty file gives
     * RESULTS_FILE_DOESNT_EXISTS. A call while one is running is refused with ERR_CODE_OTHER and
     * the flag untouched; a missing link gives ERR_CODE_DBX_ACC_LINK_FAILED.
     */
    public void isFileExists(String _fileName) {
        if (this.mUserAccLinked && this.mClient != null) {
            if (sFileExistsStarted) {
                onExistFileCb(ERR_CODE_OTHER);
                return;
            }
            sFileExistsStarted = true;

            final String fileName = "/" + _fileName;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Metadata metadata = DropboxInterface.this.mClient.files().getMetadata(fileName);
                        FileMetadata fileMetadata = null;
                        if (metadata instanceof FileMetadata) {
                            fileMetadata = (FileMetadata) metadata;
                        }
                        boolean bExists = (fileMetadata != null && fileMetadata.getSize() > 0);
                        DropboxInterface.this._log("isFileExists - " + (bExists == true ? "YES" : "NO") + " " + fileName);

                        // As with listings, the busy flag is cleared before the callback, and not by a
                        // worker that timed out.
                        if (!Thread.currentThread().isInterrupted()) sFileExistsStarted = false;
                        DropboxInterface.this.onExistFileCb(bExists == true ? RESULTS_OK : RESULTS_FILE_DOESNT_EXISTS);
                    } catch (Exception e) {
                        DropboxInterface.this._log("exception - " + e.toString());
                        // A metadata error from the API, such as a path that is not found, counts
                        // as absence. Any other exception, such as a network error, gives
                        // ERR_CODE_OTHER.
                        if (e instanceof GetMetadataErrorException) {
                            if (!Thread.currentThread().isInterrupted()) sFileExistsStarted = false;
                            DropboxInterface.this.onExistFileCb(RESULTS_FILE_DOESNT_EXISTS);
                            // FILE DOESN'T EXIST
                            return;
                        }
                        if (!Thread.currentThread().isInterrupted()) sFileExistsStarted = false;
                        DropboxInterface.this.onExistFileCb(ERR_CODE_OTHER);
                        return;
                    }
                }
            });
            this.mTasks.add(new DropboxTask(thread, TASK_IS_FILE_EXISTS));
            thread.start();
            return;
        }
        onExistFileCb(ERR_CODE_DBX_ACC_LINK_FAILED);
    }


    /**
     * Resolves one redirect hop of _shortenedURL on a worker. The GET has redirects turned off, so
     * the last Location header of the first response is reported. The answer is "" when there is
     * no such header, the request fails, or there is no network. It needs no Dropbox link and has
     * no busy flag, so several can run at once.
     */
    public void getDPURL(final String _shortenedURL) {
        if (!isActiveNetworkConnection()) {
            onRedirectLinkCb("");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BasicHttpParams params = new BasicHttpParams();
                    HttpClientParams.setRedirecting(params, false);
                    HttpClient httpClient = new DefaultHttpClient(params);
                    HttpResponse response = httpClient.execute(new HttpGet(_shortenedURL), new BasicHttpContext());

                    Header[] hdr = response.getHeaders("Location");
                    // The body is never read, so the connection manager is shut down as soon as
                    // the headers are in hand.
                    httpClient.getConnectionManager().shutdown();
                    String loc = "";
                        
                    if (hdr.length > 0) 
                        loc = hdr[hdr.length-1].getValue().toString();
                    
                    Log.i("game", "Location - "+loc);
                    
                    onRedirectLinkCb(loc);
                } catch (Exception e) { onRedirectLinkCb(""); }
            }
        });
        this.mTasks.add(new DropboxTask(thread, TASK_GET_DPURL));
        thread.start();
    }
    

    /**
     * Reads the whole body at _url into memory on a worker and reports it as a nameless item with
     * time 0. A null URL, a malformed URL or an I/O error is reported as an empty item, so an
     * empty body reaches native code in the same form as a failure. There is no size limit and no
     * busy flag.
     */
    public void download(String _url) {
        if (_url == null) {
            DropboxFileItem file = new DropboxFileItem("", new byte[0], 0);
            onFileDownloadedCb(file);
            return;
        }


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputstream = null;
                boolean bReaded = true;
                ByteArrayOutputStream stream = null;

                try {
                    URL url = new URL(_url);
                    URLConnection connection = url.openConnection();
                    // The length is only logged, and -1 means the server gave none; reading
                    // continues to the end of the stream whatever it says.
                    int lengthOfFile = connection.getContentLength();
                    if (lengthOfFile < 0) {
                        _log("Could not get the file size");
                    }
                    else {
                        _log("File size: "+lengthOfFile);
                    }
                    inputstream = new BufferedInputStream(connection.getInputStream());
                    stream = new ByteArrayOutputStream();
                    byte data[] = new byte[1024];
                    double total = 0;
                    int count = 0;

                    while ((count = inputstream.read(data, 0, 1024)) != -1) {
                        total += count;
                        stream.write(data, 0, count);
                    }
                    _log("sumCount - " + total);
                }
                catch (MalformedURLException ex) {
                    _log("MalformedURLException ex - " + ex.toString());
                }
                catch (IOException ex2) {
                    _log("IOException ex2 - " + ex2.toString());
                    // A read cut short is a failed download, not a shorter file.
                    stream = null;
                }
                finally {
                    if (inputstream != null)
                        try { inputstream.close(); } catch (IOException ex3) { _log("IOException ex3 - " + ex3.toString()); }

                    // The stream is left only after a whole read, and its bytes are reported. A
                    // malformed URL or an I/O error leaves it null, and an empty item is reported
                    // below.
                    if (stream != null) {
                        try {
                            // The callback comes before the buffer is closed; closing a
                            // ByteArrayOutputStream has no effect, so the order does not matter.
                            DropboxFileItem file = new DropboxFileItem("", stream.toByteArray(), 0);
                            onFileDownloadedCb(file);
                            stream.close();
                        }
                        catch (IOException ex4) { _log("IOException ex4 - " + ex4.toString()); }
                    }
                    else {
                        // nothing was read, report an empty file below
                        bReaded = false;
                    }
                }
                // Runs after the finally block; bReaded is false only when the stream was dropped,
                // so a download that read nothing is still answered.
                if (!bReaded) {
                    DropboxFileItem file = new DropboxFileItem("", new byte[0], 0);
                    onFileDownloadedCb(file);
                    return;
                }
            }
        });

        this.mTasks.add(new DropboxTask(thread, TASK_DOWNLOAD_FILE));
        thread.start();
    }

    /**
     * Used by onResume to report a failed link.
     */
    private void linkTODBXFailed() {
        onLinkedTODBXCb(ERR_CODE_DBX_ACC_LINK_FAILED);
    }

    /**
     * Each result callback removes the entry of the worker that calls it and then calls native code
     * on the GL thread. A worker that updateTasks timed out, and so interrupted, has been answered
     * for already: its late result is dropped.
     */
    private synchronized void onFileDownloadedCb(final DropboxFileItem _file) {
        if (Thread.currentThread().isInterrupted()) return;
        _log("onFileDownloadedCb - ");
        for (int idx = 0; idx < this.mTasks.size(); idx++) {
            if (this.mTasks.get(idx).mThread == Thread.currentThread()) {
                this.mTasks.remove(idx);
                break;
            }
        }

        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onFileDownloadFinished( _file );
        }});
    }

    /**
     * Unlike the result callbacks, this notice is not synchronized, does not check for
     * interruption and leaves mTasks alone; the upload result that follows removes the entry.
     */
    private void onFilesUpdatedCb() {
        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onFilesUpdated();
        }});
    }
    
    /**
     * The one-argument form clears the upload busy flag; the worker uses it for every outcome.
     */
    private void onUploadFileCb(final int _res) { onUploadFileCb(_res, true);}

    private synchronized void onUploadFileCb(final int _res, boolean clearBusyFlag) {
        // The interrupt check comes before the flag is cleared, so a timed-out upload never clears
        // a flag that a newer upload may hold.
        if (Thread.currentThread().isInterrupted()) return;
        _log("onUploadFileCb");
        if(clearBusyFlag) {
            sUploadFileStarted = false;
        }
        for (int idx = 0; idx < this.mTasks.size(); idx++) {
            if (this.mTasks.get(idx).mThread == Thread.currentThread()) {
                this.mTasks.remove(idx);
                break;
            }
        }
        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onUploadFileCallback(_res);
        }});
    }
    
    /**
     * Same removal and interrupt rules as the other result callbacks, here for getDPURL.
     */
    private synchronized void onRedirectLinkCb(final String _res) {
        if (Thread.currentThread().isInterrupted()) return;
        _log("onRedirectLinkCb");

        for (int idx = 0; idx < this.mTasks.size(); idx++) {
            if (this.mTasks.get(idx).mThread == Thread.currentThread()) {
                this.mTasks.remove(idx);
                break;
            }
        }
        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onRedirectLinkCallback(_res);
        }});
    }

    /**
     * Same rules, for isFileExists; its busy flag is cleared by the callers, not here.
     */
    private synchronized void onExistFileCb(final int _res) {
        if (Thread.currentThread().isInterrupted()) return;
        _log("onExistFileCb");

        for (int idx = 0; idx < this.mTasks.size(); idx++) {
            if (this.mTasks.get(idx).mThread == Thread.currentThread()) {
                this.mTasks.remove(idx);
                break;
            }
        }

        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onExistFileCallback(_res);
        }});
    }

    /**
     * Reached only from onResume and linkTODBXFailed, and silent before initParams.
     */
    private void onLinkedTODBXCb(final int _res) {
        if (this.mNativeInited == false) return;

        _log("onLinkedTODBXCb");            
        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onLinkedTODBX(_res);
        }});
    }

    /**
     * The logout notice, also silent until initParams has run.
     */
    private void onLogoutFromDBXCb() {
        if (this.mNativeInited == false) return;                                
        _log("onLogoutFromDBX");
        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onLogoutFromDBX();
        }});
    }

    /**
     * Listing results; a null array always comes with an error code.
     */
    private synchronized void onListFilesFinishedCb(final DropboxFileItem[] _files, final int _res) {
        if (Thread.currentThread().isInterrupted()) return;
        _log("onListFilesFinishedCb - ");

        for (int idx = 0; idx < this.mTasks.size(); idx++) {
            if (this.mTasks.get(idx).mThread == Thread.currentThread()) {
                this.mTasks.remove(idx);
                break;
            }
        }

        this.runOnGLThread(new Runnable() { @Override public void run() {
            DropboxInterface.this.onListFilesCallback( _files, _res );
        }});
    }


    public void onStart() {_log("onStart"); }        

    public void onStop() { _log("onStop");}

    /**
     * While native code is ready and no account is linked, finishes a pending OAuth on the GL
     * thread. A token already in memory is used as it is; otherwise the token from
     * Auth.getOAuth2Token is taken and stored. No token, or an exception, reports a failed link,
     * while an account check that returns null sends nothing. This runs on every resume while
     * unlinked, so native code may receive a failed-link event each time the activity resumes
     * without OAuth.
     */
    public void onResume() {
        _log("onResume@1");

        if (this.mNativeInited && !hasLinkedAcc()) {
            _log("onResume@2");

            this.runOnGLThread(new Runnable() { @Override public void run() {
                    if (DropboxInterface.this.mUserAccessToken == null || DropboxInterface.this.mUserAccessToken.isEmpty() == true) {
                        DropboxInterface.this.mUserAccessToken = Auth.getOAuth2Token();
                        DropboxInterface.this._log("onResume@3");
                        if (DropboxInterface.this.mUserAccessToken != null && !DropboxInterface.this.mUserAccessToken.isEmpty()) {
                            // saving
                            SharedPreferences prefs = DropboxInterface.this.mActivity.getSharedPreferences("DropboxInterface", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("drp_acc_token", DropboxInterface.this.mUserAccessToken );
                            editor.commit();
                            DropboxInterface.this._log("onResume@4");
                        }
                    }


                    if (DropboxInterface.this.mUserAccessToken == null || DropboxInterface.this.mUserAccessToken.isEmpty() == true) {
                        DropboxInterface.this.linkTODBXFailed();
                        return;
                    }

                    try {
                        // Same client setup as linkAccount; on success native code hears
                        // RESULTS_OK through onLinkedTODBX.
                        DropboxInterface.this.mConfig = new DbxRequestConfig(DropboxInterface.this.mConfigName);
                        DropboxInterface.this.mClient = new DbxClientV2(DropboxInterface.this.mConfig, DropboxInterface.this.mUserAccessToken);
                        DropboxInterface.this._log("onResume@5");
                        
                        if( DropboxInterface.this.mClient.users().getCurrentAccount() != null) {
                            DropboxInterface.this.mUserAccLinked = true;
                            DropboxInterface.this.mUserAccount = DropboxInterface.this.mClient.users().getCurrentAccount();
                            DropboxInterface.this.onLinkedTODBXCb(RESULTS_OK);
                       }
                    }
                    catch (Exception e) {
                        DropboxInterface.this._log("exception - "+e.toString());
                        DropboxInterface.this.linkTODBXFailed();
                    }
                }});
        }           
    }

    /**
     * Stops future timeout checks until init starts them again. Worker threads that are already
     * running are left alone.
     */
    public void onDestroy() {
        _log("onDestroy");            
        if (this.mScheduler != null)
            this.mScheduler.shutdown();
    }

    /**
     * Queues work on the GL rendering thread with GLSurfaceView.queueEvent. Without a view the
     * runnable is dropped; it is never run on the current thread.
     */
    public void runOnGLThread(final Runnable pRunnable){
        if( this.mGLSurfaceView != null ){
            this.mGLSurfaceView.queueEvent(pRunnable);
        }
    }

    /**
     * Requires mActivity, and is true only when the active network reports itself connected.
     * uploadFile and getDPURL check it before starting a worker; listings, existence checks and
     * downloads do not.
     */
    public boolean isActiveNetworkConnection() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Implemented in native code and reached only through runOnGLThread, so every native callback
     * runs on the GL thread.
     */
    public native void onFileDownloadFinished(DropboxFileItem _file);
    public native void onUploadFileCallback(int res);
    public native void onExistFileCallback(int res);
    public native void onLinkedTODBX(int res);
    public native void onLogoutFromDBX();
    public native void onListFilesCallback(DropboxFileItem[] _files, int res);
    public native void onRedirectLinkCallback(String res);
    public native void onFilesUpdated();

    /**
     * Records one worker thread, the request kind that decides which failure updateTasks sends,
     * and the start time. It is an inner class, not a static one, so interrupt can log through the
     * outer instance.
     */
    public class DropboxTask {
        public Thread mThread;
        public int mID;
        public long mTimer;
        public boolean mIsOneRun;
        
        public DropboxTask( Thread _thread, int _id ) {
            this.mThread = _thread;
            this.mID = _id;

            this.mIsOneRun = true;
            this.resetTimer();
        }
        
        public DropboxTask( Thread _thread, int _id, boolean _isOneRun ) {
            this.mThread = _thread;
            this.mID = _id;

            this.mIsOneRun = _isOneRun;            
            this.resetTimer();
        }
        
        /**
         * Restarts the timeout window from now. The constructors call it, so the window opens when
         * the task is recorded, just before its thread starts.
         */
        public void resetTimer() {
            this.mTimer = System.currentTimeMillis();
        }
        
        public void interrupt() {
            _log("interrupted task - "+this.mID);
            if (this.mThread != null) {
                this.mThread.interrupt();
            }
        }
        
        /**
         * Elapsed time must exceed TIME_OUT, so a task recorded at 1,000,000 ms times out from
         * 1,090,001 ms. If the wall clock has moved back before mTimer, the timer restarts and the
         * task gets a full new window instead of a negative age.
         */
        public boolean isTimedOut() {
            long now = System.currentTimeMillis();
            if (now < this.mTimer)
                this.mTimer = System.currentTimeMillis();

            return (now - this.mTimer) > TIME_OUT;
        }
    }    
}
