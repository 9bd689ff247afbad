/*
 * Runs on a background thread and reports the stored install referrer to a REST endpoint through
 * the Jucore client instance. run reads the referrer that CustomInstallReceiver saved and stops if
 * it is empty. Otherwise it checks a setting flag for the current phase and calls reportReferrer,
 * which builds the parameter string and makes the call. The isBeforeRegister flag, set at
 * construction, picks the phase: before registration the user id is 0 and the report type is 4;
 * afterwards the stored user id is used and the type is 5.
 */
package ws.cysano.im.analytics;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class InstallReferReporter extends Thread {
    boolean isBeforeRegister = false;

    public InstallReferReporter(boolean isBeforeRegister) {
        this.isBeforeRegister = isBeforeRegister;
    }

    @Override
    public void run() {
        super.run();

        AppDataManager adm = AppDataManager.peekInstance();
        String refer = PreferenceKeys.getString2("installRefer", adm.getContext());
        if (StringUtil.isEmpty(refer)) {
            return;
        }
        if (isBeforeRegister) {
            boolean ret = SettingDao.getBooleanSetting("reportInstallReferBeforeRegister", adm.getContext());
            if (!ret) {
                Logger.debug("ReportInstallRefer", "reportInstallReferBeforeRegister");
                // The flag is saved before the call, so the before-register report is sent at most
                // once, even if the call fails.
                SettingDao.saveSetting("reportInstallReferBeforeRegister", true, AppDataManager.peekInstance().getContext());
                reportReferrer(refer);
            }
        } else {
            boolean ret = SettingDao.getBooleanSetting("reportInstallRefer", adm.getContext());
            // Unlike the branch above, this branch reads its flag but does not set it.
            if (!ret) {
                Logger.debug("ReportInstallRefer", "reportInstallRefer");
                reportReferrer(refer);
            }
        }
    }

    private void reportReferrer(String refer) {
        String content = buildReportParams(Jucore.getInstance().getClientInstance(), refer);
        Jucore.getInstance().getClientInstance().CommonRestCall(0, 36, content, "/gwebsvr/searchAdReport", 0);
    }

    private String buildReportParams(IClientInstance clientImpl, String refer) {
        StringBuffer sb = new StringBuffer();
        long userId = 0;
        if (!isBeforeRegister) {
            userId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
        }
        // Example before registration:
        // &userId=0&activateType=1&deviceId=<id>&osType=And&reportType=4&reportContent=<referrer>&appId=com.example.im&sourceType=Google
        // AdWords, which starts with a leading &.
        sb.append("&userId=").append(userId);
        sb.append("&activateType=").append(1);
        sb.append("&deviceId=").append(clientImpl.GetDeviceID(null, 0));
        sb.append("&osType=").append("And");
        int reportType = 4;
        if (!isBeforeRegister) reportType = 5;
        sb.append("&reportType=").append(reportType);
        sb.append("&reportContent=").append(refer);
        sb.append("&appId=").append("com.example.im");
        sb.append("&sourceType=").append("Google AdWords");
        return sb.toString();
    }
}
