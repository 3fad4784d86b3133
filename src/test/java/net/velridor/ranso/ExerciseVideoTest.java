/*
 * Robolectric tests of View0050, the screen that plays an exercise movie. One run goes through
 * home and View0030: it downloads the movie into the app's private movies dir, works the player's
 * buttons, returns home, then reopens to check that nothing is fetched again. Two shorter runs
 * start the screen straight from an intent built by movie. ShadowMediaPlayer is told the movie's
 * length before the screen opens.
 */
package net.velridor.ranso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.velridor.ranso.activities.View0020;
import net.velridor.ranso.activities.View0030;
import net.velridor.ranso.activities.View0050;
import net.velridor.ranso.host.StartApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExerciseVideoTest {

	@Before
	public void setUp() throws Exception {
		StartApp.host();
	}

	/** Job 6: download once, the player's buttons, seek, remembered volume, and at the end finishExercise, the done dialog and home. */
	@Test
	public void exerciseVideo() throws Exception {
		View0020 home = StartApp.home();
		home.findViewById(R.id.buttonFooterExercise).performClick();
		View0030 list = StartApp.<View0030>next(home).setup().get();
		StartApp.await(() -> ((ListView) list.findViewById(R.id.listviewProgram)).getAdapter() != null);
		// Where the movie should land after download: exercise.mp4 inside the private movies dir.
		File movie = new File(home.getDir("movies", Context.MODE_PRIVATE), "exercise.mp4");
		// MediaInfo(20000, 0) means a 20 000 ms duration and no preparation delay, registered for
		// that path before View0050 prepares it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));

		View0050 video = open(list);
		View play = video.findViewById(R.id.buttonPlay);
		// The test waits for the play button, then compares the saved file with the host's copy
		// byte for byte.
		StartApp.await(() -> play.getVisibility() == View.VISIBLE);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host/data/movie/exercise.mp4")), Files.readAllBytes(movie.toPath()));
		MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
		// Volume starts at 0 on a first open.
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		play.performClick();
		assertTrue(player.isPlaying());
		assertEquals(View.GONE, play.getVisibility());
		// Pause, previous, two fast-forwards and one rewind leave the player paused at 5000 ms.
		tap(video, R.id.buttonPause, R.id.buttonPrev, R.id.buttonFf, R.id.buttonFf, R.id.buttonRew);
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(5000, player.getCurrentPosition());
		SeekBar seekBar = video.findViewById(R.id.seekBarView0050);
		// Seek bar progress is in milliseconds: progress 15000 from the user moves the player to
		// 15000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15000, player.getCurrentPosition());
		// The volume button raises the volume to 1.
		tap(video, R.id.buttonVolume);
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

		// Next, then play, runs on to the done dialog, whose top button returns to home.
		tap(video, R.id.buttonNext, R.id.buttonPlay);
		StartApp.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonTop) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonTop).performClick();
		assertEquals(View0020.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());

		// The file's modification time before reopening; if it is unchanged afterwards, the movie
		// was not downloaded a second time.
		long saved = movie.lastModified();
		View0050 again = open(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, again.findViewById(R.id.buttonPlay).getVisibility());
		assertEquals(saved, movie.lastModified());
		// Volume 1 carries over to the new screen.
		assertEquals(1f, shadowOf((MediaPlayer) ReflectionHelpers.getField(again, "mediaPlayer")).getLeftVolume(), 0f);
	}

	/** A movie file name that leads out of the movies dir closes the screen. */
	@Test
	public void fileOutsideMoviesDirClosesScreen() throws Exception {
		// A relative name that climbs out of the movies dir finishes the screen during create.
		assertTrue(Robolectric.buildActivity(View0050.class, movie("../shared_prefs/x.xml")).create().get().isFinishing());
	}

	/** A movie that the server doesn't have ends with the wait dialog closed, not a stuck screen. */
	@Test
	public void missingMovieClosesWaitDialog() throws Exception {
		// The missing name still shows a ProgressDialog while fetching, and it must close.
		Robolectric.buildActivity(View0050.class, movie("missing.mp4")).setup();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		StartApp.await(() -> !wait.isShowing());
	}

	/** View0050's intent for a list item whose movie has this file name. */
	private static Intent movie(String fileName) throws Exception {
		// The extra holds an empty ProgramItem and a Movie with only filename_converted.
		JSONObject item = new JSONObject().put("ProgramItem", new JSONObject())
				.put("Movie", new JSONObject().put("filename_converted", fileName));
		return new Intent(RuntimeEnvironment.getApplication(), View0050.class).putExtra("json", item.toString());
	}

	private static View0050 open(View0030 list) {
		// Clicks the first program row, and StartApp.next returns the View0050 it started.
		shadowOf((ListView) list.findViewById(R.id.listviewProgram)).performItemClick(0);
		return StartApp.<View0050>next(list).setup().get();
	}

	private static void tap(Activity screen, int... buttons) {
		for (int button : buttons) {
			screen.findViewById(button).performClick();
			// Idling after each click runs that click's posted work before the next button.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
