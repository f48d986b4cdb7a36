package com.bellaren.sdk.support.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Picker glue for the support screens: pick intents plus an async,
 * off-main-thread pipeline that turns a picked image or PDF into
 * Base64 and a thumbnail. Each caller decides how to use the returned
 * Base64.
 */
final class SupportImagePicker {

    /**
     * Tag shared by every log line in this file, covering both the image and PDF paths.
     */
    private static final String TAG = "SupportImagePicker";

    /** Cap on the longest edge of the uploaded image, in pixels. Larger
     * images are downscaled to fit. */
    private static final int MAX_LONG_EDGE_PX = 1600;

    /** Initial JPEG quality. Lowered in steps only if the encoded
     * output still exceeds {@link #MAX_ENCODED_BYTES}. */
    private static final int INITIAL_QUALITY = 80;

    /** JPEG quality used for the final downscaled retry if the encoded
     * output still exceeds {@link #MAX_ENCODED_BYTES}. */
    private static final int MIN_QUALITY = 45;

    /** Maximum length of the Base64-encoded image output. */
    private static final int MAX_ENCODED_BYTES = 4_500_000;

    /** Upper bound for a picked PDF, in bytes — the same ceiling images
     * get. A PDF past this size gets the attachment dropped (the
     * pipeline returns {@code null}), like {@link #prepareBlocking}
     * does for still-too-large images.
     */
    private static final int MAX_PDF_BYTES = MAX_ENCODED_BYTES;

    /** Mime type for image attachments. */
    static final String MIME_JPEG = "image/jpeg";

    /**
     * Mime type for a picked PDF attachment.
     */
    static final String MIME_PDF = "application/pdf";

    private SupportImagePicker() {
        // static helpers only
    }

    /**
     * Callback invoked on the main thread once {@link #prepare}
     * finishes — either with a ready {@link PreparedAttachment} or
     * with a failure.
     */
    public interface PrepareCallback {
        void onReady(@NonNull PreparedAttachment attachment);

        void onFailure(boolean tooBigEvenAfterDownscale, boolean wasPdf);
    }

    /**
     * Result of {@link #prepare}. {@code base64} is the attachment
     * payload (JPEG bytes or the raw PDF bytes), {@code mime} is
     * {@link #MIME_JPEG} on the image path and {@link #MIME_PDF}
     * when a PDF was picked, and {@code thumbnail} is a small bitmap
     * suitable for use as a preview (the first page for a PDF).<br><br>
     *
     * {@code fileName} carries the picked PDF's display name and
     * is {@code null} for a plain image.
     */
    public static final class PreparedAttachment {
        @NonNull
        final String base64;
        @NonNull
        final String mime;
        @Nullable
        final Bitmap thumbnail;
        @Nullable
        final String fileName;

        public PreparedAttachment(@NonNull String base64, @NonNull String mime, @Nullable Bitmap thumbnail, @Nullable String fileName) {
            this.base64 = base64;
            this.mime = mime;
            this.thumbnail = thumbnail;
            this.fileName = fileName;
        }

        public boolean isPdf() {
            return MIME_PDF.equals(mime);
        }
    }

    /**
     * Single-thread executor for decode + compress, so heavy CPU / I/O
     * work never runs on the main thread and rapid-fire picks can't
     * stampede the device with parallel decodes.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Build the intent to launch the image picker. On Android 13+ this
     * is the Photo Picker; on older versions it falls back to
     * ACTION_OPEN_DOCUMENT filtered to images.
     */
    @NonNull
    public static Intent buildPickIntent() {
        // API 33 is Android 13, the first level that defines ACTION_PICK_IMAGES.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            return intent;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Build the intent to pick either an image or a PDF: plain
     * ACTION_OPEN_DOCUMENT (with {@link Intent#CATEGORY_OPENABLE}) and
     * a {@code "*\/*"} type narrowed by {@link Intent#EXTRA_MIME_TYPES}
     * to images and {@link #MIME_PDF}.
     *
     * @return a fresh OPEN_DOCUMENT intent.
     */
    @NonNull
    public static Intent buildDocumentPickIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // EXTRA_MIME_TYPES narrows the wildcard type to images plus PDFs.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", MIME_PDF});
        return intent;
    }

    /**
     * Fallback pick intent: ACTION_GET_CONTENT with {@code "*\/*"} plus
     * the two accepted mime families, for when the OPEN_DOCUMENT intent
     * fails to resolve.
     *
     * @return a fresh GET_CONTENT intent filtered to {@code image/*},
     * {@code application/pdf}.
     */
    @NonNull
    public static Intent buildFallbackDocumentPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", MIME_PDF});
        return intent;
    }

    /**
     * Fallback pick intent when {@link #buildPickIntent()} fails to
     * resolve (e.g. nothing handles
     * {@link MediaStore#ACTION_PICK_IMAGES}). Uses the same
     * image-only MIME type.
     *
     * @return a fresh ACTION_GET_CONTENT intent filtered to image/*.
     */
    @NonNull
    public static Intent buildFallbackPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Kick off the async decode + compress + Base64 pipeline for a
     * freshly-picked {@code uri}. The callback fires on the main thread.
     *
     * <p>A picked PDF takes the separate PDF path (validated against
     * {@link #MAX_PDF_BYTES}, no image decode) but goes through the
     * exact same {@link PrepareCallback}, ending in one
     * {@link PreparedAttachment} with {@link PreparedAttachment#mime}
     * set to {@link #MIME_PDF}.
     *
     * @param context used to open the content resolver.
     * @param uri     the picked {@code content://} URI.
     * @param callback receives the prepared attachment or an error.
     */
    public static void prepare(@NonNull final Context context,
                               @NonNull final Uri uri,
                               @NonNull final PrepareCallback callback) {
        // The executor runs one task at a time, so overlapping calls queue up and their callbacks
        // arrive in submission order.
        EXECUTOR.execute(() -> {
            // Declared outside the try so the catch can still report which path failed. If
            // sniffing itself throws, the failure is reported as a non-PDF.
            boolean isPdf = false;
            try {
                isPdf = sniffIsPdf(context, uri);
                final PreparedAttachment ready =
                    isPdf ? preparePdfBlocking(context, uri) : prepareBlocking(context, uri);
                // A null result means over the size cap. It reaches the callback as
                // onFailure(true, isPdf) through PrepareCallbackRunnable kind 0.
                if (ready == null) {
                    MAIN.post(new PrepareCallbackRunnable(callback, isPdf, 0));
                    return;
                }
                MAIN.post(new PrepareResultRunnable(0, callback, ready));
            } catch (Throwable error) {
                Log.w(TAG, "Failed to prepare attachment: " + error.getMessage(), error);
                MAIN.post(new PrepareCallbackRunnable(callback, isPdf, 1));
            }
        });
    }

    /**
     * Blocking pipeline: decode bounds → decode downsampled bitmap →
     * iterative JPEG quality reduction until under cap. Runs on the
     * picker's executor thread. Returns {@code null} if the image
     * cannot be compressed under {@link #MAX_ENCODED_BYTES}.
     */
    @Nullable
    private static PreparedAttachment prepareBlocking(@NonNull Context context,
                                                      @NonNull Uri uri) throws IOException {
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // Content that is not a decodable image leaves the bounds non-positive. It is reported
        // through the exception path, not the too-big path.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalStateException("Could not read image bounds");
        }

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight);

        Bitmap decoded;
        // A second stream is opened because the first one was consumed by the bounds pass.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(stream, null, decodeOpts);
        }
        if (decoded == null) {
            throw new IllegalStateException("Could not decode image");
        }

        // Example: a 3000x2000 decode becomes 1600x1067.
        Bitmap scaled = scaleToLongEdge(decoded, MAX_LONG_EDGE_PX);

        String encoded = compressToBase64(scaled, INITIAL_QUALITY);
        int quality = INITIAL_QUALITY;
        // Quality steps down by 15 from 80, trying 65, 50 and then 35 before the loop stops.
        while (encoded.length() > MAX_ENCODED_BYTES && quality > MIN_QUALITY) {
            quality -= 15;
            encoded = compressToBase64(scaled, quality);
        }
        if (encoded.length() > MAX_ENCODED_BYTES) {
            // Last-ditch: halve the size once more and retry at min quality.
            Bitmap second = scaleToLongEdge(scaled, MAX_LONG_EDGE_PX / 2);
            encoded = compressToBase64(second, MIN_QUALITY);
            // Recycles only when a new bitmap was made, because scaleToLongEdge can return its
            // input.
            if (scaled != second) scaled.recycle();
            scaled = second;
        }
        if (encoded.length() > MAX_ENCODED_BYTES) {
            Log.w(TAG, "Image still " + encoded.length() + " bytes after downscaling — giving up");
            return null;
        }

        // The thumbnail uses the same 240-pixel long edge as the PDF preview.
        Bitmap thumb = scaleToLongEdge(scaled, 240);
        return new PreparedAttachment(encoded, MIME_JPEG, thumb, null);
    }

    /**
     * PDF sibling of {@link #prepareBlocking}: copy the picked PDF's raw
     * bytes straight to Base64 — no decode/re-encode — and render just
     * the first page into a small thumbnail for the preview. Runs on the
     * picker's executor thread. Returns {@code null} if the PDF exceeds
     * {@link #MAX_PDF_BYTES}.
     */
    @Nullable
    private static PreparedAttachment preparePdfBlocking(@NonNull Context context,
                                                         @NonNull Uri uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PDF is copied as raw bytes with no decode, so any file whose header sniffs as PDF is
        // accepted as long as it fits the cap.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                throw new IllegalStateException("Could not open picked PDF");
            }
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                // The check runs before the write, so the buffer never grows past the cap.
                // Returning here still closes the stream.
                if (out.size() + n > MAX_PDF_BYTES) {
                    Log.w(TAG, "PDF exceeds " + MAX_PDF_BYTES + " bytes — giving up");
                    return null;
                }
                out.write(buffer, 0, n);
            }
        }
        // The cap counts raw bytes, so the Base64 string can be about 4/3 of it. For example,
        // 4,500,000 bytes encode to 6,000,000 characters.
        byte[] raw = out.toByteArray();
        // An empty file is reported as an error (onFailure(false, true)), not as too big.
        if (raw.length == 0) {
            throw new IllegalStateException("Picked PDF is empty");
        }

        // NO_WRAP keeps the Base64 output on a single line.
        String encoded = Base64.encodeToString(raw, Base64.NO_WRAP);
        // The thumbnail may be null. A PDF that fails to render still produces an attachment, just
        // without a preview.
        Bitmap thumbnail = renderPdfFirstPage(context, uri);
        String displayName = queryDisplayName(context, uri);
        Log.i(TAG, "PDF attachment ready: " + raw.length + " bytes (" + displayName + ")");
        return new PreparedAttachment(encoded, MIME_PDF, thumbnail, displayName);
    }

    /** The PDF's user-visible file name, or a generic fallback. Reads the standard
     * {@link OpenableColumns#DISPLAY_NAME} column — a failure, an empty
     * result or a blank name just falls back to {@code "PDF"}, never a
     * hard error. */
    @NonNull
    private static String queryDisplayName(@NonNull Context context, @NonNull Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // Whitespace-only names count as missing, so they fall back to "PDF".
                if (name != null && !name.trim().isEmpty()) return name.trim();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not query display name: " + e.getMessage());
        }
        return "PDF";
    }

    /** Renders the first page of the PDF at {@code uri} to a small
     * {@link Bitmap} for the preview thumbnail, or {@code null} if the
     * file can't be opened or rendered as a PDF. */
    @Nullable
    private static Bitmap renderPdfFirstPage(@NonNull Context context, @NonNull Uri uri) {
        try (ParcelFileDescriptor descriptor =
                 context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor == null) return null;
            try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
                if (renderer.getPageCount() < 1) return null;
                PdfRenderer.Page page = renderer.openPage(0);
                try {
                    int pageWidth = page.getWidth();
                    int pageHeight = page.getHeight();
                    int longEdge = Math.max(pageWidth, pageHeight);
                    // A zero-sized page would divide by zero in the scale below.
                    if (longEdge <= 0) return null;
                    // Example: a 612x792 page gives a scale of about 0.303 and a 185x240 bitmap.
                    float scale = 240f / longEdge;
                    int width = Math.max(1, Math.round(pageWidth * scale));
                    int height = Math.max(1, Math.round(pageHeight * scale));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Paint a white ground first so a transparent page renders as a white page.
                    new Canvas(bitmap).drawColor(android.graphics.Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                } finally {
                    // The page is closed before the renderer, which allows only one open page at a
                    // time.
                    page.close();
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "Could not render PDF preview: " + error.getMessage());
            return null;
        }
    }

    /** Standard halving inSampleSize algorithm — cheap pre-decode
     * downsize so the final {@link #scaleToLongEdge} pass only needs
     * to fine-tune dimensions. */
    private static int calculateInSampleSize(int width, int height) {
        int longest = Math.max(width, height);
        int sampleSize = 1;
        // The sample size stays small enough that the decoded long edge is still at least 1600
        // pixels, so the later scale only shrinks. Example: 6000 px gives a sample size of 2,
        // which decodes at 3000 px.
        while (longest / (sampleSize * 2) >= MAX_LONG_EDGE_PX) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** Downscales {@code src} so its longest edge ≤ {@code maxLongEdge}
     * pixels. Returns {@code src} unchanged when already within cap. */
    @NonNull
    private static Bitmap scaleToLongEdge(@NonNull Bitmap src, int maxLongEdge) {
        int width = src.getWidth();
        int height = src.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxLongEdge) return src;
        float ratio = (float) maxLongEdge / longest;
        // Math.max keeps extreme aspect ratios from rounding an edge to 0, which
        // createScaledBitmap rejects.
        int newW = Math.max(1, Math.round(width * ratio));
        int newH = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(src, newW, newH, /*filter=*/true);
    }

    /** Encodes {@code bitmap} as a JPEG at {@code quality} and returns
     * the Base64-encoded bytes. <br><br>
     *
     * {@link Base64#NO_WRAP} keeps the output on a single line instead
     * of the default wrapped output with a newline every 76 characters. */
    @NonNull
    private static String compressToBase64(@NonNull Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads the first four bytes of the picked content and checks for
     * the {@code %PDF} magic header ({@code 25 50 44 46}). A stream too
     * short to hold the magic bytes simply fails the check (returns
     * {@code false}); a stream that can't be opened throws.
     */
    private static boolean sniffIsPdf(@NonNull Context context, @NonNull Uri uri) throws IOException {
        byte[] header = new byte[4];
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                throw new IllegalStateException("Could not open picked content");
            }
            int read = 0;
            // A single read may return fewer than four bytes, so it loops until the header is full
            // or the stream ends.
            while (read < header.length) {
                int n = stream.read(header, read, header.length - read);
                if (n == -1) break;
                read += n;
            }
            return read == header.length
                && header[0] == 0x25 /*%*/
                && header[1] == 0x50 /*P*/
                && header[2] == 0x44 /*D*/
                && header[3] == 0x46 /*F*/;
        }
    }

    // Main-thread callback entry points used by the posted runnables.
    public static void deliverReady(final PrepareCallback callback, final PreparedAttachment ready) {
        callback.onReady(ready);
    }

    /**
     * Reports tooBigEvenAfterDownscale as true. The only caller is the null-result branch of
     * prepare, via PrepareCallbackRunnable kind 0.
     */
    public static void notifyTooBig(final PrepareCallback callback, final boolean isPdf) {
        callback.onFailure(true, isPdf);
    }

    /**
     * Reports tooBigEvenAfterDownscale as false. Used when prepare threw.
     */
    public static void notifyFailed(final PrepareCallback callback, final boolean isPdf) {
        callback.onFailure(false, isPdf);
    }
}
