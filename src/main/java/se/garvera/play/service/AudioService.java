/*
 * Plays one audio stream from a started foreground service and reports playback progress to the
 * player screen through broadcasts. onStartCommand either leaves the foreground state on the stop
 * action, or posts a notification built from the intent and passes the intent to handleCommand.
 * handleCommand reads an integer command extra to pause, seek, resume, or load and start a new
 * media source. Once the player reports it is prepared, a Timer broadcasts position and duration
 * about once a second. The completion listener sets a flag that makes the next broadcast report -1
 * and resets the stored seek position.
 */
package se.garvera.play.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.hko.screen.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import se.garvera.play.app.AppConstants;
import se.garvera.play.service.push.NotificationUtil;
import se.garvera.play.ui.player.PlaylistMusicPlayerActivity;

public class AudioService extends IntentService implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "AudioService";
    private String source;
    /**
     * Position in milliseconds carried between commands: saved on pause, set by commands 4 and 5,
     * reset to 0 after completion, and reused by commands 2 and 6 and whenever a new source
     * starts.
     */
    private int seekPosition;
    /**
     * Replaced each time playback is prepared; startProgressTimer cancels the old Timer first, so
     * only one ticks at a time.
     */
    private Timer progressTimer = null;
    private Intent broadcastIntent = null;
    private Bundle progressExtras = null;

    /**
     * Set by onCompletion, cleared by every seek, start or load command, and read on each progress
     * tick.
     */
    private boolean completed = false;
    private String title;
    private String label;
    private String subtitle;
    private String conductor;

    /**
     * Created in onCreate and released in onDestroy, so every other method may use it without
     * checking.
     */
    MediaPlayer player;

    public AudioService() {
        super("AService");
    }

    public AudioService(String name) {
        super(name);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        completed = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player = new MediaPlayer();
        player.setOnCompletionListener(this);


        // The Timer, Intent and Bundle that broadcastProgress reuses must exist before the
        // prepared listener below can fire.
        initialize();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                startProgressTimer();
            }
        });
    }

    /**
     * A cancelled Timer cannot be scheduled again, so a fresh one is made each time. The first
     * tick comes after 10 ms and then one every 1000 ms, e.g. ticks at 10, 1010, 2010 ms.
     */
    private void startProgressTimer(){
        if (progressTimer == null) {
            progressTimer = new Timer();
            Log.d(TAG, "Create a new timer");
        } else {
            progressTimer.cancel();
            progressTimer = new Timer();
        }
        progressTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        broadcastProgress();
                    }
                }, 10, 1000);
    }

    private void initialize() {
        progressTimer = new Timer();
        broadcastIntent = new Intent();
        progressExtras = new Bundle();
    }

    /**
     * Runs on the Timer thread. It is synchronized on the service like handleCommand, so a tick
     * never reads the player while a command is resetting or preparing it.
     */
    private synchronized void broadcastProgress() {


        if(player != null){

            try {
                int currentPosition = player.getCurrentPosition();

                // Reporting -1 tells the receiver that playback ended. Clearing seekPosition makes
                // a later command 6 restart from 0.
                if(completed) {
                    currentPosition = -1;
                    seekPosition = 0;
                }
                progressExtras.putInt(AppConstants.EXTRA_CURRENT_POSITION, currentPosition);
                progressExtras.putInt(AppConstants.EXTRA_DURATION_IN_SECONDS, player.getDuration());
                broadcastIntent.setAction(PlaylistMusicPlayerActivity.TIME_CHANGED_ACTION);
                // The same Intent and Bundle are reused on every tick; each put overwrites the
                // previous values under the same keys.
                broadcastIntent.putExtras(progressExtras);

                sendBroadcast(broadcastIntent);
            } catch(IllegalStateException x){
                Log.d(TAG, "Illegal State. Restart.");
            }
        }
    }


    /**
     * onStartCommand is overridden without calling super, so IntentService never queues intents
     * here and all commands run on the main thread.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY, a restarted service can receive a null intent. A null intent, or one
        // without an action, does nothing.
        if (intent != null && intent.getAction() != null ) {
            if (intent.getAction().equals(AppConstants.ServiceActions.ACTION_STOP_FOREGROUND)) {
                Log.i(TAG, "Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();
            } else {
                // Called for every non-stop action, so the notification's title and text follow
                // the latest intent's extras.
                startForeground(AppConstants.RequestCodes.NOTIFICATION_REQUEST_CODE, buildNotification(intent));
                handleCommand(intent);
            }
        }

        return START_STICKY;
    }

    private Notification buildNotification(Intent intent){
        Intent notificationIntent = buildContentIntent(intent);
        // The request code is always 0, and FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent with the latest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Context context = getApplicationContext();

        NotificationUtil notificationUtil = new NotificationUtil(context);

        int icon = notificationUtil.getNotificationIcon();

        String title = intent.getStringExtra("title");
        String conductor = intent.getStringExtra("conductor");
        int color = ContextCompat.getColor(context, R.color.cso_tint);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.CHANNEL_ID_AUDIO);


        // The track title, or the app's label when the intent has none.
        builder.setContentTitle(title != null ? title : getApplicationInfo().loadLabel(getPackageManager()).toString())
                .setContentText(conductor)
                .setSmallIcon(icon)
                .setColor(color)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        return builder.build();
    }

    private Intent buildContentIntent(Intent intent) {
        Intent notificationIntent;
        notificationIntent = new Intent(this, PlaylistMusicPlayerActivity.class);
        notificationIntent.putExtras(intent);
        notificationIntent.setAction(AppConstants.ServiceActions.ACTION_MAIN);
        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP reuses
        // the player activity when it is already on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return notificationIntent;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service startable only, not bindable.
        return null;
    }



    /**
     * Returns false only after a new source has started; every early exit returns true. The caller
     * ignores the result.
     */
    private synchronized boolean handleCommand(Intent intent) {
        // When the extra is missing, the default 1 matches no branch below, so the intent takes
        // the load-and-start path.
        int command = intent.getIntExtra(AppConstants.EXTRA_COMMAND, 1);
        String newSource = intent.getStringExtra("media");

        if (player == null) {
            Log.d(TAG, "null player");
            return true;
        }

        // 0: pause, 4: seek, 2: seek while idle, 6: start from idle, 5: start at a seek position
        if(command == 0){
            pause();
            // The position is read after pausing, so a later command 6 resumes from where playback
            // stopped, e.g. pause at 12000 ms and resume at 12000 ms.
            seekPosition = player.getCurrentPosition();
            return true;
        }
        else if(command == 4){
            // e.g. an extra of 30000 seeks to 30 s and keeps 30000 for later resume or load
            // commands; a missing extra seeks to 0.
            seekPosition = intent.getIntExtra(AppConstants.EXTRA_SEEK_POSITION, 0);
            completed= false;
            player.seekTo(seekPosition);
            return true;
        }
        else if(command == 2){
            completed = false;
            player.seekTo(seekPosition);
            return true;
        }
        else if(command == 6){
            completed = false;
            // Resumes from the stored position: where the last pause left off, or 0 after a
            // completion was broadcast.
            player.seekTo(seekPosition);
            player.start();
            return true;
        }

        // Every other command, including the default 1 and 5, stops current playback before
        // loading a new source.
        completed = false;
        if(player.isPlaying())
            player.stop();


        // Without a media extra, playback has been stopped and nothing new is loaded.
        if (newSource == null)
            return true;


        try {
            // reset returns the player to idle so setDataSource is allowed from any state. prepare
            // blocks the calling thread, here the main thread, until the stream is ready.
            player.reset();
            player.setDataSource(newSource);
            player.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return true;
        }

        // started with a seek position?
        if(command == 5) {
            // Only command 5 takes the position from the intent; other load commands start at the
            // stored seekPosition as it stands.
            seekPosition =  intent.getIntExtra(AppConstants.EXTRA_SEEK_POSITION, 0);
        }


        player.seekTo(seekPosition);
        player.start();

        if(!player.isLooping()){
            Log.d(TAG, "Audio is not looping");

        }


        return false;
    }




    /**
     * Stops and frees the player and cancels the timer. The player can no longer be used
     * afterwards.
     */
    public void release() {
        player.stop();
        player.release();
        progressTimer.cancel();
    }

    public void pause() {
        player.pause();
    }


    @Override
    public void onDestroy() {
        player.stop();
        player.release();

        // The Timer thread would otherwise keep ticking against a released player.
        if(progressTimer != null)
            progressTimer.cancel();
        super.onDestroy();
    }
}
