/*
 * Spools text lines per stream into a subdirectory of the app's files dir and hands them on as
 * batch files. append adds a line to the stream's .current file and keeps in-memory counts of
 * lines, bytes and the first line's time so the caller can decide when to rotate. rotate renames
 * the current file to a uniquely named .batch file, optionally tagged with a session, and can then
 * delete the oldest batches to keep the total under a byte cap. listBatches returns a stream's
 * batches in name order, readLines reads one back and sessionOfBatch recovers its session tag.
 */
package com.bellaren.sdk.telemetry;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class TelemetryStore {

    private static final String DIR = "bellaren_telemetry";
    private static final String TAG = "DonkeyTelemetry";

    private static final String CURRENT_SUFFIX = ".current";
    private static final String BATCH_SUFFIX = ".batch";

    private final File dir;
    private final String stream;

    private Writer currentWriter;
    private int currentLines = 0;
    private long currentBytes = 0;
    private long firstLineTs = 0;

    /**
     * A failed directory creation is only logged; later writes then fail and are logged in append.
     */
    public TelemetryStore(Context context, String stream) {
        this.dir = new File(context.getFilesDir(), DIR);
        this.stream = stream;
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create telemetry dir " + dir);
        }
        File cur = currentFile();
        // The exact line count of a leftover file is not recovered: a non-empty file counts as one
        // line, and firstLineTs of 1 makes bufferAgeMs report a very large age for it.
        if (cur.exists()) {
            currentBytes = cur.length();
            currentLines = currentBytes > 0 ? 1 : 0;
            firstLineTs = 1;
        }
    }

    private File currentFile() {
        return new File(dir, stream + CURRENT_SUFFIX);
    }

    private void closeWriter() {
        if (currentWriter != null) {
            try {
                currentWriter.close();
            } catch (IOException ignored) {
            }
            currentWriter = null;
        }
    }

    /**
     * The writer is opened lazily in append mode and flushed after every line, so the file holds
     * whole lines even if the process dies.
     */
    public void append(String line) {
        try {
            if (currentWriter == null) {
                currentWriter = new OutputStreamWriter(
                        new FileOutputStream(currentFile(), true),
                        StandardCharsets.UTF_8);
            }
            currentWriter.write(line);
            currentWriter.write('\n');
            currentWriter.flush();
        } catch (IOException e) {
            Log.w(TAG, "append failed for " + stream + ": " + e.getMessage());
            closeWriter();
            return;
        }
        if (currentLines == 0) {
            firstLineTs = System.currentTimeMillis();
        }
        currentLines++;
        // The count is UTF-8 bytes plus one for the newline; for example héllo adds 6 + 1 = 7.
        currentBytes += line.getBytes(StandardCharsets.UTF_8).length + 1;
    }

    public long bufferAgeMs() {
        if (currentLines == 0) return 0;
        // Clamped at zero so a clock set backwards never gives a negative age.
        return Math.max(0, System.currentTimeMillis() - firstLineTs);
    }

    public long bufferedBytes() { return currentBytes; }

    public int bufferedLines() { return currentLines; }

    public void discardBuffer() {
        closeWriter();
        File f = currentFile();
        // If the file cannot be deleted the counters are kept, since they still describe what is
        // on disk.
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "discard failed for " + stream);
            return;
        }
        currentLines = 0;
        currentBytes = 0;
        firstLineTs = 0;
    }

    public void purge() {
        discardBuffer();
        for (File batch : listBatches(dir, stream)) {
            if (!batch.delete()) {
                Log.w(TAG, "purge could not delete " + batch.getName());
            }
        }
    }

    /**
     * The writer is closed first so the rename moves a closed file and the next append starts a
     * fresh current file.
     */
    private boolean rotate(String session) {
        closeWriter();

        File current = currentFile();
        // An empty or missing current file produces no batch, only a reset of the counts.
        if (!current.exists() || current.length() == 0) {
            currentLines = 0;
            currentBytes = 0;
            return false;
        }

        String tag = sanitizeSession(session);
        // The name is stream-millis-nanos, plus -S and the tag when one survives sanitizing; the
        // nanos part keeps two rotations in the same millisecond apart, and listBatches sorts on
        // this name.
        File batch = new File(dir,
                stream + "-" + System.currentTimeMillis()
                        + "-" + (System.nanoTime() % 100000L)
                        + (tag.isEmpty() ? "" : "-S" + tag)
                        + BATCH_SUFFIX);
        if (!current.renameTo(batch)) {
            Log.w(TAG, "rotate failed for " + stream);
            return false;
        }
        currentLines = 0;
        currentBytes = 0;
        firstLineTs = 0;
        return true;
    }

    /**
     * The cap is checked only after a successful rotation, and zero or a negative value disables
     * it.
     */
    public boolean rotate(long maxBatchBytes, String session) {
        boolean rotated = rotate(session);
        if (!rotated || maxBatchBytes <= 0) return rotated;

        List<File> batches = listBatches(dir, stream);
        long total = 0;
        for (File batch : batches) total += batch.length();
        // Batches are deleted oldest first until the total fits; for example with a cap of 100 and
        // batches of 60, 50 and 30 bytes, only the 60-byte one goes. A failed delete leaves the
        // total unchanged and moves on to the next batch.
        for (File batch : batches) {
            if (total <= maxBatchBytes) break;
            long len = batch.length();
            if (batch.delete()) {
                total -= len;
                Log.w(TAG, "spool cap: dropped oldest " + stream
                        + " batch " + batch.getName());
            }
        }
        return rotated;
    }

    public static List<String> readLines(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped; null on an I/O error tells a failed read apart from an
                // empty file.
                if (!line.isEmpty()) lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            Log.w(TAG, "readLines failed for " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps only ASCII letters and digits, up to 24 of them, so the tag is safe in a file name;
     * for example ab-12_c becomes ab12c.
     */
    private static String sanitizeSession(String session) {
        if (session == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(session.length(), 24));
        for (int i = 0; i < session.length() && sb.length() < 24; i++) {
            char ch = session.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the text between the last -S and the .batch suffix; returns null if there is none, if
     * it is empty, or if it holds anything but ASCII letters and digits.
     */
    public static String sessionOfBatch(File batch) {
        String name = batch.getName();
        int end = name.length() - BATCH_SUFFIX.length();
        int idx = name.lastIndexOf("-S", end);
        if (idx < 0 || idx + 2 >= end) return null;
        String tag = name.substring(idx + 2, end);
        for (int i = 0; i < tag.length(); i++) {
            char ch = tag.charAt(i);
            boolean safe = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9');
            if (!safe) return null;
        }
        return tag.isEmpty() ? null : tag;
    }

    public static List<File> listBatches(Context context, String stream) {
        return listBatches(new File(context.getFilesDir(), DIR), stream);
    }

    private static List<File> listBatches(File dir, String stream) {
        // The dash after the stream name keeps one stream's batches apart from those of a stream
        // whose name merely starts with it.
        File[] found = dir.listFiles((d, name) ->
                name.startsWith(stream + "-") && name.endsWith(BATCH_SUFFIX));
        // listFiles gives null when the directory is missing or cannot be read, which becomes an
        // empty list.
        if (found == null) return new ArrayList<>();
        List<File> files = new ArrayList<>(Arrays.asList(found));
        Collections.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return files;
    }
}
