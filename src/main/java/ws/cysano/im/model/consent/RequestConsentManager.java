package ws.cysano.im.model.consent;

import java.util.Arrays;
import java.util.List;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SimUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class RequestConsentManager {
    private boolean requestConsent;
    private List<String> euCountries;
    private String countryCode;

    public boolean forceConsent = false;

    private RequestConsentManager() {
        init();
    }

    /**
     * The holder class builds the instance on the first call, and the JVM's class initialization
     * makes that creation happen once, even across threads.
     */
    public static RequestConsentManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    private void init() {
        // The flag and the country code are read once here. Later changes reach the cached flag
        // only through setConsent.
        requestConsent = ConsentPrefs.isRequestConsent();

        euCountries = Arrays.asList(KexinApp.getInstance().getApplicationContext().getResources().getStringArray(R.array.european));
        // If the SIM gives no country code, the locale's region is used instead. If both are
        // empty, isInEurope returns false.
        countryCode = SimUtil.getSimCountryCode(KexinApp.getInstance());
        if (StringUtil.isEmpty(countryCode)) {
            countryCode = KexinApp.getInstance().getResources().getConfiguration().locale.getCountry();
        }

        Logger.info("RequestConsentManager", "cc = " + countryCode);
    }

    /**
     * 判断用户所在国家是否需要用户同意协议
     */
    public boolean isInEurope() {
        if (euCountries == null || (euCountries != null && euCountries.size() == 0)) {
            return false;
        }

        if (StringUtil.isEmpty(countryCode)) {
            return false;
        }

        if (!AppPackageUtil.isMainFamilyApp(KexinApp.getInstance())) {
            return false;
        }
        // The code is upper-cased before the lookup, so a SIM value of "de" is matched against an
        // array entry "DE".
        return euCountries.contains(countryCode.toUpperCase());
    }

    /**
     * 判断当前情况(是否在欧盟或者同意过协议)下是否需要弹出同意协议提示
     */
    public boolean needsConsent() {
        boolean isInEurope = isInEurope();
        // Reads the persisted value instead of the cached field. setConsent writes both, so they
        // agree unless the preference is changed elsewhere.
        boolean prefConsent = ConsentPrefs.isRequestConsent();

        return isInEurope || prefConsent;
    }

    /**
     * 判断是否已满足同意协议的条件(不在欧盟或者已同意协议)
     */
    public boolean isConsentPending() {
        // Outside the EU list this always returns true. Inside it, the result is the cached
        // consent flag.
        if (!isInEurope()) {
            return true;
        }

        return requestConsent;
    }

    /**
     * 设置用户同意状态
     */
    public void setConsent(boolean consent) {
        this.requestConsent = consent;
        ConsentPrefs.setRequestConsent(this.requestConsent);
        // Every call reports the same "GDPR"/"Agree" analytics event, whatever value is passed.
        AnalyticsReporter.sendEvent(KexinApp.getInstance(), "GDPR", "Agree", null, 0L);
    }

    private static final class InstanceHolder {
        private static final RequestConsentManager INSTANCE = new RequestConsentManager();
    }
}
