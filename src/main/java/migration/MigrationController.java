/*
 * Runs the app's one-time upgrade steps and queues the slower ones into the composite task that
 * builds the landscape. Each step is gated on the stored install version code and, for most steps,
 * a boolean in GeneralSettings, so it runs at most once per install. Settings-only steps execute
 * immediately inside addMigrationTasks. File, database and location changes are added as subtasks
 * and run only when the composite task runs.
 */
package migration;

import android.content.Context;
import android.os.Build;

import storagemigration.LandscapeStorageMigrationTask;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.CoroutineTask;

import core.AppEnvironment;

import core.AppContext;
import core.Logger;

import yo.lib.mp.model.Edition;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.storage.YoStorage;

public class MigrationController {
    /**
     * Captured once at construction and used by the weather database subtask when it runs later.
     */
    private Context context = AppContext.getContext();

    public void addMigrationTasks(CompositeTask landscapeBuildTask) {
        GeneralOptions options = GeneralOptions.INSTANCE;
        int lastSessionVersion = options.getInstallVersionCode();
        // Seeds the activity session count from the launch count once, only for installs below 844
        // that have launched before but recorded no sessions.
        if (lastSessionVersion < 844 && GeneralSettings.getActivitySessionCount() == 0 && GeneralSettings.getLaunchCount() > 0) {
            GeneralSettings.setActivitySessionCount(GeneralSettings.getLaunchCount());
        }

        if (options.getInstallVersionCode() < 1335 && !GeneralOptions.getSeenLandscapeButtonMoved_2_35()) {
            // Setting this flag first is what keeps the two resets below from repeating on later
            // launches.
            GeneralOptions.setSeenLandscapeButtonMoved_2_35(true);
            GeneralOptions.setWasAnyLandscapeSelected(false);
            GeneralOptions.setWasLandscapeButtonTapped(false);
        }

        boolean isUnlimited = YoModel.INSTANCE.getEdition() == Edition.UNLIMITED;
        // All four conditions must hold: unlimited edition, SDK below 29, install code below 694
        // and the rename flag unset. The task sets that flag in its own doFinish.
        if (isUnlimited && Build.VERSION.SDK_INT < 29 && options.getInstallVersionCode() < 694 && !GeneralSettings.getBoolean("unlimited_landscape_references_migrated", false)) {
            landscapeBuildTask.add(new UnlimitedLandscapeReferencesRenameTask());
        }
        if (options.getInstallVersionCode() < 655 && !GeneralSettings.getBoolean("weather_database_droped", false)) {
            landscapeBuildTask.add(new CoroutineTask(AppEnvironment.getCoroutineScope()) {
                @Override
                public void doRun() {
                    Context context = MigrationController.this.context;
                    // The database file and its -shm and -wal companions are removed together. The
                    // flag is written only after the deletes, so a launch where this subtask never
                    // ran retries it.
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    GeneralSettings.setBoolean("weather_database_droped", true);
                }
            });
        }
        if (options.getInstallVersionCode() < 1006 && !GeneralSettings.getBoolean("upgraded_to_2_27_7", false)) {
            options.setWasPhotoLandscapeMade(false);
            GeneralOptions.setNextOfferLaunchCount("photoLandscape", 0L);
            GeneralSettings.setBoolean("upgraded_to_2_27_7", true);
        }
        // Uses <= unlike the other checks, so code 1045 itself is included.
        if (options.getInstallVersionCode() <= 1045 && !GeneralSettings.getBoolean("upgraded_to_2_29_16", false)) {
            Logger.info("MigrationController", "upgraded_to_2_29_16");
            // Skipped when this landscape is not registered.
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
            if (landscapeInfo != null) {
                landscapeInfo.setTrialDaysCounter(7);
                landscapeInfo.setTrialTimestamp(AppEnvironment.currentTimeMs());
                landscapeInfo.setRewardedTrial(false);
                landscapeInfo.apply();
            }
            // The flag is set only after the showcase records are deleted, so until this subtask
            // runs, a later launch also repeats the trial reset above.
            landscapeBuildTask.add(new CoroutineTask(AppEnvironment.getCoroutineScope()) {
                @Override
                public void doRun() {
                    YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();
                    GeneralSettings.setBoolean("upgraded_to_2_29_16", true);
                }
            });
        }
        if (options.getInstallVersionCode() < 1799 && !GeneralSettings.getBoolean("upgraded_to_2_45_24", false)) {
            String[] ids = {"com.yowindow.town", "com.yowindow.seaside", "com.yowindow.station", "com.yowindow.americana", "com.yowindow.airport"};
            for (String id : ids) {
                // An id missing from the collection is skipped.
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(id);
                if (landscapeInfo == null) continue;
                // Clears the transform of orientation infos 1 and 2 for each listed landscape
                // before persisting it with apply().
                landscapeInfo.getOrientationInfo(1).transform = null;
                landscapeInfo.getOrientationInfo(2).transform = null;
                landscapeInfo.apply();
            }
            GeneralSettings.setBoolean("upgraded_to_2_45_24", true);
        }

        // Added on every call without a flag; once the ids have been moved, it finds nothing left
        // to move.
        landscapeBuildTask.add(new ProviderIdMigrationTask());
        if (GeneralOptions.INSTANCE.getInstallVersionCode() < 904 && !GeneralSettings.isFixAerisStationPrefixesMigrated()) {
            landscapeBuildTask.add(new FixAerisStationPrefixesTask());
        }
        // Queued only while the migration is still required and landscape storage access is
        // initialized.
        if (LandscapeStorageMigrationTask.isRequired() && YoStorage.getLandscapeStorageAccess().isInitialized()) {
            landscapeBuildTask.add(new LandscapeStorageMigrationTask());
        }
    }
}
