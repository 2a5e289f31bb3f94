/*
 * Stores user-chosen audio files as sound lists and rotates the device's default ringtone or
 * notification sound through them. setSounds registers each file path with the MediaStore on a
 * background thread and saves the paths and resulting content URIs as JSON in the default shared
 * preferences. It then refreshes the in-memory lists and hands off to ServiceScheduler. nextSound,
 * called from the worker, reads the stored URIs and picks one sequentially or at random, using
 * ScheduleManager and a saved index. It then sets the pick as the default. The path lists are
 * loaded once in the constructor and change afterwards only through setSounds.
 */
package com.obtebex.notifsoundchanger.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.background.ServiceScheduler;
import com.obtebex.notifsoundchanger.sound.Sound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class SoundManager {

    /**
     * Each list is stored under two keys: the file paths the user chose, which the in-memory lists
     * hold, and the content URIs from registration, which drive the rotation.
     */
    private static final String RINGTONES_URI_KEY = "nsc_ringtone_uri_json";
    private static final String NOTIFICATIONS_URI_KEY = "nsc_notifs_uri_json";
    private static final String RINGTONES_PATH_KEY = "nsc_ringtone_path_json";
    private static final String NOTIFICATIONS_PATH_KEY = "nsc_notifs_path_json";
    /**
     * Index of the last sound applied per list, so the sequence continues across worker runs and
     * new instances.
     */
    private static final String RINGTONES_INDEX_KEY = "nsc_ringtone_index";
    private static final String NOTIFICATIONS_INDEX_KEY = "nsc_notifs_index";

    private final Context mContext;
    private final ScheduleManager mScheduleManager;
    private final SharedPreferences mSharedPrefs;
    /**
     * In-memory copies of the stored path lists; getSoundList returns these same objects, so
     * callers holding them see the updates made in onPostExecute.
     */
    private final List<String> mRingtones;
    private final List<String> mNotifications;
    private final Random mRandom;

    public SoundManager(Context context) {
        mContext = context;
        mRandom = new Random();
        mRingtones = new ArrayList<>();
        mNotifications = new ArrayList<>();
        mScheduleManager = new ScheduleManager(context);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Store the ringtones list
        mRingtones.addAll(getStoredSounds(RINGTONES_PATH_KEY));
        // Store the notifications list
        mNotifications.addAll(getStoredSounds(NOTIFICATIONS_PATH_KEY));
    }

    /**
     * Any type other than the ringtone list maps to the notification list.
     */
    public List<String> getSoundList(@Sound.SoundType int type) {
        switch (type) {
            case Sound.SOUND_LIST_RINGTONES:
                return getRingtones();
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                return getNotifications();
        }
    }

    public List<String> getRingtones() {
        return mRingtones;
    }

    public List<String> getNotifications() {
        return mNotifications;
    }

    /**
     * Registration runs off the main thread, so this returns before anything is stored. The
     * in-memory lists, scheduling and toasts follow later on the main thread. Both phases read
     * soundsList after the call has returned.
     */
    public void setSounds(final List<String> soundsList, final @Sound.SoundType int type) {
        new AsyncTask<Void,Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... voids) {
                List<String> uris = new ArrayList<>();
                List<String> missings = new ArrayList<>();
                for (String sound : soundsList) {
                    // A null URI means the file could not be read or inserted; its path is
                    // collected for the warning toasts.
                    Uri uri = registerSound(sound, type);
                    if (uri != null) {
                        uris.add(uri.toString());
                    } else {
                        missings.add(sound);
                    }
                }
                // All paths are stored, including missing ones, while the URI list holds only
                // registered sounds. With paths a, b and c where b is missing, only the URIs of a
                // and c are stored, so rotation skips b.
                storeSounds(soundsList, uris, type);
                return missings;
            }

            @Override
            protected void onPostExecute(List<String> missings) {
                // Only the two known types update a list here, unlike the default branches
                // elsewhere.
                switch (type) {
                    case Sound.SOUND_LIST_NOTIFICATIONS:
                        mNotifications.clear();
                        mNotifications.addAll(soundsList);
                        break;
                    case Sound.SOUND_LIST_RINGTONES:
                        mRingtones.clear();
                        mRingtones.addAll(soundsList);
                        break;
                }
                // Set the first ringtone
                if (!soundsList.isEmpty()) {
                    // Scheduling happens only for a non-empty list; an empty one is still saved,
                    // after which nextSound returns null on each run.
                    ServiceScheduler.schedule(mContext, type);
                }

                // Alert the user if sound do not exist anymore
                if (missings.isEmpty()) {
                    Toast.makeText(mContext, mContext.getString(R.string.notif_validated), Toast.LENGTH_SHORT).show();
                } else {
                    // Bound to the looper of the thread running onPostExecute, which is the main
                    // thread.
                    final Handler handler = new Handler();
                    int i = 0;
                    for (final String missing : missings) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext.getApplicationContext(),
                                        mContext.getString(R.string.sound_not_existing, missing),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, i * 2000);
                        // Each toast is delayed i × 2000 ms so they appear one after another:
                        // three missing files show at 0, 2000 and 4000 ms.
                        i++;
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns null when no URIs are stored, leaving the index and the default sound untouched.
     */
    public Uri nextSound(@Sound.SoundType int type) {
        // Retrieve the stored sounds uris
        List<String> uriList = getStoredSoundUris(type);
        if (uriList.isEmpty()) {
            return null;
        }
        String index_key;
        switch (type) {
            case Sound.SOUND_LIST_RINGTONES:
                index_key = RINGTONES_INDEX_KEY;
                break;
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                index_key = NOTIFICATIONS_INDEX_KEY;
                break;
        }

        int nextSoundIndex;
        boolean isRandom = mScheduleManager.isRandom(type);
        if (isRandom) {
            // Random picks may repeat the previous sound. The picked index is still saved below,
            // so a later switch to sequential mode continues after it.
            nextSoundIndex = mRandom.nextInt(uriList.size());
        } else {
            // Retrieve index for the next sound to take. With no stored index the first one is
            // taken. In case we reached the end or list, we start over
            nextSoundIndex = mSharedPrefs.getInt(index_key, -1) + 1;
            // If we are at the end of the sound's list, start from the beginning
            if (nextSoundIndex >= uriList.size()) {
                // With 3 URIs, a saved index of 2 gives 3 and restarts at 0. The same reset
                // happens when the list shrank below a saved index.
                nextSoundIndex = 0;
            }
        }

        Uri uri =  Uri.parse(uriList.get(nextSoundIndex));

        // Update index
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(index_key, nextSoundIndex);
        editor.apply();

        // Set the default sound for this type
        RingtoneManager.setActualDefaultRingtoneUri(mContext, type == Sound.SOUND_LIST_NOTIFICATIONS ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE, uri);
        // The returned URI is the one just made the default; the worker uses it only for its debug
        // notification.
        return uri;
    }

    /**
     * Decodes a JSON string array stored under storeKey; a missing key yields an empty collection.
     */
    private Collection<String> getStoredSounds(String storeKey) {
        Collection<String> soundList = new ArrayList<>();

        String json = mSharedPrefs.getString(storeKey, null);
        if (json != null) {
            Gson gson = new Gson();
            soundList.addAll(gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType()));
        }
        return soundList;
    }

    /**
     * Same decoding as getStoredSounds, for the URI key of the given type. It reads preferences on
     * each call, so a worker run sees the list most recently saved.
     */
    private List<String> getStoredSoundUris(int soundListKey) {
        String uri_key;
        switch (soundListKey) {
            case Sound.SOUND_LIST_RINGTONES:
                uri_key = RINGTONES_URI_KEY;
                break;
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                uri_key = NOTIFICATIONS_URI_KEY;
                break;
        }
        List<String> uriList = new ArrayList<>();
        String json = mSharedPrefs.getString(uri_key, null);
        if (json != null) {
            Gson gson = new Gson();
            uriList.addAll(gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType()));
        }
        return uriList;
    }

    /**
     * Both keys are written through one editor, so they are applied together.
     */
    private void storeSounds(List<String> paths, List<String> uris, @Sound.SoundType int listType) {
        String pathKey;
        String uriKey;
        switch (listType) {
            case Sound.SOUND_LIST_RINGTONES:
                pathKey = RINGTONES_PATH_KEY;
                uriKey = RINGTONES_URI_KEY;
                break;
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                pathKey = NOTIFICATIONS_PATH_KEY;
                uriKey = NOTIFICATIONS_URI_KEY;
                break;
        }
        // Store the path in preferences
        Gson gson = new Gson();
        String pathListJson = gson.toJson(paths);
        String urisListJson = gson.toJson(uris);

        // Store both lists in preferences
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(pathKey, pathListJson);
        editor.putString(uriKey, urisListJson);
        editor.apply();
    }

    /**
     * Registers one audio file with the MediaStore as a ringtone or notification and returns its
     * content URI, or null when the file cannot be read or inserted.
     */
    private Uri registerSound(String sound, @Sound.SoundType int listKey) {
        // Get the ContentResolver
        File file = new File(sound); // path is a file to an audio file
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values;
        Uri uri;

        // retrieve music metadata; a missing or unreadable file makes setDataSource throw, and is
        // then reported as missing
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        String title;
        String artist;
        try {
            metaRetriever.setDataSource(sound);
            title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally, so the retriever's resources are freed on both the success
                // and the failure path.
                metaRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String mimeType;
        // The MIME type is found from the file extension. The audio/mpeg fallback applies when
        // the extension is missing or unknown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        if (extension != null && mime.hasExtension(extension)) {
            mimeType = mime.getMimeTypeFromExtension(extension);
        } else {
            mimeType = "audio/mpeg";
        }

        values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // Exactly one of IS_RINGTONE and IS_NOTIFICATION is true, matching the list type, so the
        // sound is listed under the matching system category.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, (listKey == Sound.SOUND_LIST_RINGTONES));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, listKey == Sound.SOUND_LIST_NOTIFICATIONS);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // From Android Q on, the file's bytes are copied into a new MediaStore entry. Before Q,
        // the entry points at the file through its DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            try (OutputStream fos = contentResolver.openOutputStream(uri);
                 BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                // The whole file is read into one array sized from file.length(), so memory use
                // grows with the file size.
                byte[] buffer = new byte[(int) file.length()];
                buf.read(buffer, 0, buffer.length);
                fos.write(buffer);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

            //Insert it into the database
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            if (contentUri == null) {
                return null;
            }
            // Rows for the same path are deleted first, so registering a file again does not keep
            // entries from earlier saves.
            contentResolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            uri = contentResolver.insert(contentUri, values);

            // Insert the same values a second time
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            if (newUri == null) {
                return null;
            }
            contentResolver.insert(newUri, values);
        }

        // Before Q this is the URI from the first of the two inserts.
        return uri;
    }
}
