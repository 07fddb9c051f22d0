/*
 * Runs the same playlist manager rules against each of the nine screens' managers. Each manager is
 * found by the class name the screen name gives, and each is paired with the static setter for the
 * playlist that EXPAND works on. onHandleIntent is invoked through reflection on the test thread,
 * and the main looper is idled so the broadcasts are recorded. After each test the setter is given
 * null, so no playlist carries over to the next screen.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** The rules that every screen's playlist manager keeps, tried over the nine of them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
  private static final String EXTRA = "com.dornevel.PlaylistManager.extra.";

  /** Each screen and its manager's setter of the playlist that EXPAND works on. */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers() {
    // The setter names differ between managers (setLastPlaylist, setPlaylist), hence one method
    // reference per screen.
    return Arrays.asList(new Object[][] {
        {"Audio587996", (Consumer<Playlist>) Audio587996_PlaylistManager::setCurrentPlaylist},
        {"Audio588002", (Consumer<Playlist>) Audio588002_PlaylistManager::setCurrentPlaylist},
        {"Audio588004", (Consumer<Playlist>) Audio588004_PlaylistManager::setCurrentPlaylist},
        {"Audio588005", (Consumer<Playlist>) Audio588005_PlaylistManager::setLastPlaylist},
        {"Audio588023", (Consumer<Playlist>) Audio588023_PlaylistManager::setCurrentPlaylist},
        {"Audio588035", (Consumer<Playlist>) Audio588035_PlaylistManager::setPlaylist},
        {"Audio588037", (Consumer<Playlist>) Audio588037_PlaylistManager::setCurrentPlaylist},
        {"Audio588054", (Consumer<Playlist>) Audio588054_PlaylistManager::setCurrentPlaylist},
        {"Audio588059", (Consumer<Playlist>) Audio588059_PlaylistManager::setCurrentPlaylist},
    });
  }

  private final String screenName;
  private final Consumer<Playlist> setPlaylist;
  private final String prefix;
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();

  public PlaylistManagersTest(String screenName, Consumer<Playlist> setPlaylist) {
    this.screenName = screenName;
    this.setPlaylist = setPlaylist;
    // Each manager's action and broadcast names start with "com.dornevel.", then the screen name,
    // then ".PlaylistManager.".
    this.prefix = "com.dornevel." + screenName + ".PlaylistManager.";
  }

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    // PLAYLIST_SAVED is not listened for, so the broadcast counts asserted below cover only these
    // four actions.
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void forgetThePlaylist() {
    setPlaylist.accept(null);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private IntentService create() throws Exception {
    return (IntentService) Robolectric.buildService((Class) Class.forName("com.dornevel." + screenName + "_PlaylistManager")).create().get();
  }

  /** Runs the intent on the manager as its worker thread does, then delivers what it broadcast. */
  private void handle(IntentService manager, Intent intent) throws Exception {
    // getDeclaredMethod looks only at the concrete class, so each manager must declare
    // onHandleIntent itself; setAccessible makes a protected override callable.
    Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(manager, intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent action(String name) {
    // The intent names no component, because it goes straight to the manager that handle is given.
    return new Intent(prefix + "action." + name);
  }

  @Test
  public void aPlaylistFileThatCannotBeReadIsNotLoadedWithAnError() throws Exception {
    try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
      // Truncated JSON, so reading the file fails and the test expects ERROR_LOADING rather than
      // NOT_FOUND.
      out.write("{\"items\": [".getBytes("UTF-8"));
    }

    handle(create(), action("LOAD").putExtra(EXTRA + "FILENAME", "broken.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));

    // Exactly one broadcast: the unreadable file produces one PLAYLIST_NOT_LOADED and nothing
    // else.
    assertEquals(1, broadcasts.size());
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
    assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void anExpandAfterACancelReportsOneCancelledError() throws Exception {
    Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
    seed.key = screenName + "/playlist";
    setPlaylist.accept(seed.build());
    IntentService manager = create();
    // Delivered before the expand, so the expand should stop early; exactly one ERROR with
    // CANCELLED_EXPANDING may be broadcast.
    manager.onStartCommand(action("CANCEL"), 0, 1);

    handle(manager, action("EXPAND").putExtra(EXTRA + "FILENAME", screenName + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

    assertEquals(1, broadcasts.size());
    assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
    assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
  }
}
