/*
 * Appends lines of text to a file from a background thread. Callers add lines with addToQueue from
 * any thread, and a dedicated HandlerThread drains the concurrent queue every 500 ms, opening the
 * file in append mode for each line. stop ends that thread and then writes whatever is left on the
 * calling thread. Lines are written in the order they were added, because only one thread consumes
 * the queue at a time.
 */
package com.prinevo.shtrihksamu.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileWriterHelper {
    private static final String TAG = FileWriterHelper.class.getSimpleName();

    private final File file;
    private final HandlerThread handlerThread;
    private final Handler handler;
    private final ConcurrentLinkedQueue<String> writingQueue = new ConcurrentLinkedQueue<>();
    private final List<String> pendingWrites = new ArrayList<>();

    public FileWriterHelper(Files.FileLocations location, String fileName, Context appContext) {
        Log.d(TAG, "Init WriterHelper");

        // FILES resolves to the app's files directory and any other location to its "documents"
        // subdirectory. The directory is not created here, so if it is missing each write logs an
        // IOException and its line is dropped.
        String path = (location == Files.FileLocations.FILES ? appContext.getFilesDir() : appContext.getFilesDir() + "/documents/") + "";
        file = new File(path, fileName);

        handlerThread = new HandlerThread("FileWriterHelperThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The first drain is posted at once; processQueue then reposts itself, so the loop runs
        // until the looper quits.
        handler.post(this::processQueue);
    }

    private void flushPendingWrites() {
        writingQueue.addAll(pendingWrites);
        pendingWrites.clear();
    }

    public void addToQueue(final String text) {
        writingQueue.add(text);
    }

    private void processQueue() {
        drainQueue();
        handler.postDelayed(this::processQueue, 500L);
    }

    /**
     * The null check covers the queue emptying between isEmpty and poll.
     */
    private void drainQueue() {
        while (!writingQueue.isEmpty()) {
            final String line = writingQueue.poll();
            if (line != null) {
                writeToFile(line);
            }
        }
    }

    private void writeToFile(final String line) {
        // Opening with append set to true keeps the earlier contents, and the file is closed again
        // after every line. A failed write is only logged, and its line is lost.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            Log.d(TAG, "Writing" + line + "to file at" + file.getPath());
            writer.write(line);
            writer.newLine();
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }
    }

    /**
     * Ends the writer thread, then writes what is still queued (the next drain was not yet due),
     * so the file is complete once this returns.
     */
    public void stop() {
        Log.d(TAG, "Stop WriterHelper");
        // quitSafely exists from API 18 on and still runs messages already due but drops the
        // delayed repost, whereas quit discards every pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            handlerThread.quitSafely();
        else
            handlerThread.quit();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can see it, and the final drain still
            // runs.
            Thread.currentThread().interrupt();
        }
        drainQueue();
    }
}
