package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A media player that does load progressive audio buffering.
 */
public class BufferedMediaPlayer extends AndroidItemPlayer {

    /**
     * Ignores every call. It is the default listener, so the player can notify it without null
     * checks until setListener is called.
     */
    private class NoMediaPlayerListener implements MediaPlayerListener {
        public void setMessage(String message) {}
        public void setDownloadProgress(int progress) {}
        public void setPlaying(boolean playing) {}
        public void setPlayProgress(int progress) {}        
    }

    protected static final String DOWNLOADED_MUSIC_DIRECTORY =  
            Environment.getExternalStorageDirectory().getPath() + "/MediaHub-Music/";

    private static final String TAG_LOG = BufferedMediaPlayer.class.getSimpleName();
    
    /**
     * Integer arithmetic gives 96*10/8 = 120, so the player is created once at least 120 KB have
     * been downloaded.
     */
    private static final int INTIAL_KB_BUFFER = 96*10/8;

    static {
        // create the local directory for the downloaded mp3 if it does not exists
        File downloadedFileDir = new File(DOWNLOADED_MUSIC_DIRECTORY);
        // This runs once, when the class is loaded. A failure to create the directory is only
        // logged, yet fireDataFullyLoaded later renames files into it.
        if (!downloadedFileDir.exists()) {
            boolean result = downloadedFileDir.mkdirs();
            if (result) {
                Log.debug(TAG_LOG, "Created " + DOWNLOADED_MUSIC_DIRECTORY);
            } else {
                Log.error(TAG_LOG, "Cannot create " + DOWNLOADED_MUSIC_DIRECTORY);
            }
        } else {
            Log.debug(TAG_LOG, DOWNLOADED_MUSIC_DIRECTORY + " exists");
        }
    }

    private MediaPlayer      mediaPlayer;
    /** Keeps track of the total kilobytes read */
    private int              totalKbRead = 0;

    // Create Handler to call View updates on the main UI thread.
    private Handler          handler;

    /** Our own activity, used to execute a runnable on the UI thread */
    private Activity         context;

    /** File we meant to downloaded the music to */
    private File             downloadingMediaFile;

    /** Whether we have been interrupted */
    private boolean           isInterrupted;

    /** Counter used to name the buffered media files */
    private int counter = 0;

    /** Length of the media to play in kilobytes */
    private long mediaLengthInKb;

    /** Length of the media to play in seconds */
    private long mediaLengthInSeconds;

    private MediaPlayerListener listener = new NoMediaPlayerListener();

    /**
     * @return the mediaPlayer
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public BufferedMediaPlayer(Controller controller, RefreshablePlugin plugin) {
        super(controller, plugin, STATUS_IDLE);
    }    

    protected boolean play(String urlOrPath, String mimeType, OpenItemScreen screen) {
        // The cast is outside the try, so a UI screen that is not an Activity throws from play
        // instead of returning false.
        context = (Activity) screen.getUiScreen();
        try {
            // The media length is fixed at 500 KB and 100 seconds, and download and play
            // percentages are computed against these values. True is returned once the work is
            // scheduled; errors inside the runnable are only logged.
            startStreaming(urlOrPath, 500, 100);
            return true;
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Unable to play " + urlOrPath, t);
            return false;
        }
    }


    /** This method initiates the Android MediaPlayer, and configures the audio
     * stream to be downloaded incrementally by calling downloadAudioIncrement().
     * Because the Android MediaPlayer only plays local audio files, each segment that is
     * downloaded must be saved to a temporary file. This is why the downloadAudioIncrement()
     * method is called.
     * NOTE: We don't actually download the audio *increment*ally, we download it as fast as
     * the server allows. For true incremental streaming both the audio data and the
     * playback of the data needs to be thread managed.
     * @param mediaUrl The URL of the media we want to stream
     * @param kbToLoad Length of the media in kilobytes
     * @param mediaLengthInSeconds Length of the media in seconds
     * @throws IOException
     */
    public void startStreaming(String mediaUrl,
                               long kbToLoad,
                               long mediaLengthInSeconds) throws IOException {
        /** Start HTTP streaming */
        String mediaUrlToPlay = mediaUrl;

        // These lengths are only divisors for progress. A length of 0 makes the float division
        // infinite, and the int cast then gives Integer.MAX_VALUE.
        this.mediaLengthInKb = kbToLoad;
        this.mediaLengthInSeconds = mediaLengthInSeconds;
        final String finalUrl = mediaUrlToPlay;

        final Runnable download = new Runnable() {
            public void run() {
                try {
                    Log.info(TAG_LOG, "Streaming " + finalUrl);
                    downloadAudioIncrement(finalUrl);
                } catch (IOException e) {
                    Log.error(TAG_LOG, "Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl, e);
                }
            }
        };

        Runnable r1 = new Runnable() {
            public void run() {
                // The Handler is created inside the runnable, which runs on the UI thread, so it
                // is bound to the UI looper and every runnable posted later executes there.
                handler = new Handler();
                // Check if there is already a player in place, playing, paused or done
                if (mediaPlayer != null) {
                    Log.info(TAG_LOG, "Stopping MediaPlayer");
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                isInterrupted = false;
                // The download runs on its own thread, so it does not block the UI thread.
                new Thread(download).start();
            }
        };
        // context must already be set by play; calling startStreaming directly while context is
        // null throws NullPointerException.
        context.runOnUiThread(r1);
    }

    /** Download the url stream to a temporary location and then call the setDataSource
     * for that local file
     */
    public void downloadAudioIncrement(String mediaUrl) throws IOException {
        URL url = new URL(mediaUrl);
        URLConnection cn = url.openConnection();
        cn.connect();
        InputStream stream = cn.getInputStream();
        
        if (stream == null) {
            Log.error(TAG_LOG, "Unable to create InputStream for mediaUrl:" + mediaUrl);
        }
        
        // Create a temporary file where to hold the downloaded audio
        downloadingMediaFile = new File(context.getCacheDir(), "downloadingMedia.dat");
        // Each download starts from an empty file with the same fixed name.
        if (downloadingMediaFile.exists()) {
            downloadingMediaFile.delete();
        }
        FileOutputStream out  = new FileOutputStream(downloadingMediaFile);
        
        byte buf[] = new byte[16384];
        int totalBytesRead = 0, incrementalBytesRead = 0;
        do {
            int numread = stream.read(buf);
            // Both end of stream (-1) and a zero-length read end the loop.
            if (numread <= 0)
                break;
            out.write(buf, 0, numread);
            totalBytesRead += numread;
            incrementalBytesRead += numread;
            // Truncated division: 1500 bytes read gives 1 KB.
            totalKbRead = totalBytesRead/1024;
            /* Test to see if we have enough content downloaded */
            testMediaBuffer();
            fireDataLoadUpdate();
        } while (validateNotInterrupted());
        Log.info(TAG_LOG, "End of stream");

        stream.close();
        
        if (validateNotInterrupted()) {
            fireDataFullyLoaded();
        }
    }

    /**
     * Returns true while not interrupted. When interrupted it also pauses the current player, so
     * every check doubles as a pause.
     */
    private boolean validateNotInterrupted() {
        if (isInterrupted) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            return false;
        } else {
            return true;
        }
    }

    /** Test if we already loaded enough audio and start playing if not
     * started yet, otherwise update the audio source to the newer temporary media
     * file when the playback is close to the end of the buffered data.
     */
    private void testMediaBuffer() {
        Runnable updater = new Runnable() {
            public void run() {
                // The first run that reaches the threshold creates the player; later runs only
                // swap in a longer buffer.
                if (mediaPlayer == null) {
                    // Only create the MediaPlayer once we have the minimum buffered data
                    if (totalKbRead >= INTIAL_KB_BUFFER) {
                        try {
                            startMediaPlayer();
                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Error copying buffered content", e);
                        }
                    }
                } else {
                    // When 1000 ms or less of the loaded audio remains, the player is rebuilt on a
                    // newer, longer snapshot of the download.
                    if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 1000) {
                        transferBufferToMediaPlayer();
                    }
                }
            }
        };
        handler.post(updater);
    }

    /**
     * Start the media player
     */
    private void startMediaPlayer() {
        try {
            // Snapshots are named playingMedia0.dat, playingMedia1.dat and so on, and each start
            // consumes one counter value.
            File bufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");
            // moveFile copies and keeps the source, so downloadingMediaFile keeps growing and each
            // snapshot holds every byte received so far.
            moveFile(downloadingMediaFile, 
                     bufferedFile);

            Log.info(TAG_LOG, "Buffered File path: " + bufferedFile.getAbsolutePath());
            Log.info(TAG_LOG, "Buffered File length: " + bufferedFile.length());
            // prepare is synchronous, so the player can be started right after it is created.
            mediaPlayer = createMediaPlayer(bufferedFile);
            mediaPlayer.start();
            startPlayProgressUpdater();
            listener.setPlaying(true);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Error initializing the MediaPlayer.", e);
            return;
        }
    }

    /**
     * Create a new MediaPlayer based on the content of the given File.
     * @param mediaFile File to play
     * @return MediaPlayer instance
     * @throws IOException
     */
    private MediaPlayer createMediaPlayer(File mediaFile) throws IOException {
        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.error(TAG_LOG, "Error in MediaPlayer: (" + what +") with extra (" +extra +")" );
                // Returning false lets MediaPlayer go on to call its completion listener, and none
                // is set on this player.
                return false;
            }
        });
        FileInputStream fis = new FileInputStream(mediaFile);
        mPlayer.setDataSource(fis.getFD());
        mPlayer.prepare();
        return mPlayer;
    }

    /** 
     * Transfer the content of the downloaded data to the MediaPlayer, this
     * is a two step process. First, create a new buffer file from the originally
     * downloaded data. Then do the setDataSource() to the MediaPlayer of the
     * new file.
     */
    private void transferBufferToMediaPlayer() {
        try {
            // First determine if we need to restart the player after transferring data...e.g. perhaps
            // the user pressed pause
            boolean wasPlaying = mediaPlayer.isPlaying();
            // Playing state and position are read before the old player is paused, so the new
            // player resumes at the same point.
            int curPosition = mediaPlayer.getCurrentPosition();
            File oldBufferedFile = new File(context.getCacheDir(), "playingMedia" + counter + ".dat");
            File bufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");
            bufferedFile.deleteOnExit();
            
            moveFile(downloadingMediaFile, 
                     bufferedFile);
            
            MediaPlayer oldPlayer = mediaPlayer;
            mediaPlayer.pause();
            mediaPlayer = createMediaPlayer(bufferedFile);
            oldPlayer.release();
            mediaPlayer.seekTo(curPosition);
            // The player is also started when at most one second is left, which
            // happens if the playback got slightly ahead of the download
            boolean atEndOfFile = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 1000;
            if (wasPlaying || atEndOfFile) {
                mediaPlayer.start();
            }
            oldBufferedFile.delete();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error updating to newly loaded content.", e);
        }        
    }

    /**
     * Update the progress while downloading
     */
    private void fireDataLoadUpdate() {
        Runnable updater = new Runnable() {
            public void run() {
                listener.setMessage(totalKbRead + " Kb read");
                // Example: 250 KB of 500 gives 0.5, reported as 50. The result is truncated to
                // int.
                int progress = (int)((totalKbRead/(float)mediaLengthInKb) * 100);
                listener.setDownloadProgress(progress);
                // Reaching exactly 100 sets the interrupted flag, which ends the download loop at
                // its next check and pauses the player.
                if (progress == 100) {
                    Log.debug(TAG_LOG, "100% loaded");
                    isInterrupted = true;
                }
            }
        };
        handler.post(updater);
    }

    /**
     * Notify that we have fully downloaded the data, move the file 
     * to a permanent location (if storage is an option)
     */
    private void fireDataFullyLoaded() {
        Runnable updater = new Runnable() {
            public void run() {
                // Be sure to have loaded the last part of the data in the player; a track shorter
                // than the first buffer has no player yet
                if (mediaPlayer == null) {
                    startMediaPlayer();
                } else {
                    transferBufferToMediaPlayer();
                }
                Log.info(TAG_LOG, "Audio fully loaded");
                listener.setMessage("Audio fully loaded: " + totalKbRead + " Kb read");
                
                // Move the file to a new location and save it for later retrieval
                int versionNumber = 1;
                File storedMusicFile;
                // Picks the first unused name, 1downloadingMedia.dat, then 2downloadingMedia.dat,
                // and so on.
                do {
                    storedMusicFile = new File(DOWNLOADED_MUSIC_DIRECTORY + versionNumber + downloadingMediaFile.getName());
                    versionNumber++;
                } while (storedMusicFile.exists());
                downloadingMediaFile.renameTo(storedMusicFile);
            }
        };
        handler.post(updater);
    }

    /**
     * Update the progress while playing
     */
    public void startPlayProgressUpdater() {
        // Reschedules itself every 1000 ms while playing. Once the player is paused or null, the
        // loop stops until startPlayProgressUpdater is called again.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.debug(TAG_LOG, "Current position=" + mediaPlayer.getCurrentPosition());
            // Position in milliseconds over length in seconds: 30000 ms with 100 s gives 0.3,
            // reported as 30.
            float progress = (((float)mediaPlayer.getCurrentPosition()/(float)1000)/mediaLengthInSeconds);
            listener.setPlayProgress((int)(100*progress));
            
            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(notification, 1000);
        }
    }

    public void interrupt() {
        listener.setPlaying(false);
        // The flag is set before the call so the current player is paused at once; the download
        // loop stops at its next check.
        isInterrupted = true;
        validateNotInterrupted();
    }

    /**
     * Moves the contents of the temporary file to the location specified
     * @param oldLocation Source file location
     * @param newLocation Destination file location
     * @throws IOException
     */
    public void moveFile(File oldLocation, File newLocation) throws IOException {
        // Copies into newLocation, overwriting it, and keeps the source file. A missing source
        // throws IOException naming both paths.
        if ( oldLocation.exists() ) {
            BufferedInputStream reader    = new BufferedInputStream( new FileInputStream(oldLocation) );
            BufferedOutputStream writer   = new BufferedOutputStream( new FileOutputStream(newLocation, false) );
            try {
                byte[]  buff     = new byte[8192];
                int numChars;
                while( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
                     writer.write( buff, 0, numChars );
                }
            } catch( IOException ex ) {
                throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
            } finally {
                try {
                    if ( reader != null ){
                        writer.close();
                        reader.close();
                    }
                } catch(IOException ex){
                    Log.error(TAG_LOG, "Error closing files when transferring " + 
                                                         oldLocation.getPath() + " to " + newLocation.getPath() );
                }
            }
        } else {
            throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + 
                                                                                     newLocation.getPath() );
        }
    }

    public static interface MediaPlayerListener {
        public void setDownloadProgress(int progress);
        public void setMessage(String message);
        public void setPlaying(boolean playing);
        public void setPlayProgress(int progress);
    }

}
