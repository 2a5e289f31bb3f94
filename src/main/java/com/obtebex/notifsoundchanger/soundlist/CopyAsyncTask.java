/*
 * Copies, on a background thread, each file in the sound type's assets folder into that type's
 * folder at the root of external storage. It then adds a .nomedia file there and hands the written
 * paths to the Listener on the main thread. The result is null when the asset folder is empty or
 * the task is cancelled. After an IOException it holds only the files copied before the error, and
 * it is empty when the folder can neither be found nor created.
 */
package com.obtebex.notifsoundchanger.soundlist;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.obtebex.notifsoundchanger.sound.Sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask used to copy the sound files in a phone folder.
 */
class CopyAsyncTask extends AsyncTask<Void, Void, List<String>> {

    private static final String IMPORTED_NOTIFICATION_DIR = "/NotifSoundChanger/";
    private static final String IMPORTED_RINGTONE_DIR = "/NotifSoundChanger_ringtones/";
    private static final String NOTIFICATION_ASSETS_FOLDER = "notifications";
    private static final String RINGTONE_ASSETS_FOLDER = "ringtones";

    private static final String TAG = "CopyTask";
    private final Context mContext;
    /**
     * Chooses both the asset folder and the target folder in doInBackground.
     */
    private final int mType;
    private final Listener mListener;

    CopyAsyncTask(Context context, @Sound.SoundType int type, Listener listener) {
        mContext = context;
        mType = type;
        mListener = listener;
    }

    @Override
    protected List<String> doInBackground(Void... voids) {

        List<String> outFiles = new ArrayList<>();

        AssetManager assetManager = mContext.getAssets();

        try {
            String directoryName;
            String assetsFolderName;
            switch (mType) {
                case Sound.SOUND_LIST_NOTIFICATIONS:
                    assetsFolderName = NOTIFICATION_ASSETS_FOLDER;
                    directoryName = IMPORTED_NOTIFICATION_DIR;
                    break;
                case Sound.SOUND_LIST_RINGTONES:
                    assetsFolderName = RINGTONE_ASSETS_FOLDER;
                    directoryName = IMPORTED_RINGTONE_DIR;
                    break;
                default:
                    assetsFolderName = null;
                    directoryName = null;
                    break;
            }
            String[] files = assetManager.list(assetsFolderName);

            if (files.length == 0) {
                return null;
            }

            File file = new File(Environment.getExternalStorageDirectory().getPath() + directoryName);

            // Parsed as (exists and is a directory) or mkdir, so creation is tried only when no
            // directory is there; mkdir makes no missing parent folders.
            if (file.exists() && file.isDirectory() || file.mkdir()) {

                for (String fileName : files) {
                    // Cancellation is checked only between files, so a file already being copied
                    // is finished first.
                    if (isCancelled()) {
                        return null;
                    }

                    String newFileName = file.getPath().concat("/" + fileName);
                    // try-with-resources closes both streams even if copying throws. The exception
                    // then jumps to the outer catch, so the remaining files are skipped and the
                    // failed file's path is never added.
                    try (InputStream in = assetManager.open(assetsFolderName + "/" + fileName);
                         OutputStream out = new FileOutputStream(newFileName)) {
                        copyFile(in, out);
                        out.flush();
                    }
                    outFiles.add(newFileName);
                }

                if (isCancelled()) {
                    return null;
                }

                File nomedia = new File(file.getAbsoluteFile() + "/.nomedia");
                // createNewFile returns false when the file already exists, so a repeat run also
                // logs this warning.
                boolean created = nomedia.createNewFile();
                if (!created) {
                    Log.w(TAG, "Could not create .nomedia file in folder " + file.getPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outFiles;
    }

    // A cancelled task always reports null to the listener: the framework calls onCancelled
    // instead of onPostExecute.
    @Override
    protected void onCancelled() {
        mListener.onCopyFinished(this, null);
    }

    @Override
    protected void onPostExecute(List<String> strings) {
        mListener.onCopyFinished(this, strings);
    }

    /**
     * Moves data in 1024-byte chunks until read returns -1; closing the streams is left to the
     * caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public interface Listener {
        void onCopyFinished(CopyAsyncTask task, List<String> mediaPaths);
    }
}
