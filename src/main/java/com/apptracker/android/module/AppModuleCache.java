/*
 * Keeps serialized ads in an app cache directory as AES-encrypted files named
 * appId~timeStamp~suffix, with a matching video file sharing the same app id and time stamp. init
 * picks and creates the directory, and every path-building method reads it afterwards.
 * getAvailableAdFromCache lists an app's files, returns the oldest ad that still loads, is
 * unexpired and has its video downloaded, and deletes the files of each ad it rejects.
 * saveAdToFile and loadAdFromFile pair Java serialization with encryptDataWithKey and
 * decryptDataWithKey, and AdInputStream limits which classes can be read back.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class AppModuleCache {

    /**
     * Null until init runs; getCacheDirPath dereferences it, so init must be called before any
     * method that builds or lists cache paths.
     */
    private static File cacheDir = null;
    private static final String adPrefix = "";
    public static final String adSuffix = "ad";
    private static final String videoPrefix = "";
    public static final String videoSuffix = "video";
    private static final String ivText = "";
    private static final String keyText = "AppModuleCache16";

    public static File getAdFileName(String appId, long timeStamp) {
        String filename = getFileName(appId, adSuffix, timeStamp);
        String cacheDirPath = getCacheDirPath();
        return new File(cacheDirPath, filename);
    }

    /**
     * Reads the middle field of a three-part name, so "abc~1700~ad" gives 1700; a name without
     * exactly three fields, or with a middle field that does not parse as a long, is logged and
     * gives 0.
     */
    public static long getTimeStampFromAdFile(File adFile) {
        long timeStamp = 0;
        String name = adFile.getName();
        String[] fields = name.split("~");
        if (fields != null && fields.length == 3) {
            String timeStampStr = fields[1];
            try {
                timeStamp = Long.parseLong(timeStampStr);
            } catch (Exception e) {
                AppLog.e("",
                        AppExceptionHandler.G("") + e);
            }
        } else {
            AppLog.e("",
                    AppAd.G(""));
        }
        return timeStamp;
    }

    public static File getVideoFileName(String appId, long timeStamp) {
        String filename = getFileName(appId, videoSuffix, timeStamp);
        String cacheDirPath = getCacheDirPath();
        return new File(cacheDirPath, filename);
    }

    /**
     * Uses the external cache directory unless it is null or the permission check fails, in which
     * case the internal cache directory is used instead.
     */
    public static void init(Context context) {
        cacheDir = context.getExternalCacheDir();
        if (cacheDir == null
                || context.checkCallingOrSelfPermission(AppExceptionHandler.G("")) != PackageManager.PERMISSION_GRANTED) {
            cacheDir = context.getCacheDir();
        }
        File appTrackerCacheDir = new File(cacheDir + "");
        if (!appTrackerCacheDir.exists()) {
            appTrackerCacheDir.mkdirs();
            // After creating the directory, it is made executable for all users on API 9 and
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && appTrackerCacheDir.exists()) {
                appTrackerCacheDir.setExecutable(true, false);
            }
        }
        cacheDir = appTrackerCacheDir;
    }

    public static AppAd getAvailableAdFromCache(final String appId) {
        AppAd ad = null;
        String cacheDirPath = getCacheDirPath();
        File cacheFileDir = new File(cacheDirPath);
        File[] files = cacheFileDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {

                // Keeps only names with exactly three fields whose first field is this app id and
                // whose last field is the ad or video suffix.
                String[] fields = filename.split("~");
                return fields != null
                        && fields.length == 3
                        && fields[0].equals(appId)
                        && (fields[2].equals(adSuffix) || fields[2]
                        .equals(videoSuffix));
            }
        });
        if (files == null || files.length == 0) {
            return ad;
        }
        // Sorts ascending by the numeric time stamp field, so the oldest entry is tried first; a
        // name whose field does not parse compares as equal.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                int cmp = 0;
                try {
                    String na = a.getName();
                    String nb = b.getName();
                    String[] fa = na.split("~");
                    String[] fb = nb.split("~");
                    cmp = Long.compare(Long.parseLong(fa[1]), Long.parseLong(fb[1]));
                } catch (Exception e) {
                }
                return cmp;
            }
        });
        long now = System.currentTimeMillis();
        // Video files in the list are skipped here. The first ad that passes every check ends the
        // loop, while each rejected ad has its whole time-stamp group deleted.
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            if (!isAdFile(f)) {
                continue;
            }
            long fileTimestamp = f.lastModified();
            // Age is in seconds from the file's modification time: with now at 10,000,000 ms and
            // lastModified at 9,400,000 ms, age is 600, so an expiry of 300 rejects the ad.
            long age = (now - fileTimestamp) / 1000;

            ad = loadAdFromFile(f);
            if (ad == null) {
                deleteFilesByTimeStampOfAdFile(f);
                continue;
            }

            if (age > ad.getCacheExpiry()) {
                deleteFilesByTimeStampOfAdFile(f);
                ad = null;
                continue;
            }

            if (ad.isVideo()
                    && !AppVideoModuleController.isVideoDownloaded(ad, appId)) {
                deleteFilesByTimeStampOfAdFile(f);
                ad = null;
                continue;
            }

            ad.setTimeStamp(getTimeStampFromAdFile(f));
            // The returned ad carries the time stamp parsed from its file name rather than the
            // file's modification time.
            ad.setCache(0);
            break;
        }
        // Runs on the full listed array even after an ad is found, so orphaned video files are
        // cleared on every lookup.
        removeStaleFiles(files);
        return ad;
    }

    /**
     * Builds the appId~timeStamp~suffix name that the split("~") parsers elsewhere expect, so an
     * app id containing "~" produces a name those parsers reject.
     */
    public static String getFileName(String appId, String suffix, long timeStamp) {
        StringBuffer sb = new StringBuffer(appId);
        sb.append("~");
        sb.append("" + timeStamp);
        sb.append("~");
        sb.append(suffix);
        return sb.toString();
    }

    static String getCacheDirPath() {
        return cacheDir.getAbsolutePath();
    }

    /**
     * Deletes every file in the same directory whose middle field matches this time stamp,
     * whatever its app id or suffix. Returns false without deleting anything when the name lacks
     * three fields.
     */
    public static boolean deleteFilesByTimeStampOfAdFile(File adFile) {
        File parentDir = new File(adFile.getParent());
        String[] fields = adFile.getName().split("~");
        if (fields == null || fields.length != 3) {
            return false;
        }
        final String timeStamp = fields[1];
        File[] toDelete = parentDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {

                String[] fields = filename.split("~");
                return fields != null && fields.length == 3
                        && fields[1].equals(timeStamp);
            }
        });
        for (File f : toDelete) {
            f.delete();
        }

        return true;
    }

    /**
     * Serializes the ad in memory and encrypts it before any file is opened, so a failure in
     * either step leaves the disk untouched. Only a failed write deletes the time-stamp group.
     */
    static boolean saveAdToFile(File f, AppAd ad) {
        boolean saved = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(ad);
            out.close();
        } catch (Exception e) {
            AppLog.e("",
                    AppExceptionHandler.G("") + e);
            return saved;
        }
        byte[] data = null;
        try {
            data = encryptDataWithKey(bos.toByteArray());

        } catch (Exception e) {
            AppLog.e("",
                    AppAd.G("") + e);
            return saved;
        }
        if (data == null) {
            AppLog.e("",
                    AppExceptionHandler.G(""));
        } else {
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
                fos.close();
                saved = true;
            } catch (Exception e) {
                AppLog.e("",
                        AppAd.G("") + e);
                deleteFilesByTimeStampOfAdFile(f);
            }
        }
        return saved;
    }

    /**
     * Reads the whole file into a buffer sized from its length, then decrypts it and deserializes
     * the result through AdInputStream.
     */
    static AppAd loadAdFromFile(File f) {
        byte[] raw = null;
        DataInputStream in = null;
        raw = new byte[(int) f.length()];
        try {
            in = new DataInputStream(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            AppLog.e("",
                    AppExceptionHandler.G("") + e);
            return null;
        }
        try {
            in.readFully(raw);
            in.close();
        } catch (IOException e) {
            AppLog.e("",
                    AppAd.G("") + e);
            return null;
        }
        byte[] decrypted = null;
        try {
            // decryptData catches its own exceptions and returns null, so a bad file normally
            // reaches the null branch below, which logs and returns null without deleting the
            // files.
            decrypted = decryptDataWithKey(raw);

        } catch (Exception e) {
            AppLog.e("",
                    AppExceptionHandler.G("") + e);
            deleteFilesByTimeStampOfAdFile(f);
            return null;

        }

        if (decrypted != null) {
            AppAd ad = null;
            ByteArrayInputStream bis = new ByteArrayInputStream(decrypted);

            ObjectInputStream input = null;
            try {
                input = new AdInputStream(bis);

                // A disallowed class raises InvalidClassException, which is an IOException, so it
                // is handled by the catch that deletes the files.
                ad = (AppAd) input.readObject();
            } catch (ClassNotFoundException e) {
                AppLog.e("",
                        AppExceptionHandler.G("") + e);
                deleteFilesByTimeStampOfAdFile(f);
            } catch (IOException e) {
                AppLog.e("",
                        AppExceptionHandler.G("") + e);
                deleteFilesByTimeStampOfAdFile(f);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        AppLog.e("",
                                AppAd.G("") + e);
                    }
                }
            }

            return ad;
        } else {
            AppLog.e("",
                    AppAd.G(""));
            return null;
        }
    }

    /**
     * Writes the serialized ad straight to the file with no encryption; any failure is swallowed
     * and reported only as false.
     */
    boolean saveAdUnencrypted(File f, AppAd ad) {
        boolean saved = false;
        try (FileOutputStream f_out = new FileOutputStream(f)) {
            ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
            obj_out.writeObject(ad);
            obj_out.close();
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }

    /**
     * Reads an object written by saveAdUnencrypted through the same class filter, returning null
     * on any read or class failure. Both streams are closed in finally.
     */
    AppAd loadAdUnencrypted(File f) {
        AppAd ad = null;
        FileInputStream f_in;
        try {
            f_in = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            return ad;
        }
        ObjectInputStream obj_in = null;
        try {
            obj_in = new AdInputStream(f_in);
            ad = (AppAd) obj_in.readObject();
        } catch (StreamCorruptedException e) {
            ad = null;
        } catch (OptionalDataException e) {
            ad = null;
        } catch (ClassNotFoundException e) {
            ad = null;
        } catch (IOException e) {
            ad = null;
        } finally {
            if (obj_in != null) {
                try {
                    obj_in.close();
                } catch (IOException e) {
                }
            }
            try {
                f_in.close();
            } catch (IOException e) {
            }
        }
        return ad;
    }

    // reads back no other classes than those of an ad that saveAdToFile writes
    private static class AdInputStream extends ObjectInputStream {
        AdInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Any class in the stream other than AppAd or HashMap, including a type nested in an
            // AppAd field, makes the read fail.
            if (!desc.getName().equals(AppAd.class.getName()) && !desc.getName().equals(HashMap.class.getName())) {
                throw new InvalidClassException(desc.getName());
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * Matches by suffix only: "abc~1700~ad" is an ad file and "abc~1700~video" is not.
     */
    static boolean isAdFile(File f) {
        return f.getName().endsWith(adSuffix);
    }

    /**
     * Each non-ad file is treated as a video. It is deleted only when no download for its app id
     * and time stamp is in progress and no ad file with the same two fields appears in the list or
     * exists on disk.
     */
    private static void removeStaleFiles(File[] files) {
        for (File f : files) {
            if (isAdFile(f)) {
                continue;
            }
            String fileName = f.getName();
            String[] fields = fileName.split("~");
            String corrAdFileName = fields[0] + "~" + fields[1] + "~"
                    + adSuffix;
            if (fields != null
                    && fields.length == 3
                    && !AppVideoModuleController.isVideoDownloading(fields[0],
                    fields[1])) {
                boolean adAssociatedWithThisFileExists = false;
                for (File f2 : files) {
                    if (f2.getName().equals(corrAdFileName)) {
                        adAssociatedWithThisFileExists = true;
                    }
                }
                if (!adAssociatedWithThisFileExists) {
                    String adFilenamePath = f.getParent()
                            + File.separator + corrAdFileName;
                    File adFile = new File(adFilenamePath);
                    // Checked on disk as well as in the list, because the lookup loop may already
                    // have deleted ad files that are still in the array.
                    if (!adFile.exists()) {
                        f.delete();
                    }
                }
            }
        }
    }

    public boolean deleteAllCacheFiles() {
        String cacheDirPath = getCacheDirPath();
        File cacheFileDir = new File(cacheDirPath);
        File[] files = cacheFileDir.listFiles();
        for (File f : files) {
            f.delete();
        }
        return true;
    }

    /**
     * Unlike deleteFilesByTimeStampOfAdFile, this removes only the given file and the video with
     * the same app id and time stamp. Names without three fields return false.
     */
    public boolean deleteFilesByAdFile(File f) {
        String fileName = f.getName();
        String[] fields = fileName.split("~");
        if (fields == null || fields.length != 3) {
            return false;
        }
        String appId = fields[0];
        String timeStamp = fields[1];
        String prefix = new StringBuffer(appId).append(
                "~").append(timeStamp)
                .append("~").toString();
        File videoFile = new File(f.getParentFile(), prefix + videoSuffix);
        if (f.exists()) {
            f.delete();
        }
        if (videoFile.exists()) {
            videoFile.delete();
        }
        return true;
    }

    @SuppressLint("TrulyRandom")
    public static byte[] encryptData(byte[] raw, byte[] secret, byte[] ivKey) {

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(secret, "AES");
            byte[] fixedIv = new byte[16];
            // The IV is always 16 bytes: a 20-byte ivKey contributes bytes 0 to 15, while a 4-byte
            // one fills bytes 0 to 3 and leaves the rest zero.
            System.arraycopy(ivKey, 0, fixedIv, 0,
                    ivKey.length > 16 ? 16 : ivKey.length);
            IvParameterSpec iv = new IvParameterSpec(fixedIv);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(raw);
        } catch (Exception e) {
            AppLog.e("", AppAd
                    .G("") + e);
        }
        return null;
    }

    /**
     * Mirrors encryptData with the same key and IV handling. A wrong key, a length that is not a
     * multiple of 16 or bad padding makes doFinal throw, which is logged and returns null.
     */
    public static byte[] decryptData(byte[] input, byte[] secret, byte[] ivKey) {

        try {
            Cipher dcipher = Cipher
                    .getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec dskeySpec = new SecretKeySpec(secret, "AES");
            byte[] fixedIv = new byte[16];
            System.arraycopy(ivKey, 0, fixedIv, 0,
                    ivKey.length > 16 ? 16 : ivKey.length);
            IvParameterSpec iv = new IvParameterSpec(fixedIv);

            dcipher.init(Cipher.DECRYPT_MODE, dskeySpec, iv);
            return dcipher.doFinal(input);

        } catch (Exception e) {
            AppLog.e("",
                    AppExceptionHandler.G("") + e);
        }
        return null;
    }

    /**
     * The key text is 16 ASCII characters, so it yields a 16-byte AES-128 key when encoded.
     */
    public static byte[] encryptDataWithKey(byte[] data) {
        return encryptData(data, keyText.getBytes(), ivText.getBytes());
    }

    public static byte[] decryptDataWithKey(byte[] data) {
        return decryptData(data, keyText.getBytes(), ivText.getBytes());
    }
}
