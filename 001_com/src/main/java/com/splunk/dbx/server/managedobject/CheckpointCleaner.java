/*
 * Periodically prunes backup files in a checkpoint directory. From start() until stop(), a single
 * daemon scheduler thread runs CheckpointCleanerTask every interval seconds. Each run lists the
 * directory and groups the files that ConfFileNameUtil accepts as backup files by the original
 * name it derives from them. It then decides, per group, which files to keep under a file-count
 * cap and a total-size cap, and deletes the rest. The task keeps no state between runs, so each
 * pass works from a fresh directory listing.
 */
package com.splunk.dbx.server.managedobject;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.splunk.dbx.server.util.ConfFileNameUtil;

import io.dropwizard.lifecycle.Managed;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointCleaner implements Managed {
    private static final Logger logger = LoggerFactory.getLogger(CheckpointCleaner.class);

    /**
     * Daemon threads, so a pending run does not keep the JVM alive; with one thread, runs never
     * overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("Checkpoint-Cleaner-%s").setDaemon(true).build());

    private final CheckpointCleanerTask task;

    /**
     * Seconds between the starts of successive runs; scheduleAtFixedRate rejects zero or a
     * negative value when start() is called.
     */
    private final int interval;

    public CheckpointCleaner(int interval, int maxFileCount, int maxTotalFileSize, Path checkpointDirectory) {
        logger.info("action=check_point_cleaner interval:{}, maxFileCount:{}, maxTotalFileSize(KB): {}, checkpointDirectory: {}",
                interval, maxFileCount, maxTotalFileSize, checkpointDirectory);
        this.task = new CheckpointCleanerTask(maxFileCount, maxTotalFileSize, checkpointDirectory);
        this.interval = interval;
    }

    @Override
    public void start() throws Exception {
        logger.info("action=start_checkpoint_cleaner");
        // An initial delay of 0 runs the first clean straight away. If a run throws, the executor
        // suppresses every later run, so run() has to keep exceptions in for cleaning to continue.
        executor.scheduleAtFixedRate(task, 0, interval, TimeUnit.SECONDS);
    }

    @Override
    public void stop() throws Exception {
        logger.info("action=stop_checkpoint_cleaner");
        // shutdown() lets a run already in progress finish, cancels further periodic runs under
        // the default policy and returns without waiting.
        executor.shutdown();
    }

    static class CheckpointCleanerTask implements Runnable {
        private static final Logger logger = LoggerFactory.getLogger(CheckpointCleanerTask.class);

        private final int maxFileCount;
        /**
         * Size cap in KB for each group of backup files; it is converted to bytes where compared.
         */
        private final int maxTotalFileSize;
        private final Path checkpointDirectory;

        public CheckpointCleanerTask(int maxFileCount, int maxTotalFileSize, Path checkpointDirectory) {
            this.maxFileCount = maxFileCount;
            this.maxTotalFileSize = maxTotalFileSize;
            this.checkpointDirectory = checkpointDirectory;
        }

        @Override
        public void run() {
            logger.info("action=start_checkpoint_cleaner_task");
            // The keep and delete decision is made on this one listing; files created after it are
            // left for the next run.
            Map<String, List<String>> allArchivedFiles = getAllArchivedFiles();
            List<String> filesToBeDeleted = getFilesToBeDeleted(allArchivedFiles);
            processDeleteOperation(filesToBeDeleted);
        }

        @VisibleForTesting
        Map<String, List<String>> getAllArchivedFiles() {
            logger.debug("action=get_all_archived_files working_directory={}", checkpointDirectory);
            Map<String, List<String>> allArchivedFiles = new HashMap<>();
            // listFiles returns null when the path is not a directory or cannot be read; the empty
            // map returned then produces no deletions.
            File[] files = checkpointDirectory.toFile().listFiles();
            if (files == null) {
                logger.warn("action=skip_unreadable_checkpoint_directory {}", checkpointDirectory);
                return allArchivedFiles;
            }
            for (File file : files) {
                String fullFileName = file.getAbsolutePath();
                // Subdirectories and files the utility does not accept as backup files are never
                // grouped, so they are never deleted.
                if (file.isDirectory() || !ConfFileNameUtil.isBakFile(fullFileName)) {
                    logger.trace("action=skip_none_bak_file {}", fullFileName);
                    continue;
                }

                // All backups that derive the same original name form one group, which is capped
                // independently of the other groups.
                String taskName = ConfFileNameUtil.getOriginalFileNameFromBakFileName(fullFileName);
                if (!allArchivedFiles.containsKey(taskName)) {
                    allArchivedFiles.put(taskName, new ArrayList<>());
                }
                logger.info("action=add_archived_file task={} archived_file={}", taskName, fullFileName);
                allArchivedFiles.get(taskName).add(fullFileName);
            }
            return allArchivedFiles;
        }

        @VisibleForTesting
        List<String> getFilesToBeDeleted(Map<String, List<String>> allArchivedFiles) {

            List<String> filesToBeDeleted = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : allArchivedFiles.entrySet()) {
                List<String> archivedFiles = entry.getValue();
                // Lists built by getAllArchivedFiles always hold at least one path; this guards
                // maps from other callers, which would otherwise fail at get(0).
                if (archivedFiles.isEmpty()) {
                    logger.warn("action=skip_input_without_archived_checkpoint_file {}", entry.getKey());
                    continue;
                }
                // sort the file names in descending order.
                Collections.sort(archivedFiles, Collections.reverseOrder());
                // The sort reorders the caller's list in place. The lexically greatest path comes
                // first and is always kept, even if it alone exceeds the size cap.
                List<String> archivedFilesToBeReserved = new ArrayList<>();
                archivedFilesToBeReserved.add(archivedFiles.get(0));
                // Example: files c, b, a of 10 KB each, maxFileCount 3, maxTotalFileSize 25 (KB).
                // Keeping c and b gives a total of 20 KB, adding a would make 30 KB, so only a is
                // deleted.
                int reservedFileCount = 1;
                long reservedTotalFileSize = getFileSize(archivedFilesToBeReserved.get(0));

                // the first file is always kept; further files are kept until either
                // 1. the kept file count would exceed maxFileCount, or
                // 2. the kept total file size would exceed maxTotalFileSize.
                // all remaining files are deleted.
                for (int i = 1; i < archivedFiles.size(); i++) {
                    String currentFile = archivedFiles.get(i);
                    // With maxFileCount of 1 or less this breaks on the first extra file, so only
                    // the first file is kept.
                    if (reservedFileCount + 1 > maxFileCount) {
                        break;
                    }
                    // File.length() gives 0 for a file that vanished after listing, so such a file
                    // counts towards the count cap but not the size.
                    long currentFileSize = getFileSize(currentFile);
                    // Multiplying by 1024L converts KB to bytes in long arithmetic, so a large int
                    // cap cannot overflow. Breaking rather than skipping means a smaller file
                    // later in sort order is deleted too.
                    if (reservedTotalFileSize + currentFileSize > maxTotalFileSize * 1024L) {
                        break;
                    }
                    archivedFilesToBeReserved.add(currentFile);
                    reservedFileCount++;
                    reservedTotalFileSize += currentFileSize;
                }

                // Kept files are a prefix of the sorted list, so this collects exactly the tail
                // after that prefix.
                for (String file : archivedFiles) {
                    if (!archivedFilesToBeReserved.contains(file)) {
                        logger.info("action=add_checkpoint_file_to_be_deleted {}",
                                file);
                        filesToBeDeleted.add(file);
                    }
                }
            }
            logger.info("action=checkpoint_files_to_be_deleted {}", filesToBeDeleted);
            return filesToBeDeleted;
        }

        private void processDeleteOperation(List<String> filesToBeDeleted) {
            for(String file : filesToBeDeleted) {
                logger.info("action=deleting_archived_file {}.", file);
                // A file that stays in place is listed again and reconsidered on the next run.
                new File(file).delete();

            }
        }

        private long getFileSize(String filePath) {
            return new File(filePath).length();
        }
    }
}
