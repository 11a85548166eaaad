/*
 * Plain holder for one crash report, filled by UncaughtExceptionReporter and serialized by Gson.
 * Gson names the JSON keys after these fields, so renaming a field renames its key.
 */
package com.melviria.crashreportplugin;

/**
 * CrashData contains all information of a crash.
 *
 */
public class CrashData {
	public String Message;
	public String StackTrace;
    public String LoadedLevelName;
    public String Logs;
    /**
     * The reporter always sets this to the fixed text "Android Native Crash".
     */
    public String ErrorType;
    public String BundleVersion;
    public int BundleVersionCode;
    public String DeviceInfo;
    public String DeviceModel;
    public String DeviceName;
    public String DeviceType;
    public String DeviceGuid;
    public String Language;
    public boolean Fullscreen;
    public String Hardware;
    public String GraphicsDeviceVendor;
    public int GraphicsMemorySize;
    public String GraphicsDeviceName;
    public float Dpi;
    public int ResolutionWidth;
    /**
     * Keep this spelling as it is, because it becomes the JSON key.
     */
    public int ResolutionsHeigth;
    public int SystemMemorySizeInMb;
    public String Os;
    public int ProcessorCount;
    public String ProcessorType;
    public int MaxTextureSize;
    public String UnityVersion;
    public String Platform;
}
