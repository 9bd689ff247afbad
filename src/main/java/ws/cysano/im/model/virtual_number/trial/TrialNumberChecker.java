/*
 * Decides from the featuredNumTrialEnabled setting whether the current user gets the trial number.
 * The setting is turned into a level from 0 to 10, and the user qualifies when the level is 10 or
 * the last digit of their user id is below the level.
 */
package ws.cysano.im.model.virtual_number.trial;

import android.content.Context;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;

public class TrialNumberChecker {

    public static boolean hasTrialNumber() {
        boolean hasTrialNumber = false;
        AppDataManager app = AppDataManager.peekInstance();
        Context context = app.getContext();

        // Without a context the answer is false.
        if (context != null) {
            int trialChanceLevel = getTrialChanceLevel(context);

            if (trialChanceLevel != 0) {
                if (trialChanceLevel == 10) {
                    hasTrialNumber = true;
                } else {
                    long userId = app.getOrCreateUserSettings().userId;

                    // A user id of 0 or less qualifies only when the level is 10.
                    if (userId > 0) {
                        // users whose id ends in a digit below the level get the trial
                        String userIdStr = String.valueOf(userId);
                        // Example: setting 35 gives level 3. User id 1232 ends in 2 and qualifies;
                        // 1234 ends in 4 and does not.
                        int lastDigit = Integer.parseInt(userIdStr.substring(userIdStr.length() - 1));

                        if (lastDigit < trialChanceLevel) {
                            hasTrialNumber = true;
                        }
                    }
                }
            }
        }

        return hasTrialNumber;
    }

    // maps the percentage setting to a level from 0 to 10
    private static int getTrialChanceLevel(Context context) {
        int level = 10;
        int chance = SettingDao.getIntSetting("featuredNumTrialEnabled", context);

        if (chance < 10) {
            level = 0;
        } else if (chance >= 10 && chance <= 100) {
            // Integer division: 10 gives 1, 99 gives 9 and 100 gives 10. Values above 100 keep the
            // default of 10.
            level = chance / 10;
        }

        return level;
    }
}
