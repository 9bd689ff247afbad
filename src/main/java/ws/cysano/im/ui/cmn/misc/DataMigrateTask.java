/*
 * Runs the data migration on a background thread and shows its progress on the given views.
 * migrateData moves shared preferences, then the database schema and its data, and then counts
 * progress from 0 to 100, publishing each step. On the UI thread, updateProgress moves the bar
 * and, at 100, shows the done text, the layouts and the retry button. The static
 * MigrationState.migrating flag is set when the task starts and cleared at 100 and again on
 * finish.
 */
package ws.cysano.im.ui.cmn.misc;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.ui.cmn.rss2.MigrationState;
import ws.cysano.im.util.DataMigrationUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Migrates shared preferences and database data and shows the progress.
 */
public class DataMigrateTask extends AsyncTask<Long, Integer, Integer> {
    private Context context = null;
    private ProgressBar progressBar = null;
    private TextView statusText = null;
    /**
     * Upper bound of the progress loop; updateProgress treats a published 100 as the done state.
     */
    private final long maxProgress = 100;
    private long progress = 0;
    /**
     * Sentinel that updateProgress compares against to show the failure text and the retry button.
     */
    private int failureProgress = -100;
    private boolean finished = false;
    private LinearLayout layout;
    private RelativeLayout doneLayout;
    private Button retryButton;

    public DataMigrateTask(Context context, ProgressBar progressBar,
            TextView statusText, LinearLayout layout,
            RelativeLayout doneLayout, Button retryButton) {
        this.context = context;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.layout = layout;
        this.doneLayout = doneLayout;
        this.retryButton = retryButton;
        this.finished = false;
        this.progress = 0;
        // Clears the shared flag on construction; onPreExecute sets it again once the task is
        // executed.
        MigrationState.migrating = false;
    }

    @Override
    protected Integer doInBackground(Long... params) {
        return migrateData(params);
    }

    /**
     * Runs the migration, then advances the progress up to 100.
     */
    protected Integer migrateData(Long... updateLevelList) {
        DataMigrationUtils.migrateSharedPreferences(context);
        Logger.log("DataMigrateTask", "emigrateSharedPreference done");

        DataMigrationUtils.migrateDatabase(context);
        DataMigrationUtils.migrateDatabaseData(context);
        Logger.log("DataMigrateTask", "emigrateDb done");

        // Runs only after both migrations return, and publishes 1, 2, ... 100, one step per pass.
        while (progress < maxProgress) {
            progress++;
            publishCurrentProgress();
            try {
                // Ten milliseconds per step makes the 100 steps last about a second; an interrupt
                // is only logged and the loop keeps going.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // onPostExecute receives this null as its result.
        return null;
    }

    @Override
    protected void onPreExecute() {
        MigrationState.migrating = true;
        // Posts 0 so the bar starts empty before the background work begins.
        publishProgress(0);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        onMigrateFinished(result);
    }

    /**
     * Marks the migration as no longer running.
     *
     * @param result
     */
    protected void onMigrateFinished(Integer result) {
        // Clears the shared flag when the background work returns, on top of the clear done at
        // step 100.
        MigrationState.migrating = false;
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progressLevel) {
        updateProgress(progressLevel);
    }

    protected void updateProgress(Integer... progressLevel) {
        // This local shadows the progress field; only the published number is used here.
        int progress = progressLevel[0];
        if (failureProgress == progress) {
            MigrationState.migrating = false;
            statusText
                    .setText(context
                            .getString(R.string.migrate_third_step_progress_failed));
            retryButton
                    .setText(context
                            .getString(R.string.Key_6093_migrate_again_step_title));
            retryButton.setVisibility(View.VISIBLE);
            Logger.log("DataMigrateTask", context.getPackageName()
                    + " onProgressUpdate data migrate failed!");
        } else if (100 == progress) {
            MigrationState.migrating = false;
            statusText
                    .setText(context
                            .getString(R.string.migrate_third_step_progress_done));
            progressBar.setProgress(progress);
            layout.setVisibility(View.VISIBLE);
            doneLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            progressBar.setProgress(progress);
        }

    }

    /**
     * here call {@link AsyncTask#publishProgress(Object...)} to show the
     * progress.
     */
    private void publishCurrentProgress() {
        publishProgress((int) progress);
    }
}
