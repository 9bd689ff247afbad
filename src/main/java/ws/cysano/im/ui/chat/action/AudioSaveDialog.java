/*
 * Offers to save a chat audio message as a named recording, or sends free users to the premium
 * guide once the quota is reached. It counts the recordings that RecordScanner lists and adds one
 * when RecordFileStore reports any manifests, then compares the total against five. Otherwise it
 * opens a MessageDialog whose text field is prefilled from the message direction and the given
 * name. Save builds a .dat path in the record directory and hands the message content, duration
 * and id to RecordManifestSaver.
 */
package ws.cysano.im.ui.chat.action;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.record.RecordScanner;
import ws.cysano.im.model.recordfile.RecordFileStore;
import ws.cysano.im.model.recordfile.RecordManifestSaver;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

public class AudioSaveDialog {
    public static void showSaveDialog(final ChatGroupMessage message, String name, final Activity activity) {
        List viewedFileNodeList = new ArrayList();
        viewedFileNodeList.addAll(new RecordScanner().listRecords());
        int fileNodeCount = viewedFileNodeList.size();
        // Existing manifests add exactly one to the count however many there are: four listed
        // recordings plus any manifests give five, which reaches the limit below.
        if (new RecordFileStore().hasManifests()) {
            fileNodeCount++;
        }

        // Free users may keep at most five recordings
        if (fileNodeCount >= 5 && !PremiumFeatures.isPremiumPurchased()) {
            GuideManager.startPremiumGuide("B5", activity);
        } else {
            final MessageDialog dialog = new MessageDialog(activity);
            final EditText nameEdit = dialog.showEditText();

            dialog.setTitle(R.string.audio_rec_name);
            dialog.setMessage(R.string.audio_enter_name_tip);
            // An isSelf of 1 picks the notification_to label as the prefix, and any other value
            // picks notification_from.
            if (1 == message.isSelf) {
                nameEdit.setText(activity.getString(R.string.notification_to) + ": " + name);
            } else {
                nameEdit.setText(activity.getString(R.string.notification_from) + ": " + name);
            }
            // Placing the cursor at the end of the text lets the user append to the suggested
            // name.
            nameEdit.setSelection(nameEdit.getText().toString().length());
            dialog.setPositiveButton(R.string.save, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = nameEdit.getText().toString();
                    RecordFileStore recordFileStore = new RecordFileStore();
                    recordFileStore.ensureDirs();
                    String recordDir = recordFileStore.getRecordDir();
                    // The directory string is joined with no separator added, so it must already
                    // end with one. The typed name "memo" becomes that directory string followed
                    // by "memo.dat".
                    String path = recordDir + name + ".dat";

                    RecordManifestSaver recordManifestToSave = new RecordManifestSaver(activity, path);
                    if (recordManifestToSave.saveRecord(activity, message.message, name, message.fileTimeDuration,
                            message.id)) {
                        Toast.makeText(activity, R.string.save_success, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
