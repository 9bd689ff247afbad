/*
 * Turns a numeric page code into navigation from the calling screen. openSettingsPage builds one
 * Intent, picks the target activity in a switch and, in most cases, starts it with
 * startActivityForResult under request code 200 plus the page code, so results come back to the
 * caller's onActivityResult. Some cases first change stored settings or client state. Cases 24 and
 * 31 instead hand the intent back as the caller's result and finish it, and codes 300 and 301 use
 * request codes 230 and 231. Codes without a case, such as 21, 22 or 30, do nothing.
 */
package ws.cysano.im.model.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.ClientConfigBuilder;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatLockIllustrateActivity;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.my_account.MyLoginAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetupAccountActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.LockScreenSetActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.privatenumber.PrivateContactPermissionActivity;
import ws.cysano.im.ui.privatenumber.PrivateFilterActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivateRenewDetailActivity;
import ws.cysano.im.ui.privatenumber.PrivateSetNumListActivity;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SettingsNavigator {

  /**
   * isSecondLevel is a page code, not a flag, and otherNum is read only by cases 25, 26, 27 and
   * 29, which look up the signed-in user's entry for that number. Each branch that navigates casts
   * context to Activity, so any other kind of Context throws ClassCastException.
   */
  public void openSettingsPage(final Context context, int isSecondLevel, String otherNum) {
    // The case 31 callback later fills and returns this same Intent object.
    Intent intent = new Intent();
    switch (isSecondLevel) {
    case 1:
      intent.setClass(context, NotificationsActivity.class);
      ((Activity) context).startActivityForResult(intent, 201);
      break;
    case 2:
      intent.setClass(context, NotifyPersonalizeActivity.class);
      ((Activity) context).startActivityForResult(intent, 202);
      break;
    case 3:
      // With no bound email stored, the user is sent to account setup; otherwise to the signed-in
      // account page, both under request code 203.
      String bindEmail =
          SettingDao.getSetting(PreferenceKeys.bindedEmailKey, context);
      if (StringUtil.isEmpty(bindEmail)) {
        intent.setClass(context, SetupAccountActivity.class);
      } else {
        intent.setClass(context, MyLoginAccountActivity.class);
      }
      ((Activity) context).startActivityForResult(intent, 203);
      break;
    case 4:
      intent.setClass(context, HideSetPasswordActivity.class);
      ((Activity) context).startActivityForResult(intent, 204);
      break;
    case 5:
      intent.setClass(context, AppearanceActivity.class);
      ((Activity) context).startActivityForResult(intent, 205);
      break;
    case 6:
      intent.setClass(context, LockScreenSetActivity.class);
      ((Activity) context).startActivityForResult(intent, 206);
      break;
    case 7:
      intent.setClass(context, PasswordActivity.class);
      ((Activity) context).startActivityForResult(intent, 207);
      break;
    case 8:
      // Case 8 switches auto-lock-in-background on both in memory and in stored preferences, where
      // it is kept as the string "true", before opening security settings.
      AppDataManager.getInstance(context).getAppSettings().autoLockInBackground = true;
      PreferenceKeys.putString2("securitysettings_auto_lock_in_background",
          "true", context);

      intent.setClass(context, SecuritySettingsActivity.class);
      ((Activity) context).startActivityForResult(intent, 208);
      break;
    case 9:
      intent.setClass(context, LoginFailedListActivity.class);
      ((Activity) context).startActivityForResult(intent, 209);
      break;
    case 10:
      // Case 10 opens security settings with no side effects; cases 8, 12 and 13 open the same
      // screen after changing settings, each under its own request code.
      intent.setClass(context, SecuritySettingsActivity.class);
      ((Activity) context).startActivityForResult(intent, 210);
      break;
    case 11:
      intent.setClass(context, SetLockActivity.class);
      ((Activity) context).startActivityForResult(intent, 211);
      break;
    // send the client config as presence
    case 12:
      ClientConfigBuilder builder = new ClientConfigBuilder();
      String configString = "";
      // If toJson throws, the stack trace is printed and the empty string is still sent, so the
      // presence call happens in every outcome of this step.
      try {
        configString = builder.toJson();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Jucore.getInstance().getClientInstance()
          .SetPresence(2, configString);

      intent.setClass(context, SecuritySettingsActivity.class);
      ((Activity) context).startActivityForResult(intent, 212);
      break;
    case 13:
      // Case 13 turns search blocking on at the client and records it in the BlockSearchMe
      // preference, then opens security settings with code 213.
      Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, true);
      PreferenceKeys.putBoolean2("BlockSearchMe", true, context);
      intent.setClass(context, SecuritySettingsActivity.class);
      ((Activity) context).startActivityForResult(intent, 213);
      break;

    case 14:
      intent.setClass(context, ChatLockIllustrateActivity.class);
      ((Activity) context).startActivityForResult(intent, 214);
      break;
    // add friend
    case 15:
      intent.setClass(context, SearchFriendActivity.class);
      ((Activity) context).startActivityForResult(intent, 215);
      break;
    case 16:
      intent.setClass(context, NewPasswordActivity.class);
      ((Activity) context).startActivityForResult(intent, 216);
      break;
    case 17:
      // Case 17 uses only the first available private number of the signed-in user. If there is
      // none, or its number is empty, nothing is started and the method just returns.
      String selfUserId =
          String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
      List<PhoneBean> availabelPhoneList =
          PrivateNumberTableOperation.getAvailablePhones(selfUserId);
      if (null != availabelPhoneList && availabelPhoneList.size() > 0) {
        PhoneBean phoneBean = availabelPhoneList.get(0);
        String mPhoneNumber = phoneBean.phoneNumber;
        if (!StringUtil.isEmpty(mPhoneNumber)) {
          intent.setClass(context, PrivatePhoneNumberDetailsActivity.class);
          intent.putExtra("phone_number", mPhoneNumber);
          ((Activity) context).startActivityForResult(intent, 217);
        }
      }

      break;

    case 18:
      intent.setClass(context, PrivatePhoneNumberManagerActivity.class);
      ((Activity) context).startActivityForResult(intent, 218);
      break;
    case 19:
      // type is passed as the String "2" here, while case 25 passes the int 2.
      intent.putExtra("type", "2");
      intent.setClass(context, WebViewActivity.class);
      ((Activity) context).startActivityForResult(intent, 219);
      break;

    case 20:
      intent.setClass(context, IssueTypeActivity.class);
      intent.putExtra("issue_only_get_issueId", false);
      ((Activity) context).startActivityForResult(intent, 220);
      break;
    case 23:
      intent.setClass(context, TipsTricksActivity.class);
      ((Activity) context).startActivityForResult(intent, 223);
      break;
    case 24:
      // Case 24 starts nothing: it sets the intent as this screen's OK result and finishes, so the
      // screen that launched this one gets it in onActivityResult.
      intent.setClass(context, ChatListViewActivity.class);
      ((Activity) context).setResult(Activity.RESULT_OK, intent);
      ((Activity) context).finish();
      break;
    case 25:
      intent.setClass(context, PrivateSetNumListActivity.class);

      // The signed-in user id, as a string, and otherNum select the phone entry whose number is
      // passed on; cases 26, 27 and 29 repeat this lookup.
      String myUserId =
          String.valueOf(AppDataManager.peekInstance()
              .getCurrentUserId());
      PhoneBean phoneBean =
          PrivateNumberTableOperation.getFirstPhoneBean(myUserId,otherNum);
      intent.putExtra("phone_number", phoneBean.phoneNumber);
      intent.putExtra("type", 2);
      ((Activity) context).startActivityForResult(intent, 225);
      break;
    case 26:
      intent.setClass(context, PrivateContactPermissionActivity.class);
      String myUserId1 =
          String.valueOf(AppDataManager.peekInstance()
              .getCurrentUserId());
      PhoneBean phoneBean1 =
          PrivateNumberTableOperation.getFirstPhoneBean(myUserId1,otherNum);
      intent.putExtra("phone_number", phoneBean1.phoneNumber);
      ((Activity) context).startActivityForResult(intent, 226);
      break;
    case 27:
      intent.setClass(context, PrivateRenewDetailActivity.class);
      String myUserId2 =
          String.valueOf(AppDataManager.peekInstance()
              .getCurrentUserId());
      PhoneBean phoneBean2 =
          PrivateNumberTableOperation.getFirstPhoneBean(myUserId2,otherNum);
      intent.putExtra("phone_number", phoneBean2.phoneNumber);
      // The renewal screen also receives a CodeBean copied from the entry; phoneType comes from
      // payType and enabled from the entry's hidden field.
      CodeBean codeBean = new CodeBean();
      codeBean.phoneType = phoneBean2.payType;
      codeBean.phoneNumber = phoneBean2.phoneNumber;
      codeBean.countryCode = phoneBean2.countryCode;
      codeBean.areaCode = phoneBean2.areaCode;
      codeBean.enabled = phoneBean2.hidden;
      intent.putExtra("code_bean", codeBean);
      ((Activity) context).startActivityForResult(intent, 227);
      break;
    case 28:
      // Opens the same manager screen as case 18 but under request code 228, so the caller can
      // tell the two entry points apart.
      intent.setClass(context, PrivatePhoneNumberManagerActivity.class);
      ((Activity) context).startActivityForResult(intent, 228);
      break;
    case 29:
      intent.setClass(context, PrivateFilterActivity.class);
      String myUserId3 =
          String.valueOf(AppDataManager.peekInstance()
              .getCurrentUserId());
      PhoneBean phoneBean3 =
          PrivateNumberTableOperation.getFirstPhoneBean(myUserId3,otherNum);
      intent.putExtra("phone_number", phoneBean3.phoneNumber);
      ((Activity) context).startActivityForResult(intent, 229);
      break;
    case 31:
      // Case 31 shows a loading dialog while the invite code is fetched, skipping it if the
      // activity is already finishing.
      final LoadingDialog dialog = new LoadingDialog(context);
      if (null != dialog && !dialog.isShowing()
          && !((Activity) context).isFinishing()) {
        dialog.show();
      }
      ((Activity) context).runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // runOnUiThread runs the block at once when already on the UI thread and otherwise
          // queues it there, so fetchInviteCode runs on the UI thread either way.
          String inviteCdoe = SMSInviteFriendActivity.fetchInviteCode(0, context);
          // Only a non-empty code dismisses the dialog and finishes this screen with the share
          // text as its OK result; an empty code leaves the dialog showing and the screen open.
          if (!StringUtil.isEmpty(inviteCdoe)) {
            // The invite code is the format argument of the invite_friend_share_text string
            // resource.
            String inviteString =
                context.getResources().getString(
                    R.string.invite_friend_share_text, inviteCdoe);
            if (null != dialog && dialog.isShowing()
                && !((Activity) context).isFinishing()) {
              dialog.dismiss();
            }
            intent.setClass(context, ChatListViewActivity.class);
            intent.putExtra("invite_string", inviteString);
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
          }
        }
      });
      break;
    case 300:
      intent.setClass(context, ReSetSuperPasswordFirstActivity.class);
      // The pending flag is set on the shared app data before the reset screen starts, so it is
      // already true when that screen runs; this case returns under code 230.
      AppDataManager.peekInstance().resetSuperPasswordPending = true;
      ((Activity) context).startActivityForResult(intent, 230);
      break;
    case 301:
      // Case 301 opens setup with activate false and IncompleteRestore true, returning under
      // request code 231.
      intent.setClass(context, SetupActivity.class);
      intent.putExtra("activate", false);
      intent.putExtra("IncompleteRestore", true);
      ((Activity)context).startActivityForResult(intent, 231);
      break;
    // Codes without a case leave the intent unused and start nothing.
    default:
      break;

    }
  }

}
