/*
 * Static helpers centred on an audio cache under filesDir/quran-audio, keyed by the hex SHA-256 of
 * a track URL. downloadAudio streams the track into temp files and then moves them to <key>.mp3
 * and <key>.json, the latter holding ReadingAudio.toJson. findCachedAudio counts an entry only
 * when both files exist, and deleteCachedAudio removes both. The two mutating methods are static
 * synchronized, so they lock the class and never overlap. The remaining methods are standalone
 * utilities: WAV chunk checks, argument and future checks, lenient %s formatting, optional
 * wrapping, feature lookup, and merging h_2 objects from a map.
 */
package app.audio;

import androidx.media3.extractor.ExtractorInput;

import android.content.Context;

import app.quran.PlaybackUtils;

import core.ValueObject;

import g0.h_2;

import androidx.media3.common.ParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;

import org.json.JSONException;

import androidx.webkit.WebViewFeature;

import java.util.Optional;

public abstract class AudioFiles {
    /**
     * Returns the .mp3 only when its .json sibling also exists, otherwise null. This is the same
     * key scheme downloadAudio writes with.
     */
    public static File findCachedAudio(Context context, String input) {
        File directory = getAudioDirectory(context);
        String cacheKey = sha256Hex(input);
        File audioFile = new File(directory, cacheKey + ".mp3");

        if (!audioFile.isFile()) {
            return null;
        }

        File metadataFile = new File(directory, cacheKey + ".json");
        boolean metadataAvailable = metadataFile.isFile();

        return metadataAvailable ? audioFile : null;
    }

    /**
     * The header from A.k_2.a must carry one of two accepted ids. The buffer is then refilled with
     * 4 bytes, rewound to 0 and compared with a third constant; a mismatch logs the value and
     * returns false.
     */
    public static boolean isWaveFile(ExtractorInput input) throws IOException {
        ParsableByteArray riffHeader = new ParsableByteArray(8);
        A.k_2 chunkHeader = A.k_2.a(input, riffHeader);
        int chunkId = chunkHeader.a;

        if (chunkId != 1380533830 && chunkId != 1380333108) {
            return false;
        }

        input.peekFully(riffHeader.getData(), 0, 4, false);
        riffHeader.setPosition(0);

        int formType = riffHeader.readInt();

        if (formType != 1463899717) {
            StringBuilder error = new StringBuilder();
            error.append("Unsupported form type: ");
            error.append(formType);
            Log.w("WavHeaderReader", error.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Zero passes. For example, ("offset", -1) throws IllegalArgumentException with the text
     * "offset (-1) must be >= 0".
     */
    public static void checkNonNegative(String name, long value) {
        if (value < 0L) {
            StringBuilder error = new StringBuilder();
            error.append(name);
            error.append(" (");
            error.append(value);
            error.append(") must be >= 0");
            throw new IllegalArgumentException(error.toString());
        }
    }

    /**
     * deleteIfExists makes a missing file a no-op. If deleting the .mp3 throws, the .json is left
     * in place.
     */
    public static synchronized void deleteCachedAudio(Context context, ReadingAudio audio) throws IOException {
        String cacheKey = sha256Hex(audio.url);

        Files.deleteIfExists(new File(getAudioDirectory(context), cacheKey + ".mp3").toPath());
        Files.deleteIfExists(new File(getAudioDirectory(context), cacheKey + ".json").toPath());
    }

    /**
     * Only builds the path; downloadAudio creates the directory when needed.
     */
    public static File getAudioDirectory(Context context) {
        return new File(context.getFilesDir(), "quran-audio");
    }

    /**
     * Precondition: the future is already done, otherwise IllegalStateException names it. An
     * interrupt during get is absorbed and get is retried. The thread's interrupt flag is restored
     * in finally, so callers still observe it.
     */
    public static Object getUninterruptibly(Future future) throws ExecutionException {
        if (!future.isDone()) {
            throw new IllegalStateException(formatMessage("Future was expected to be done: %s", future));
        }

        boolean interrupted = false;

        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException expected) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Yields 64 lowercase hex characters. Each byte is masked to 0..255 and split into high and
     * low nibbles; for example, byte -1 becomes 255 and prints "ff".
     */
    public static String sha256Hex(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));

            StringBuilder hex = new StringBuilder();
            byte[] bytes = digest;
            int versionCode = bytes.length;

            for (int i = 0; i < versionCode; ++i) {
                int b = bytes[i] & 255;
                hex.append(Character.forDigit(b >> 4, 16));
                hex.append(Character.forDigit(b & 15, 16));
            }

            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * null maps to the shared empty Optional; any other value gets a new Optional.
     */
    public static Optional wrapOptional(Object value) {
        return Optional.ofNullable(value);
    }

    /**
     * Every known capability whose a field equals featureName is collected, and an unknown name
     * throws RuntimeException. The method returns true as soon as any match has a() or b() true,
     * and false if none does.
     */
    public static boolean isFeatureEnabled(String featureName) {
        return WebViewFeature.isFeatureSupported(featureName);
    }

    /**
     * First pass: every args entry is replaced in place by its string form. null becomes "null". A
     * toString that throws becomes a "<Class@hash threw ExceptionClass>" marker, and a warning is
     * logged.
     */
    public static String formatMessage(String template, Object... args) {
        int index;
        int argIndex;

        for (index = 0; index < args.length; ++index) {
            Object arg = args[index];
            String formatted;
            if (arg != null) {
                try {
                    formatted = arg.toString();
                } catch (Exception exception) {
                    String unavailableDescription = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger logger = Logger.getLogger("com.google.common.base.Strings");
                    Level level = Level.WARNING;
                    logger.log(level, "Exception during lenientFormat for " + unavailableDescription, exception);
                    formatted = "<" + unavailableDescription + " threw " + exception.getClass().getName() + ">";
                }
            } else {
                formatted = "null";
            }

            args[index] = formatted;
        }

        index = 0;
        StringBuilder builder = new StringBuilder(template.length() + args.length * 16);

        // Placeholders are filled left to right. For example, "a %s b" with (1, 2) gives "a 1 b
        // [2]": surplus arguments go in brackets, and surplus %s stay literal.
        for (argIndex = 0; argIndex < args.length; ++argIndex) {
            int placeholder = template.indexOf("%s", index);
            if (placeholder == -1) {
                break;
            }

            builder.append(template, index, placeholder);
            builder.append(args[argIndex]);
            index = placeholder + 2;
        }

        builder.append(template, index, template.length());
        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex++]);

            while (argIndex < args.length) {
                builder.append(", ");
                builder.append(args[argIndex++]);
            }

            builder.append(']');
        }

        return builder.toString();
    }

    /**
     * Without a target, null sources or an empty array give null, and a single source returns the
     * map's own entry, which may be null. Several sources build a new h_2 that is passed each
     * entry through a. With a target, every listed entry is passed into it, and the same target is
     * returned.
     */
    public static h_2 mergeSources(h_2 target, String[] sources, Map map) {
        int index;

        if (target == null) {
            if (sources == null) {
                return null;
            }

            if (sources.length == 1) {
                return (h_2) map.get(sources[0]);
            }

            if (sources.length > 1) {
                target = new h_2();

                String[] sourceArray = sources;
                index = sources.length;

                for (int i = 0; i < index; ++i) {
                    String source = sourceArray[i];
                    target.a((h_2) map.get(source));
                }
            }
        } else {
            if (sources != null && sources.length == 1) {
                target.a((h_2) map.get(sources[0]));
            } else if (sources != null && sources.length > 1) {
                String[] sourceArray = sources;
                index = sources.length;

                for (int i = 0; i < index; ++i) {
                    String source = sourceArray[i];
                    target.a((h_2) map.get(source));
                }
            }
        }

        return target;
    }

    /**
     * Throws IOException when PlaybackUtils.isTrustedMp3Url rejects the URL, and returns at once
     * if a complete cache entry already exists.
     */
    public static synchronized void downloadAudio(Context context, ReadingAudio audio) throws IOException, JSONException {
        if (!PlaybackUtils.isTrustedMp3Url(audio.url)) {
            throw new IOException("Invalid media source");
        }

        if (findCachedAudio(context, audio.url) != null) {
            return;
        }

        File directory = getAudioDirectory(context);

        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create media storage");
        }

        // Temp files live in the cache directory itself, so the final moves stay inside one
        // directory.
        File tempFile = File.createTempFile("reading-", ".tmp", directory);
        File metadataTempFile = File.createTempFile("reading-", ".tmp", directory);
        HttpURLConnection connection = (HttpURLConnection) (new URL(audio.url)).openConnection();
        // Redirects are not followed, so a 3xx answer ends in the "Invalid audio response" error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);

        try {
            // Only status 200 with a declared length of at most 180 MiB (188,743,680 bytes) goes
            // on. An undeclared length (-1) also passes here, which is why the read loop counts
            // bytes again.
            if (connection.getResponseCode() == 200) {
                long answer = connection.getContentLengthLong();
                long MAX_SIZE = 180 * 1024 * 1024L;

                if (answer <= MAX_SIZE) {
                    String contentType = connection.getContentType();

                    // The type must be present and start with audio/ or application/octet-stream;
                    // suffixes such as parameters are allowed.
                    if (contentType == null || (!contentType.startsWith("audio/") && !contentType.startsWith("application/octet-stream"))) {
                        throw new IOException("Unexpected audio content type");
                    }

                    InputStream inputStream = connection.getInputStream();

                    try {
                        FileOutputStream outputStream = new FileOutputStream(tempFile);

                        try {
                            byte[] buffer = new byte[32 * 1024];
                            long totalBytes = 0L;

                            int bytesRead;

                            // Counting as bytes arrive stops an oversized body even when no length
                            // was declared.
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                totalBytes += bytesRead;
                                if (totalBytes > MAX_SIZE) {
                                    throw new IOException("Audio exceeds download limit");
                                }

                                outputStream.write(buffer, 0, bytesRead);
                            }

                            long contentLength = connection.getContentLengthLong();
                            // An empty body is always rejected as incomplete. A size mismatch only
                            // counts when a length was declared.
                            if (totalBytes == 0L || contentLength >= 0L && totalBytes != contentLength) {
                                throw new IOException("Incomplete audio");
                            }
                        } catch (Throwable outputError) {
                            // Closing with suppressed exceptions keeps the original failure as the
                            // one thrown.
                            try {
                                outputStream.close();
                            } catch (Throwable ignored) {
                                outputError.addSuppressed(ignored);
                            }

                            throw outputError;
                        }

                        outputStream.close();
                    } catch (Throwable inputError) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable ignored) {
                                inputError.addSuppressed(ignored);
                            }
                        }

                        throw inputError;
                    }

                    inputStream.close();
                    // Metadata is written only after the audio body has been fully stored.
                    Files.write(metadataTempFile.toPath(), audio.toJson().toString().getBytes(StandardCharsets.UTF_8));

                    String cacheKey = sha256Hex(audio.url);

                    // The .mp3 is moved before the .json, and findCachedAudio requires both files.
                    // An entry therefore never appears complete before its audio is in place.
                    Files.move(tempFile.toPath(), new File(directory, cacheKey + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(metadataTempFile.toPath(), new File(directory, cacheKey + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);

                    return;
                }
            }

            throw new IOException("Invalid audio response");
        } finally {
            // Temp files are already moved on success, so deleting them only cleans up failures.
            connection.disconnect();
            tempFile.delete();
            metadataTempFile.delete();
        }
    }

    /**
     * Skips chunks until the header's a equals id. Each skip covers 8 plus header.b bytes, plus
     * one more when header.b is odd; for example, b=5 skips 14.
     */
    public static A.k_2 findChunkById(int id, ExtractorInput input, ParsableByteArray buffer) throws IOException {
        A.k_2 header = A.k_2.a(input, buffer);

        while (header.a != id) {
            ValueObject.logMessage(header.a, "Ignoring unknown WAV chunk: ", "WavHeaderReader");
            long bytesToSkip = 8L + header.b;

            if (header.b % 2L != 0L) {
                bytesToSkip = 9L + header.b;
            }

            // Skips above Integer.MAX_VALUE throw ParserException instead of overflowing the int
            // cast below.
            if (bytesToSkip > 2_147_483_647L) {
                StringBuilder error = new StringBuilder();
                error.append("Chunk is too large (~2GB+) to skip; id: ");
                error.append(header.a);
                throw ParserException.createForUnsupportedContainerFeature(error.toString());
            }

            input.skipFully((int) bytesToSkip);
            header = A.k_2.a(input, buffer);
        }

        return header;
    }
}
