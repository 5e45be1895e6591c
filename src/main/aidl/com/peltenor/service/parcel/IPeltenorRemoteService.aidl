package com.peltenor.service.parcel;

import com.peltenor.service.parcel.IPeltenorRemoteServiceCallback;
import com.peltenor.service.parcel.RequestParcel;

/**
 * The binder of PeltenorServiceDaemon. The file system observer travels as the binder of the
 * hand-written fileobserver.FileSystemObserver (FileSystemObserverStub.asInterface turns it back).
 */
interface IPeltenorRemoteService {
    String getDeviceUID();
    String getC2DMRegistration();
    String getStartTime();
    int getRequestCount();
    int getResponseCount();
    int getPushCount();
    void registerCallback(String application, IPeltenorRemoteServiceCallback cb);
    void unregisterCallback(String application);
    void signupAndLogin(String application, String email, String login, int extTokenType, String extToken, String password, boolean rememberMe);
    void login(String application, String email, String login, int extTokenType, String extToken, String password, boolean rememberMe);
    void logout(boolean keepAutomaticLoginData);
    boolean isLoggedIn();
    String getLoggedInUser();
    void sendRequest(in RequestParcel parcel);
    boolean isBatteryLow();
    void registerFileSystemWatcher(String application, IBinder callback, in String[] extensions, String remotePath);
    void unregisterFileSystemWatcher(String application);
    int addFolderToSync(String application, String localPath, String mimeType, in String[] extensions, int syncCount);
    int removeFolderFromSync(String application, String localPath, in String[] extensions);
    String getSyncFileRemotePath(String localPath);
    String getSyncFileLocalPath(String remotePath);
    String[] mimeToExtensions(String mimeType);
    String extensionToMime(String extension);
    void setFileSyncEnabled(boolean enabled);
    boolean isFileSyncEnabled();
    String applicationToId(String application);
    String idToApplication(String applicationId);
    void enableServiceStop(boolean enabled);
    void forceAppSycnWithServer();
}
