/*
 * Shows a list of tracks read from a raw XML resource and plays the selected one from the app's
 * external files directory, downloading it first from Firebase Storage when no usable copy exists.
 * A tap goes to play_id, which either builds a MediaPlayer for the local file or starts an
 * asyncdownload task whose onPostExecute calls play_id again for the same row. The downloading
 * flag, mediaPlayer, currentIndex and downloadIndex are shared by the buttons, the task callbacks
 * and the listeners. While a download runs, play requests are ignored. A Runnable on mHandler
 * moves the seek bar and time labels every 100 ms while a player exists. SharedPreferences
 * remember, per track title, whether a download finished, and that choice drives each row's icon.
 */
package com.talvotia.classical;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Sounds extends AppCompatActivity implements SensorEventListener, SeekBar.OnSeekBarChangeListener {

	Button Play;
	Button Stop;
	ListView list;
	String xmlName = "";
	ProgressBar progressBar;
	List<String> model = new ArrayList<String>();
	ArrayAdapter<String> adapter = null;
	/**
	 * Rows shown by adapterr. Row i's title comes from the i-th display element, and its icon
	 * shows that row's download state.
	 */
	List<RichItem> modelr = new ArrayList<RichItem>();
	RichItemAdapter adapterr = null;
	/**
	 * The i-th file element, paired with row i purely by position. play_id uses one index for both
	 * lists.
	 */
	List<String> filename = new ArrayList<String>();
	String path = "";
	MediaPlayer mediaPlayer = null;
	boolean all = false;
	Button replay;
	int currentPlayPosition = 0;
	/**
	 * Row most recently passed to play_id. Stop and replay act on this row.
	 */
	int currentIndex;

	SeekBar seek;
	/**
	 * True from any touch event other than ACTION_UP until the next ACTION_UP. onProgressChanged
	 * uses it to tell finger moves from timer updates.
	 */
	boolean touching = false;

	private SensorManager sensorManager = null;
	/**
	 * Latest accelerometer x, y and z values. Because the array is static, every instance of the
	 * activity shares it.
	 */
	public static float accel[] = new float[3];
	private Handler mHandler = new Handler();
	private Utilities utils;
	private TextView songTotalDurationLabel,
			songCurrentDurationLabel;

	/**
	 * Acquired in onCreate and in onResume. onStop releases it and sets it to null.
	 */
	PowerManager.WakeLock wakeLock;
	asyncdownload downloadTask;

	/**
	 * Row the running download belongs to. onPostExecute and onCancelled update this row's icon.
	 */
	int downloadIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tv = findViewById(R.id.titleTxt);

		// Getting a reference to intent
		Intent intent = getIntent();
		// Extracting little bundle of goodies !!
		Bundle bundle = intent.getExtras();
		// Values with no case below, such as 4, leave the title text as the layout set it.
		int album = bundle.getInt("album");

		switch (album){
			case 0:
				tv.setText("Antonin Dvorak");
				break;
			case 1:
				tv.setText("Antonio Vivaldi");
				break;
			case 2:
				tv.setText("Bedrich Smetana");
				break;
			case 3:
				tv.setText("Camille Saint-Saens");
				break;
			case 5:
				tv.setText("Claude Debussy");
				break;
			case 6:
				tv.setText("Edward Elgar");
				break;
			case 7:
				tv.setText("Felix Mendelssohn");
				break;
			case 8:
				tv.setText("Franz Schubert");
				break;
			case 9:
				tv.setText("George Bizet");
				break;
			case 10:
				tv.setText("George Handel");
				break;
			case 11:
				tv.setText("Jacques Offenbach");
				break;
			case 12:
				tv.setText("Johannes-Brahms");
				break;
			case 13:
				tv.setText("John Williams");
				break;
			case 14:
				tv.setText("Piano Sonatas");
				break;
			case 15:
				tv.setText("Nikolai Rimsky-Korsakov");
				break;
			case 16:
				tv.setText("Robert Schumann");
				break;
			case 17:
				tv.setText("The Tallis Scholars");
				break;
			case 18:
				tv.setText("Tomaso Albinoni");
				break;
			case 19:
				tv.setText("Wolfgang Mozart");
				break;
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
		wakeLock.acquire();
		utils = new Utilities();
		// Must be assigned before load_sounds runs, because load_sounds reads it to pick each
		// row's icon.
		prefs = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Created before load_sounds because load_sounds adds its rows through this adapter.
		adapterr = new RichItemAdapter(this,
				R.layout.list_rich_item, modelr);

		progressBar = findViewById(R.id.pgb);
		songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
		songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);

		Play = findViewById(R.id.play);
		// Only toggles pause and resume on an existing player. After Stop or a track's end the
		// player is null, so the user has to pick a row again.
		Play.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!downloading) {
					if (mediaPlayer != null) {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							Play.setBackgroundResource(R.drawable.ic_play_gray);
						} else {
							if (mediaPlayer != null) {
								mediaPlayer.start();
								Play.setBackgroundResource(R.drawable.ic_pause_gray);
							}
						}
					}
				}
			}
		});

		Stop = findViewById(R.id.stop);
		Stop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (downloading) {
					// List taps are ignored while downloading, so currentIndex still names the row
					// being downloaded. Cancelling the task then leads to onCancelled, which
					// deletes the partial file.
					prefs.edit().putInt(adapterr.getItem(currentIndex).title, 0).commit();
					adapterr.getItem(currentIndex).icon = R.drawable.ic_download;
					adapterr.notifyDataSetChanged();
					downloadTask.cancel(true);
				} else {
					if (mediaPlayer != null) {
						songCurrentDurationLabel.setText("");
						mediaPlayer.release();
						mediaPlayer = null;
					}
					seek.setProgress(0);
					mHandler.removeCallbacks(mUpdateTimeTask);
				}
				progressBar.setProgress(0);
				Play.setBackgroundResource(R.drawable.ic_play_gray);
				all = false;
				currentPlayPosition = 0;
			}
		});

		replay = findViewById(R.id.playall);
		// Restarts the current track from its beginning: play_id releases the player and builds a
		// new one for currentIndex.
		replay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!downloading) {
					if (mediaPlayer != null) {
						progressBar.setProgress(0);
						Play.setBackgroundResource(R.drawable.ic_pause_gray);
						currentPlayPosition = 0;
						all = false;
						play_id(currentIndex);
					}
				}
			}
		});

		seek = findViewById(R.id.seekbar);
		seek.setOnSeekBarChangeListener(this);
		seek.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the SeekBar still handle the touch itself.
				touching = (event.getAction() == MotionEvent.ACTION_UP) ? false : true;
				return false;
			}
		});

		// Name of the raw XML resource that load_sounds parses.
		xmlName = bundle.getString("xml");

		load_sounds(xmlName);

		LinearLayout mainlay = findViewById(R.id.lay);

		mainlay.setBackgroundResource(getResources().getIdentifier("jassar_13", "drawable", getPackageName()));

		list = findViewById(R.id.list);
		// The total label is set to "..." on every tap, even while a download runs and no playback
		// starts.
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				songTotalDurationLabel.setText("...");
				if (!downloading) {
					Play.setBackgroundResource(R.drawable.ic_pause_gray);
					play_id(position);
				}
			}
		});
		list.setAdapter(adapterr);

		loadBanner();
	}

	private AdView adView;
	/**
	 * Builds the banner in code, takes its unit id from R.string.banner and adds it to the ad
	 * frame. The view is kept in adView so onPause, onResume and onDestroy can manage it.
	 */
	private void loadBanner() {
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getResources().getString(R.string.banner));

		AdRequest.Builder adBuilder = new AdRequest.Builder();

		adView.loadAd(adBuilder.build());

		FrameLayout ad = findViewById(R.id.ad);
		ad.addView(adView);
	}

	@Override
	public void onPause() {
		// Only the ad is paused here. Playback goes on while the activity is in the background.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Keyed by track title: 1 means a full download exists and 0 means it does not. Two rows with
	 * the same title share one entry.
	 */
	public SharedPreferences prefs;
	/**
	 * True from onPreExecute until the whole body is written, or until onPostExecute or
	 * onCancelled handles a failure or cancel.
	 */
	boolean downloading = false;
	/**
	 * Root of the default Firebase Storage bucket. doInBackground resolves each track path under
	 * it.
	 */
	StorageReference storageRef = FirebaseStorage.getInstance().getReference();
	String url = null;
	/**
	 * Storage folder read from the intent's "lastlink" extra.
	 */
	String lastLink;

	/**
	 * A local copy larger than 100000 bytes is played. A smaller copy is deleted, an error is
	 * shown and the row is reset, so a later tap downloads it again. With no copy at all, a
	 * download starts.
	 */
	private void play_id(int index) {

		// Set before the downloading check, so Stop and replay act on this row.
		currentIndex = index;

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;

			seek.setProgress(0);
			songTotalDurationLabel.setText("...");
			mHandler.removeCallbacks(mUpdateTimeTask);
			songCurrentDurationLabel.setText("");
		}

		// The old player is already released, so a tap during a download stops playback without
		// starting anything new.
		if (downloading) {
			return;
		}

		// For an entry such as Largo, this check, load_sound_mem and the download all use the same
		// name, largo.mp3.
		File file = new File(getExternalFilesDir(null),
				filename.get(index).toLowerCase() + ".mp3");

		if (file.exists() && file.length() > 100000) {
			// Marks the row as downloaded again, in case its preference was still 0.
			prefs.edit().putInt(adapterr.getItem(currentIndex).title, 1).commit();
			mediaPlayer = load_sound_mem(filename.get(index).toLowerCase()
					.replace(".mp3", ""));

			// load_sound_mem returns null on any setup failure, and then nothing plays.
			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(completionListener);
				mediaPlayer.setOnErrorListener(err);
				try {
					mediaPlayer.start();
					seek.setProgress(0);
					// Max is 100 because the timer sets a percentage. updateProgressBar starts the
					// 100 ms loop.
					seek.setMax(100);
					updateProgressBar();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

			return;
		} else {

			if (file.exists()) {
				file.delete();
				cnt_err();
				prefs.edit().putInt(adapterr.getItem(currentIndex).title, 0).commit();
				adapterr.getItem(currentIndex).icon = R.drawable.ic_download;
				adapterr.notifyDataSetChanged();
				progressBar.setProgress(0);
			} else {
				// onPostExecute reads downloadIndex to know which row to mark and play. The
				// ic_alarm icon shows the download is pending.
				downloadIndex = index;
				adapterr.getItem(index).icon = R.drawable.ic_alarm;
				adapterr.notifyDataSetChanged();
				downloadTask = new asyncdownload();
				// The same name serves as the storage object name and the local file name.
				downloadTask.execute(filename.get(index).toLowerCase().replace(".mp3", "") + ".mp3");
			}
			return;
		}
	}

	/**
	 * Each tick reposts itself, so callers remove mUpdateTimeTask before calling this again, or
	 * two loops would run.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Updates the time labels and the seek bar every 100 ms.
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Reads mediaPlayer without a null check. Every path that releases the player removes
			// this Runnable first.
			long totalDuration = mediaPlayer.getDuration();
			long currentDuration = mediaPlayer.getCurrentPosition();

			songTotalDurationLabel.setText(""
					+ utils.milliSecondsToTimer(totalDuration));
			songCurrentDurationLabel.setText(""
					+ utils.milliSecondsToTimer(currentDuration));

			// The result is cast to int and shown on a bar whose max play_id sets to 100.
			int progress = (int) (utils.getProgressPercentage(currentDuration, totalDuration));
			seek.setProgress(progress);
			mHandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the timer while a track plays so it does not move the thumb under the finger. With
		// no playback, the thumb snaps back to 0.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mHandler.removeCallbacks(mUpdateTimeTask);
		else
			seekBar.setProgress(0);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// The timer is removed again before updateProgressBar, so only one loop runs after the
			// seek.
			mHandler.removeCallbacks(mUpdateTimeTask);

			int totalDuration = mediaPlayer.getDuration();
			// Turns the bar position, out of 100, into a position in milliseconds within the
			// track's total duration.
			int currentPosition = utils.progressToTimer(seekBar.getProgress(),
					totalDuration);

			mediaPlayer.seekTo(currentPosition);

			updateProgressBar();
		} else
			seekBar.setProgress(0);

	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cancelling makes the task's onCancelled run, which deletes a partial file if the body
		// was not finished.
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		// Stops the timer so it cannot read a released player.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * Each display element becomes a row and each file element is appended to filename. Because
	 * the two are paired by position, the XML must list them in the same count and order.
	 */
	void load_sounds(String xml) {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		Document document = null;
		try {
			document = builder.parse(getResources().openRawResource(
					getResources().getIdentifier(xml, "raw", getPackageName())));
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Element rootElement = document.getDocumentElement();

		NodeList sounds_text = rootElement.getElementsByTagName("display");

		if (sounds_text != null && sounds_text.getLength() > 0) {
			for (int i = 0; i < sounds_text.getLength(); i++) {
				Element itemE = (Element) sounds_text.item(i);
				RichItem item = new RichItem();
				// Takes the text of the element's first child, so display Largo gives the title
				// Largo.
				item.title =itemE.getFirstChild().getNodeValue();
				item.icon = R.drawable.ic_download;

				// Any non-zero stored value shows the play icon instead of the download icon.
				if(prefs.getInt(item.title, 0)!=0){
					item.icon=R.drawable.ic_play_arrow;
				}

				adapterr.add(item);
			}

		}

		sounds_text = rootElement.getElementsByTagName("file");

		if (sounds_text != null && sounds_text.getLength() > 0) {
			for (int i = 0; i < sounds_text.getLength(); i++) {
				Element itemE = (Element) sounds_text.item(i);
				filename.add(itemE.getFirstChild().getNodeValue());
			}

		}

	}

	/**
	 * Hands the error to the OnCompletionListener, which releases the player, stops the timer and
	 * resets the UI.
	 */
	private MediaPlayer.OnErrorListener err = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			completionListener.onCompletion(mp);
			Log.v("MP ERR", "cleared");
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// OnCompletionListener by itself.
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {

			Log.v("MP COMP", "cleared");

			// Releases the activity's field, not mp. The listeners are attached only in play_id,
			// to that same player.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}

			seek.setProgress(0);
			mHandler.removeCallbacks(mUpdateTimeTask);
			progressBar.setProgress(0);
			Play.setBackgroundResource(R.drawable.ic_play_gray);
			songCurrentDurationLabel.setText(""
					+ utils.milliSecondsToTimer(0));

		}

	};

	/**
	 * Builds a prepared player for a raw resource. It sets the source by offset and length within
	 * the package file and closes the descriptor once setDataSource has taken it. On failure it
	 * returns null.
	 */
	private MediaPlayer load_sound(Resources res, int resource) {
		AssetFileDescriptor songDescriptor;

		MediaPlayer temp;
		try {
			songDescriptor = res.openRawResourceFd(resource);
			temp = new MediaPlayer();
			temp.setDataSource(songDescriptor.getFileDescriptor(),
					songDescriptor.getStartOffset(), songDescriptor.getLength());
			songDescriptor.close();
			temp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			temp.prepare();
			temp.setVolume(1.0f, 1.0f);
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
		return temp;

	}

	/**
	 * The id comes without the extension. prepare() is synchronous, so the calling thread waits
	 * until the file is ready.
	 */
	private MediaPlayer load_sound_mem(String id) {
		MediaPlayer temp = null;
		try {
			temp = new MediaPlayer();
			temp.reset();
			temp.setDataSource(new File(getExternalFilesDir(null), id + ".mp3")
					.getAbsolutePath());
			temp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			temp.prepare();
			temp.setVolume(1.0f, 1.0f);
		} catch (IOException e) {
			temp.release();
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
		return temp;

	}

	/**
	 * Downloads one file, named by the single parameter, into the external files directory and
	 * publishes progress as whole percentages.
	 */
	private class asyncdownload extends AsyncTask<String, Integer, Void> {
		private FileOutputStream fos;
		HttpURLConnection c;
		File file = null;

		@Override
		protected void onPreExecute() {
			// Set here, on the main thread, before the task is queued, so taps and Stop see the
			// download at once. Cleared only after the whole body is written. If it is still true
			// when onPostExecute runs, one of the catch blocks ran.
			downloading = true;
			Toast.makeText(Sounds.this,
					"Downloading... Please be patient.",
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(String... param) {
			int length;
			try {
					Intent intent = getIntent();
					lastLink = intent.getStringExtra("lastlink");

					Log.v("Robin: ", lastLink + "/" + param[0]);
					// Wait for the storage download URL before connecting.
					Uri downloadUri = Tasks.await(storageRef.child(lastLink + "/" + param[0]).getDownloadUrl());
					url = downloadUri.toString();

					URL url2 = new URL(url);
					c = (HttpURLConnection) url2.openConnection();
					c.setRequestMethod("GET");
					c.setConnectTimeout(10000);
				Log.v("Connection: ", "attempt");
				c.connect();
				Log.v("Connection: ", "successful");
				file = new File(getExternalFilesDir(null),param[0]);
				fos = new FileOutputStream(file);

				length = c.getContentLength();
				Log.v("size: c.getContentLength() ", "" + length);

				InputStream is = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				int count = 0;
				while ((len1 = is.read(buffer)) > 0) {
					// Cancel is checked between 1024-byte chunks. Returning here leaves
					// downloading true, so onCancelled deletes the file.
					if (isCancelled()) {
						return null;
					}
					fos.write(buffer, 0, len1);
					count += len1;
					// Float math keeps count * 100 from overflowing an int. For example, 51200 of
					// 1024000 bytes gives 5.
					int progress = (int) ((count * 100.0f) / length);
					publishProgress(progress);
				}
				fos.close();
				c.disconnect();
				// Cleared only after the full write. onPostExecute relies on this to tell success
				// from failure.
				downloading = false;

			} catch (SocketTimeoutException e) {
				seek.setProgress(0);
				progressBar.setProgress(0);
				// Both failure paths delete the partial file so play_id cannot find it.
				// downloading stays true, so onPostExecute shows the error.
				if (file != null)
					file.delete();
				Log.v("Connection: ", "fail1");
			} catch (Exception e) {
				seek.setProgress(0);
				Log.v("Connection: ", "fail2");
				if (c != null)
					c.disconnect();
				if (file != null)
					file.delete();
				e.printStackTrace();
			} finally {
				// The file is open here on a cancel and after a failed read.
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onCancelled(Void results) {
			// AsyncTask's default onCancelled(Result) calls onCancelled(), so the cleanup below
			// still runs.
			super.onCancelled(results);

		}

		@Override
		protected void onPostExecute(Void v) {
			Log.v("onpostexecute", "execuuuuuuuuuuuuute");
			if (downloading) {
				Log.v("onpostexecute in downloading", "execuuuuuuuuuuuuute in downloading");
				adapterr.getItem(downloadIndex).icon = R.drawable.ic_download;
				adapterr.notifyDataSetChanged();
				Log.v("onpostexecute in downloading", "execuuuuuuuuuuuuute in downloading");

				progressBar.setProgress(0);
				if (c != null) {
					c.disconnect();
				}

				downloading = false;
				cnt_err();
			} else {
				Log.v("onpostexecute is  not downloading", "execuuuuuuuuuuuuute is not downloading");
				adapterr.getItem(downloadIndex).icon = R.drawable.ic_play_arrow;
				adapterr.notifyDataSetChanged();
				prefs.edit().putInt(adapterr.getItem(downloadIndex).title, 1).commit();
				// play_id now finds the file and plays it. If the file is 100000 bytes or smaller,
				// play_id deletes it and shows the error instead.
				play_id(downloadIndex);
			}
		}

		@Override
		protected void onCancelled() {

			adapterr.getItem(downloadIndex).icon = R.drawable.ic_download;
			adapterr.notifyDataSetChanged();

			Log.v("Cancel: ", "called");
			progressBar.setProgress(0);
			if (c != null)
				c.disconnect();
			// downloading is still true only if the body was not fully written, so only then is
			// the file removed.
			if (downloading) {
				Log.v("Cancel: ", "was downloading");
				downloading = false;
				if (file != null) {
					file.delete();
					Log.v("Cancel: ", "deleted file");
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread with the percentage computed in doInBackground.
			progressBar.setProgress(values[0]);
		}

	}

	/**
	 * The dialog has no buttons. It closes through the default cancel behavior, such as the back
	 * key.
	 */
	private void cnt_err() {

		AlertDialog.Builder build = new AlertDialog.Builder(this);

		build.setTitle("IO ERROR");

		build.setMessage("Problem with connection or mem card");

		build.show();

	}

	@Override
	protected void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
		new AdsManager(this).increasePopCount();
		// Listeners are registered at game rate here and removed in onStop.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);

		// Get the wake lock.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"My Tag");
		}

		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Out of the foreground. Release the sensor listeners and wake lock.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
		}

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			// Set to null so onResume builds a new lock.
			wakeLock = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Orientation events fall to the default case and are ignored.
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				accel[0] = event.values[0];
				accel[1] = event.values[1];
				accel[2] = event.values[2];
				break;
			default:
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// Only touch-driven changes are reset; updates from the timer arrive with touching
		// false.
		if (touching) {
			// While no track plays, the thumb cannot be dragged away from 0.
			if (mediaPlayer == null || !mediaPlayer.isPlaying())
				seekBar.setProgress(0);
			Log.v("ff", "DUUUUUDE");
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow closes the activity with the same pop-up and slide animation as the back
		// key.
		if (item.getItemId() == android.R.id.home) {
			finish();
			new AdsManager(this).showPopUp();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		new AdsManager(this).showPopUp();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
}
