/*
 * Each test boots the Colors MIDlet in the headless emulator and takes its canvas. It then drives
 * the canvas with key presses and checks the canvas's fields, reading private fields of its
 * helpers through reflection. keys and field both end by waiting on serially, so each assertion
 * runs only after the queued events or the read have finished on the event thread. Most tests
 * begin with newGame, which detaches the ticker so the board changes only by keys until a test
 * sets ticker.canvas back. fill and tiles write and count the level grid directly, so tests can
 * build exact boards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's Headless host and presses keys as its keypad does.
public class ColorsTest {
   ColorsCanvas c;

   @Before
   public void start() {
      Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/Colors.jad", "Colors"});
      // The canvas is read as soon as main returns, which relies on startApp having already built
      // it.
      c = ((Colors) MIDletBridge.getCurrentMIDlet()).canvas;
   }

   // Runs r on the event thread, where keys and paints run, after the events queued before it.
   static boolean serially(MIDlet m, Runnable r) throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(m).callSerially(() -> { r.run(); done.countDown(); });
      // Returns false if the runnable has not finished within five seconds; field asserts on this,
      // while keys ignores it.
      return done.await(5, TimeUnit.SECONDS);
   }

   // Queues the keys on the event thread and waits until they are handled.
   void keys(String k) throws Exception {
      for (int i = 0; i < k.length(); i++)
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k.charAt(i));
      // The empty runnable works as a barrier: it runs after every key queued above, so returning
      // means all of them were handled.
      serially(c.midlet, () -> { });
   }

   // Read on the event thread, as paint sets Lang's screen to 0 for a moment.
   static Object field(Object o, String name) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      // A one-slot array carries the value out, because a lambda can capture only effectively
      // final locals.
      Object[] v = new Object[1];
      assertTrue(serially(MIDletBridge.getCurrentMIDlet(), () -> {
         // setAccessible above prevents this exception; if it were thrown, v[0] would stay null.
         try { v[0] = f.get(o); } catch (IllegalAccessException e) { }
      }));
      return v[0];
   }

   // Closes the About screen, then New game from the menu.
   void newGame() throws Exception {
      // 1 leaves About, 0 opens the menu, and 888 steps down to the entry that 5 selects.
      keys("10888" + "5");
      c.ticker.canvas = null; // holds the Timer ticks
      // Gives a tick that may already be running time to finish before the test touches the board.
      Thread.sleep(20);
   }

   void fill(int tile) {
      for (int x = 0; x < c.lw; x++)
         for (int y = 0; y < c.lh; y++)
            c.level[x][y] = (byte)tile;
   }

   int tiles() {
      int n = 0;
      for (int x = 0; x < c.lw; x++)
         for (int y = 0; y < c.lh; y++)
            if (c.level[x][y] != 0) n++;
      return n;
   }

   @Test
   public void aboutShowsTextsAndAnyKeyClosesIt() throws Exception {
      assertEquals(1, field(c.lang, "screen"));
      assertEquals("presents COLORS", c.lang.get("PRESENTS"));
      assertTrue(c.lang.get("(C)Zorp").startsWith("COLORS\n5 or fire"));
      assertEquals("Reset", c.lang.get("Reset"));
      keys("7");
      assertEquals(0, field(c.lang, "screen"));
   }

   @Test
   public void menuOpensMovesAndCloses() throws Exception {
      keys("10");
      assertEquals(2, field(c.lang, "screen"));
      // From entry 0, one 2 wraps to 4, and 88 then lands on 1 (4+2 wrapping over five entries),
      // so the menu wraps both ways.
      keys("2");
      assertEquals(4, field(c.lang, "menuit"));
      keys("88");
      assertEquals(1, field(c.lang, "menuit"));
      keys("1");
      assertEquals(0, field(c.lang, "screen"));
   }

   @Test
   public void newGameDealsLevelThree() throws Exception {
      newGame();
      assertEquals(3, c.lev);
      assertEquals(0, c.pont);
      for (int x = 0; x < c.lw; x++)
         for (int y = 0; y < c.lh; y++)
            assertTrue(c.level[x][y] >= 1 && c.level[x][y] <= 3);
      // The cursor starts at the board centre by integer division.
      assertEquals(c.lw / 2, c.plx);
      assertEquals(c.lh / 2, c.ply);
      assertEquals(0, field(c.lang, "screen"));
   }

   @Test
   public void resetKeepsTheLevelAndSavesIt() throws Exception {
      newGame();
      c.lev = 5;
      c.pont = 7;
      // Three steps up from New game reach Reset: the level stays, the score is zeroed and the
      // board is refilled full.
      keys("0222" + "5");
      assertEquals(5, c.lev);
      assertEquals(0, c.pont);
      assertEquals(c.lw * c.lh, tiles());
      RecordStore rs = RecordStore.openRecordStore("ColorsData", false);
      assertArrayEquals(new byte[] {22, 0, 5}, rs.getRecord(c.store.Id));
   }

   @Test
   public void cursorStopsAtTheEdges() throws Exception {
      newGame();
      // Twenty-five presses each way are taken to exceed the board, so the cursor must stop at 0
      // or the last index rather than wrap.
      keys("4444444444444444444444444");
      assertEquals(0, c.plx);
      keys("6666666666666666666666666");
      assertEquals(c.lw - 1, c.plx);
      keys("2222222222222222222222222");
      assertEquals(0, c.ply);
      keys("8888888888888888888888888");
      assertEquals(c.lh - 1, c.ply);
   }

   @Test
   public void fiveRemovesGroupsNotLoneTilesAndTicksSlideToTheCentre() throws Exception {
      newGame();
      int x = c.lw / 2, y = c.lh / 2;
      for (int i = 0; i < c.lw; i++)
         for (int j = 0; j < c.lh; j++)
            c.level[i][j] = (byte)(1 + ((i + j) & 1));
      keys("5");
      assertEquals(c.lw * c.lh, tiles());
      assertEquals(0, c.pont);
      // a plus of five tiles of the centre's colour
      c.level[x + 1][y] = c.level[x][y];
      keys("6" + "5");
      assertEquals(c.lw * c.lh - 5, tiles());
      assertEquals(3, c.pont);
      assertEquals(0, c.level[x + 1][y]);
      // Reattaching the ticker lets the ticks slide tiles into the gaps, keeping the count and
      // leaving the game unfinished.
      c.ticker.canvas = c;
      Thread.sleep(1500);
      assertEquals(c.lw * c.lh - 5, tiles());
      assertTrue(c.level[x + 1][y] != 0 && c.level[x][y] != 0);
      assertFalse(c.kesz);
   }

   @Test
   public void clearedBoardRaisesTheLevel() throws Exception {
      newGame();
      fill(0);
      // Only these two adjacent tiles exist, so removing them empties the board and level 3
      // becomes 4.
      c.level[c.plx][c.ply] = c.level[c.plx - 1][c.ply] = 2;
      keys("5");
      assertEquals(0, tiles());
      assertEquals(4, c.lev);
      assertTrue(c.kesz);
   }

   @Test
   public void stillBoardWithoutPairsFails() throws Exception {
      newGame();
      fill(0);
      c.level[0][0] = 1;
      c.ticker.canvas = c;
      // Polls for up to ten seconds, in 100 ms steps, while the lone tile slides to the cell
      // beside the centre and no pair remains.
      for (int i = 0; i < 100 && !c.kesz; i++) Thread.sleep(100);
      assertTrue(c.kesz);
      assertEquals(1, c.level[c.lw / 2 - 1][c.lh / 2 - 1]);
      assertEquals(3, field(c.lang, "screen"));
      assertEquals("Level failed...", ((String[])field(c.lang, "msg"))[0]);
   }

   @Test
   public void helpPagesAndExitAsks() throws Exception {
      keys("108" + "5");
      assertEquals(3, field(c.lang, "screen"));
      // bnm is read before paging; one 8 must move muil to that value, and 2 must bring it back to
      // 0.
      int page = (Integer)field(c.lang, "bnm");
      keys("8");
      assertEquals(page, field(c.lang, "muil"));
      keys("2");
      assertEquals(0, field(c.lang, "muil"));
      keys("1");
      assertEquals(0, field(c.lang, "screen"));
      keys("0888" + "5");
      assertEquals(5, field(c.lang, "screen"));
      keys("8" + "5");
      assertEquals(0, field(c.lang, "screen"));
      assertSame(c.midlet, MIDletBridge.getCurrentMIDlet());
      // This time the prompt is confirmed, so the emulator no longer runs a Colors MIDlet.
      keys("0" + "5" + "5");
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Colors);
   }

   @Test
   public void soundAndLevelAreReadBackOnRestart() throws Exception {
      newGame();
      keys("02" + "6");
      assertEquals(1, c.lang.menuSel[2]);
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      ColorsCanvas again = ((Colors)MIDletBridge.getCurrentMIDlet()).canvas;
      assertNotSame(c, again);
      assertNull(field(c.store, "store")); // destroyApp closed it
      assertEquals(1, again.lang.menuSel[2]);
      assertEquals(3, again.lev);
   }

   @Test
   public void cheatCodeRaisesTheLevel() throws Exception {
      newGame();
      keys("12312344");
      assertEquals(4, c.lev);
      assertEquals(4, c.store.get(1));
   }

   @Test
   public void levelNineBoardHasNineColoursAndPaints() throws Exception {
      newGame();
      c.lev = 8;
      keys("12312344");
      assertEquals(9, c.lev);
      int seen = 0;
      for (int x = 0; x < c.lw; x++)
         for (int y = 0; y < c.lh; y++)
            seen |= 1 << c.level[x][y];
      // 0x3fe sets bits 1 to 9 (2+4+…+512 = 1022), with bit 0 clear because no cell is empty.
      assertEquals(0x3fe, seen); // the tiles 1 to 9
      // Painting onto an offscreen image of screen size shows that all nine colours draw without
      // throwing.
      c.paint(Image.createImage(c.sw, c.sh).getGraphics());
   }

   @Test
   public void soundOffReleasesThePlayerAndOnMakesOneAgain() throws Exception {
      newGame();
      assertEquals("/b.mid", field(c.snd, "bg"));
      javax.microedition.media.Player p = (javax.microedition.media.Player)field(c.snd, "p");
      assertEquals("audio/midi", p.getContentType());
      // Turning sound off drops the field and closes the old player; the next 6 builds a new one.
      keys("02" + "6");
      assertNull(field(c.snd, "p"));
      assertEquals(javax.microedition.media.Player.CLOSED, p.getState());
      keys("6");
      assertNotNull(field(c.snd, "p"));
      assertNotSame(p, field(c.snd, "p"));
   }
}
