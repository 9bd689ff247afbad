/*
 * Shows dialogs about a local private number before calling dest, offering to open number
 * management or to dial with another number of the same country. showCallDialog looks up that
 * number's record with getFirstPhoneBean. If there is none, it falls back to showCallDialogById,
 * which uses getFirstPhoneBean2 and shows the out-of-balance dialog when that also finds nothing.
 * Both paths build the same message and list the current user's query_min numbers filtered to the
 * record's country code. They show a two-button dialog when that list is empty and a three-button
 * dialog otherwise.
 */
package ws.cysano.im.ui.chat.numbers.sender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.others.ThreeButtonDialog;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class CallDialogHelper {
    /**
     * dest and targetCountryCode are only carried into the call intent; localNumber selects the
     * record the message describes and is handed on unchanged to the fallback lookup.
     */
    public static void showCallDialog(String localNumber, final String dest,
                                      final String targetCountryCode,
                                      final Activity activity) {
        PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(
                String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), localNumber);
        // No record under the first lookup, so the by-id path is tried with the current user id
        // and the same local number before any dialog is built.
        if (phoneBean == null) {
            showCallDialogById(AppDataManager.peekInstance().getCurrentUserId(), localNumber,
                    "", activity,dest,targetCountryCode);
            return;
        }
        // The record's display name followed by its formatted local number fills the
        // private_number_unuse string.
        String message = activity.getString(R.string.private_number_unuse, phoneBean.displayName
                + phoneBean.formatLocalNumber());
        // Only numbers whose country code equals the record's country code remain, so an empty
        // list means the query_min result holds no number of that country.
        final ArrayList<PhoneBean> phoneList = PhoneNumberUtils.filterByCountry(phoneBean.countryCode,
                PrivateNumberTableOperation.queryPhoneNumbers(
                        String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), "query_min"));
        // no any numbers
        if (phoneList.size() == 0) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(R.string.info);
            dialog.setMessage(message);
            // With an empty list the only action offered is opening number management; the
            // negative button gets no listener.
            dialog.setPositiveButton(R.string.private_number_check, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                    activity.startActivity(intent);
                }
            });
            dialog.setNegativeButton(R.string.activation_dialog_cancel, null);
            dialog.show();
        } else {
            // at least one number, go to select
            final ThreeButtonDialog selectDialog = new ThreeButtonDialog(activity);
            selectDialog.setTitle(R.string.info);
            selectDialog.setMessage(message);
            selectDialog.setFirstButton(R.string.private_number_check, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity,
                            PrivatePhoneNumberManagerActivity.class);
                    activity.startActivity(intent);
                }
            });
            selectDialog.setSecondButton(R.string.private_number_other_dial, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // phoneList is captured when the dialog is built, so the choice reflects the
                    // numbers as they were then. A single candidate dials straight away with it as
                    // the local number; several candidates go to the selection screen.
                    if (phoneList.size() == 1) {
                        // one number, call with it
                        Intent callIntent = new Intent(activity, PrivateCallActivity.class);
                        callIntent.putExtra("phoneNumber", dest);
                        callIntent.putExtra("targetCountryCode", targetCountryCode);
                        // The candidate's own number and country code go out as the local side of
                        // the call, not the number the dialog is about.
                        callIntent.putExtra("localNumber", phoneList.get(0).phoneNumber);
                        callIntent.putExtra("localCountryCode",
                                String.valueOf(phoneList.get(0).countryCode));
                        activity.startActivity(callIntent);
                    } else {
                        Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseActivity.class);
                        intent.putExtra("title", "query_min");
                        // The selection screen gets the filtered list, the query_min title,
                        // destination type 2 and dest. Its pick returns to the calling activity's
                        // onActivityResult under request code 19.
                        intent.putParcelableArrayListExtra("phone_list", phoneList);
                        intent.putExtra("extra_dest_type", 2);
                        intent.putExtra("extra_dest_phone_number", dest);
                        activity.startActivityForResult(intent,
                                19);
                    }
                }
            });
            selectDialog.setThirdButton(R.string.cancel, null);
            selectDialog.show();

        }
    }

    /**
     * Fallback for showCallDialog that looks the number up with getFirstPhoneBean2. Apart from the
     * out-of-balance exit below, it builds the same dialogs as showCallDialog.
     */
    private static void showCallDialogById(int userId, final String myNumberId, String destNumber,
                                           final Activity activity, final String dest,
                                           final String targetCountryCode) {
        // userId is used only for this lookup; the candidate list below queries the current user
        // id again.
        PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean2("" + userId,
                myNumberId);
        // Neither lookup found a record, so the number is logged and the out-of-balance dialog is
        // shown instead of the selection dialogs.
        if (phoneBean == null) {
            Logger.log("VirtualNumberCallDialog",
                    "generateDialogForOutOfUse Get phoneBean empty = " + myNumberId);
            showOutOfBalanceDialog(activity);
            return;
        }
        String message = activity.getString(R.string.private_number_unuse, phoneBean.displayName
                + phoneBean.formatLocalNumber());
        // Same country filter over the query_min numbers of the current user as in showCallDialog.
        final ArrayList<PhoneBean> phoneList = PhoneNumberUtils.filterByCountry(phoneBean.countryCode,
                PrivateNumberTableOperation.queryPhoneNumbers(
                        String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), "query_min"));
        // no any numbers
        if (phoneList.size() == 0) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(R.string.info);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.private_number_check, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity,
                            PrivatePhoneNumberManagerActivity.class);
                    activity.startActivity(intent);
                }
            });
            dialog.setNegativeButton(R.string.activation_dialog_cancel, null);
            dialog.show();
        } else {
            // at least one number, go to select
            final ThreeButtonDialog selectDialog = new ThreeButtonDialog(activity);
            selectDialog.setTitle(R.string.info);
            selectDialog.setMessage(message);
            selectDialog.setFirstButton(R.string.private_number_check, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                    activity.startActivity(intent);
                }
            });
            selectDialog.setSecondButton(R.string.private_number_other_dial, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Same branching as in showCallDialog: one candidate starts the call directly,
                    // more than one opens the selection screen for request code 19.
                    if (phoneList.size() == 1) {
                        // one number, call with it
                        Intent callIntent = new Intent(activity, PrivateCallActivity.class);
                        callIntent.putExtra("phoneNumber", dest);
                        callIntent.putExtra("targetCountryCode", targetCountryCode);
                        callIntent.putExtra("localNumber", phoneList.get(0).phoneNumber);
                        callIntent.putExtra("localCountryCode",
                                String.valueOf(phoneList.get(0).countryCode));
                        activity.startActivity(callIntent);
                    } else {
                        Intent intent = new Intent(activity,
                                PrivatePhoneNumberSelectToUseActivity.class);
                        intent.putExtra("title", "query_min");
                        intent.putParcelableArrayListExtra("phone_list", phoneList);
                        intent.putExtra("extra_dest_type", 2);
                        intent.putExtra("extra_dest_phone_number", dest);
                        activity.startActivityForResult(intent,
                                19);
                    }
                }
            });
            selectDialog.setThirdButton(R.string.cancel, null);
            selectDialog.show();
        }
    }

    /**
     * Two-button dialog with the out-of-balance message whose positive button opens number
     * management; in this class it is reached only when no record exists for the number.
     */
    private static void showOutOfBalanceDialog(final Context context) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.info);
        dialog.setMessage(context.getResources().getString(R.string.pn_chat_out_of_balance));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(context.getResources().getString(R.string.private_number_check),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context,
                                PrivatePhoneNumberManagerActivity.class);
                        // The context here is the caller's Activity, so the start needs no
                        // new-task flag.
                        context.startActivity(intent);
                    }
                });
        dialog.show();
    }
}
