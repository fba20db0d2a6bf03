/*
 * Drives the album screen, Sounds, end to end under Robolectric, starting each activity from the
 * same intent the launcher builds. A local StorageServer serves track files from a temporary
 * folder, and the storage URL property points downloads at it. Main-thread work runs only when a
 * test idles the paused looper. AsyncTask work waits in a paused executor until runAll, so each
 * test can check the screen both before and after a download. Media lengths are registered with
 * ShadowMediaPlayer, and a test advances playback by idling the looper.
 */
package com.talvotia.classical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.storage.StorageServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Byte length of the track files these tests write and serve, and the length a completed
	 * download must reach.
	 */
	private static final int TRACK = 150000;

	private File served;
	private HttpServer server;
	/**
	 * Queues background work without running it, so a test can see the row's waiting icon before
	 * the download ends.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startStorage() throws IOException {
		served = Files.createTempDirectory("storage").toFile();
		// Port 0 lets the system choose a free port, so tests do not clash over a fixed one.
		server = StorageServer.start(served, 0);
		// StorageReference.getDownloadUrl reads this property, so it must be set before any Sounds
		// activity opens.
		System.setProperty("firebase.storage.url", "http://localhost:" + server.getAddress().getPort());
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopStorage() {
		// Frees the port and the server thread after each test; the temporary folder is left in
		// place.
		server.stop(0);
	}

	/** A tap on the album's row in the launcher: the intent it starts. */
	private static Intent tap(int album) {
		Albums albums = Robolectric.setupActivity(Albums.class);
		// Clicks the row at position album, with that value also passed as the row id.
		albums.getListView().performItemClick(null, album, album);
		return shadowOf(albums).getNextStartedActivity();
	}

	/** Opens an album as a person does. */
	private static ActivityController<Sounds> open(int album) {
		// setup() runs create, start and resume, so each open also adds one visit to the "ads"
		// count.
		return Robolectric.buildActivity(Sounds.class, tap(album)).setup();
	}

	private static File write(File file, int length) throws IOException {
		// Creates parent folders such as album0/ on the served side.
		file.getParentFile().mkdirs();
		// Writes zeros; only the length matters here.
		Files.write(file.toPath(), new byte[length]);
		return file;
	}

	/** Tells Robolectric the length of a track: the host's stand-in for decoding it. */
	private static void media(File file) {
		// Gives the track 10000 ms of duration and no preparation delay, so 50 percent on the seek
		// bar means 5000 ms and playback ends after 10 s of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Plays the first track of the album from a file already on the device. */
	private static Sounds play() throws IOException {
		Sounds sounds = open(0).get();
		// The file gets its full length before the tap, and background is never run, so the
		// playback these tests check does not come from a download.
		media(write(new File(sounds.getExternalFilesDir(null), "largo.mp3"), TRACK));
		sounds.list.performItemClick(null, 0, 0);
		return sounds;
	}

	private static void idle(long millis) {
		// Moves the paused main looper's clock forward and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(Sounds sounds, int id) {
		return ((TextView) sounds.findViewById(id)).getText().toString();
	}

	private static SharedPreferences ads() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE);
	}

	@Test
	public void launcherOpensTheTappedAlbum() {
		Intent intent = tap(3);
		assertEquals(Sounds.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("album", -1));
		assertEquals("album3", intent.getStringExtra("xml"));
		assertEquals("album3", intent.getStringExtra("lastlink"));
	}

	@Test
	public void albumShowsItsTitleAndTracks() {
		Sounds sounds = open(0).get();
		assertEquals("Antonin Dvorak", text(sounds, R.id.titleTxt));
		// Going through the list's adapter checks the title RichItemAdapter.getView puts on the
		// row.
		TextView row = (TextView) sounds.list.getAdapter().getView(1, null, sounds.list);
		assertEquals("Humoresque", row.getText().toString());
		assertEquals("Largo", sounds.adapterr.getItem(0).title);
		assertEquals(R.drawable.ic_download, sounds.adapterr.getItem(0).icon);
		assertEquals(R.drawable.ic_download, sounds.adapterr.getItem(1).icon);
		assertEquals("Classical Music", text(open(4).get(), R.id.titleTxt));
		// Each of the 20 albums must load at least two tracks from its own XML resource.
		for (int album = 0; album < 20; album++) {
			assertTrue(open(album).get().adapterr.getCount() >= 2);
		}
	}

	@Test
	public void downloadedTrackShowsPlayIcon() {
		// The app's preferences keep a flag under each track title, and a value of 1 marks that
		// track as downloaded.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.talvotia.classical",
				Context.MODE_PRIVATE).edit().putInt("Largo", 1).commit();
		Sounds sounds = open(0).get();
		assertEquals(R.drawable.ic_play_arrow, sounds.adapterr.getItem(0).icon);
		assertEquals(R.drawable.ic_download, sounds.adapterr.getItem(1).icon);
	}

	@Test
	public void tapDownloadsThenPlays() throws IOException {
		// Placed in the storage folder album0, where the first album's rows look for their files.
		write(new File(served, "album0/largo.mp3"), TRACK);
		Sounds sounds = open(0).get();
		File file = new File(sounds.getExternalFilesDir(null), "largo.mp3");
		media(file);
		sounds.list.performItemClick(null, 0, 0);
		assertEquals("Downloading... Please be patient.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_alarm, sounds.adapterr.getItem(0).icon);
		// Runs the queued download, and idle(0) then delivers the results that were posted to the
		// main thread.
		background.runAll();
		idle(0);
		assertEquals(100, sounds.progressBar.getProgress());
		assertEquals(TRACK, file.length());
		assertEquals(R.drawable.ic_play_arrow, sounds.adapterr.getItem(0).icon);
		assertEquals(1, sounds.prefs.getInt("Largo", 0));
		assertTrue(sounds.mediaPlayer.isPlaying());
	}

	@Test
	public void playingMovesLabelsAndSeekBar() throws IOException {
		Sounds sounds = play();
		// 5100 ms passes the 5000 ms point, so the label reads 0:05 and the bar reads 5000 * 100 /
		// 10000 = 50.
		idle(5100);
		assertEquals("0:05", text(sounds, R.id.songCurrentDurationLabel));
		assertEquals("0:10", text(sounds, R.id.songTotalDurationLabel));
		assertEquals(50, sounds.seek.getProgress());
	}

	@Test
	public void playButtonPausesAndResumes() throws IOException {
		Sounds idle = open(0).get();
		// With no track started, Play must not create a player.
		idle.Play.performClick();
		assertNull(idle.mediaPlayer);
		Sounds sounds = play();
		sounds.Play.performClick();
		assertFalse(sounds.mediaPlayer.isPlaying());
		sounds.Play.performClick();
		assertTrue(sounds.mediaPlayer.isPlaying());
	}

	@Test
	public void stopReleasesThePlayer() throws IOException {
		Sounds sounds = play();
		idle(2000);
		sounds.Stop.performClick();
		idle(1000);
		assertNull(sounds.mediaPlayer);
		assertEquals(0, sounds.seek.getProgress());
		assertEquals("", text(sounds, R.id.songCurrentDurationLabel));
	}

	@Test
	public void stopCancelsTheDownload() throws Exception {
		// Holds the handler after it has sent half of the track, so the download is still running
		// when Stop is clicked.
		CountDownLatch more = new CountDownLatch(1);
		server.createContext("/album0/largo.mp3", exchange -> {
			exchange.sendResponseHeaders(200, TRACK);
			exchange.getResponseBody().write(new byte[TRACK / 2]);
			exchange.getResponseBody().flush();
			try {
				more.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseBody().write(new byte[TRACK / 2]);
			exchange.close();
		});
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// A real thread is needed here because the download blocks on the socket; the paused
		// executor set in @Before would never start it.
		ShadowPausedAsyncTask.overrideExecutor(worker);
		Sounds sounds = open(0).get();
		sounds.list.performItemClick(null, 0, 0);
		// Polls for up to 10 s, idling the looper each time, until the first progress update
		// arrives.
		for (long end = System.currentTimeMillis() + 10000; sounds.progressBar.getProgress() == 0
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle(0);
		}
		assertTrue(sounds.downloading);
		sounds.Stop.performClick();
		// Releases the handler so the blocked read can end and the worker can finish.
		more.countDown();
		worker.shutdown();
		assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
		idle(0);
		assertFalse(sounds.downloading);
		assertEquals(0, sounds.progressBar.getProgress());
		assertEquals(R.drawable.ic_download, sounds.adapterr.getItem(0).icon);
		// The flag must be 0 after the stop, not absent, because the default of -1 would otherwise
		// be returned.
		assertEquals(0, sounds.prefs.getInt("Largo", -1));
		assertFalse(new File(sounds.getExternalFilesDir(null), "largo.mp3").exists());
	}

	@Test
	public void replayRestartsTheTrack() throws IOException {
		Sounds sounds = play();
		idle(3000);
		MediaPlayer first = sounds.mediaPlayer;
		sounds.replay.performClick();
		// Replay must build a new player instead of seeking the old one.
		assertNotSame(first, sounds.mediaPlayer);
		assertTrue(sounds.mediaPlayer.isPlaying());
		assertEquals(0, sounds.mediaPlayer.getCurrentPosition());
	}

	@Test
	public void timerShowsHoursOnlyWhenThereAreAny() {
		assertEquals("1:05", new Utilities().milliSecondsToTimer(65000));
		assertEquals("1:01:05", new Utilities().milliSecondsToTimer(3665000));
	}

	@Test
	public void seekBarMovesPlayback() throws IOException {
		Sounds sounds = play();
		sounds.seek.setProgress(50);
		// Calls the listener directly because setProgress alone does not count as a touch; 50
		// becomes 50 * 10000 / 100 = 5000 ms.
		sounds.onStopTrackingTouch(sounds.seek);
		idle(0);
		assertEquals(5000, sounds.mediaPlayer.getCurrentPosition());
	}

	@Test
	public void trackEndResetsTheScreen() throws IOException {
		Sounds sounds = play();
		// 11000 ms passes the 10000 ms length, so completion has run.
		idle(11000);
		assertNull(sounds.mediaPlayer);
		assertEquals(0, sounds.seek.getProgress());
		assertEquals("0:00", text(sounds, R.id.songCurrentDurationLabel));
	}

	@Test
	public void missingOrShortFileResetsRowAndShowsError() throws IOException {
		Sounds sounds = open(0).get();
		// Nothing is served for Humoresque, so the server answers 404.
		sounds.list.performItemClick(null, 1, 1);
		background.runAll();
		idle(0);
		assertEquals(R.drawable.ic_download, sounds.adapterr.getItem(1).icon);
		assertFalse(new File(sounds.getExternalFilesDir(null), "humoresque.mp3").exists());
		assertEquals("IO ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Clears the dialog from the first case, so the next check sees only the second error.
		ShadowAlertDialog.reset();
		// The file is shorter than TRACK and is flagged as downloaded; the asserts expect the file
		// deleted, the flag set to 0 and the row reset.
		File file = write(new File(sounds.getExternalFilesDir(null), "largo.mp3"), 100000);
		sounds.prefs.edit().putInt("Largo", 1).commit();
		sounds.list.performItemClick(null, 0, 0);
		assertFalse(file.exists());
		assertEquals(0, sounds.prefs.getInt("Largo", -1));
		assertEquals(R.drawable.ic_download, sounds.adapterr.getItem(0).icon);
		assertEquals("IO ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void leavingFinishesWithSlideAndCountsPopUp() {
		Sounds sounds = open(0).get();
		sounds.onBackPressed();
		assertTrue(sounds.isFinishing());
		assertEquals(R.anim.push_left_in, shadowOf(sounds).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.push_right_out, shadowOf(sounds).getPendingTransitionExitAnimationResourceId());
		assertEquals(1, ads().getInt("pop", 0));

		// The count becomes 2, this open adds one visit to reach POP_EVERY (3), and leaving by the
		// home button then shows the pop-up and resets the count to 0.
		ads().edit().putInt("pop", AdsManager.POP_EVERY - 1).commit();
		sounds = open(0).get();
		sounds.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(sounds.isFinishing());
		assertEquals(R.anim.push_left_in, shadowOf(sounds).getPendingTransitionEnterAnimationResourceId());
		assertEquals(0, ads().getInt("pop", -1));
	}

	@Test
	public void foregroundCountsVisitsReadsAccelerometerHoldsWakeLock() {
		ActivityController<Sounds> controller = open(0);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added only after setup, so pause().resume() runs resume again with the
		// sensor present; this also adds the second visit asserted below.
		shadowOf(sensors).addSensor(accelerometer);
		controller.pause().resume();
		assertEquals(2, ads().getInt("pop", 0));
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
		// accel is static, so it keeps the last reading even across activity instances.
		assertArrayEquals(new float[] {1, 2, 3}, Sounds.accel, 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Pausing and stopping must release the wake lock and unregister the activity as a sensor
		// listener.
		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(sensors).hasListener(controller.get()));
	}
}
