/*
 * Exposes the system-context queries under capitalized names for native callers. Each method
 * forwards its arguments to the ISystemContext held by the Jucore singleton and returns that
 * result unchanged. The context is looked up again on every call, so the class keeps no state of
 * its own, and a null returned by the context passes straight through.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

import ws.cysano.im.JucoreAdp.Jucore;

//这个类仅仅为了转换函数名称的大小写，供JNI使用
public class SystemContextForNative {

    public int GetNetworkType() {
        return Jucore.getInstance().getSystemContext().getNetworkType();
    }

    public int GetNetworkFlag() {
        return Jucore.getInstance().getSystemContext().getNetworkFlag();
    }

    /**
     * The name differs beyond case here: this forwards to getWifiBssid.
     */
    public String GetWIFIBSSID() {
        return Jucore.getInstance().getSystemContext().getWifiBssid();
    }

    public String GetMacAddress() {
        return Jucore.getInstance().getSystemContext().getMacAddress();
    }

    /**
     * Forwards to getCarrierInfo and hands out the same object the context returned.
     */
    public CarrierInfo GetMobileCarrierInfo() {
        return Jucore.getInstance().getSystemContext().getCarrierInfo();
    }

    /**
     * Forwards to getLocalIpAddress.
     */
    public String GetLocalIP() {
        return Jucore.getInstance().getSystemContext().getLocalIpAddress();
    }

    public String GetTimeZone() {
        return Jucore.getInstance().getSystemContext().getTimeZone();
    }

    public String GetLocalDate() {
        return Jucore.getInstance().getSystemContext().getLocalDate();
    }

    public String GetLocalDateTime() {
        return Jucore.getInstance().getSystemContext().getLocalDateTime();
    }

    public String GetGMTDateTime() {
        return Jucore.getInstance().getSystemContext().getGMTDateTime();
    }

    public long GetTimeIntervalFromReference() {
        return Jucore.getInstance().getSystemContext().getTimeIntervalFromReference();
    }

    public String GetISOCode() {
        return Jucore.getInstance().getSystemContext().getISOCode();
    }

    /**
     * The interface method already starts with a capital, so only the receiver changes.
     */
    public String GetISOLanguageCode() {
        return Jucore.getInstance().getSystemContext().GetISOLanguageCode();
    }

    public String GetDocumentHomeFolder() {
        return Jucore.getInstance().getSystemContext().getDocumentHomeFolder();
    }

    public boolean CreateFolder(String absFolderPath) {
        return Jucore.getInstance().getSystemContext().createFolder(absFolderPath);
    }

    /**
     * Forwards to isFileExist; the name here differs from the context method.
     */
    public boolean IsFileExisting(String absFilePath) {
        return Jucore.getInstance().getSystemContext().isFileExist(absFilePath);
    }

    public String CreateTempFile() {
        return Jucore.getInstance().getSystemContext().CreateTempFile();
    }

    public boolean DeleteTempFile(String absFilePath) {
        return Jucore.getInstance().getSystemContext().DeleteTempFile(absFilePath);
    }

    public String GetAppShortName() {
        return Jucore.getInstance().getSystemContext().getAppShortName();
    }
}
