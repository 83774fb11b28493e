/*
 * Runs a tile game on a grid of 8-pixel cells below a 16-pixel score bar. resetgame fills the grid
 * with colours 1..lev. The keys move a cursor, and Step clears the connected same-colour group
 * under it through the flood fill del. timer pulls the remaining tiles one cell per call toward
 * the centre, and reports failure when no two equal tiles touch. paint draws the grid, cursor,
 * score and level from the same fields. run is cleared while timer or the play keys change the
 * board, and both return early when it is false; it starts false, so play keys do nothing until
 * resetgame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class ColorsCanvas extends Canvas {
	MIDlet midlet;
	Display dpy;
	Random rand;
	Sound snd;
	Lang lang;
	Storage store;
	Timer ticker;

	/**
	 * Row 2 has two labels; lang.menuSel[2] holds which one is chosen and is saved in storage slot
	 * 0.
	 */
	static final String[][] menu = {
		{"Reset"},
		{"Help"},
		{"<Sound on>", "<Sound off>"},
		{"New game"},
		{"Exit"}
	};
	static final String[] yesno = {"Yes", "No"};

	Image[] item;
	/**
	 * lw and lh are the grid size in cells, sx and sy the grid's pixel origin, plx and ply the
	 * cursor cell, lev the number of colours, pont the score.
	 */
	int sw, sh, lw, lh, sx, sy, plx, ply, lev, pont;
	int cht = 0; // cheatcodes
	Image num;
	Image bg;
	byte[][] level;
	boolean run = false;
	/**
	 * Set once the board is cleared or no move is left; it stops timer, the cursor frame and the
	 * play keys.
	 */
	boolean kesz = false;

	public ColorsCanvas(MIDlet m) {
		midlet = m;
		dpy = Display.getDisplay(midlet);
		rand = new Random();
		lang = new Lang(midlet, this, menu);
		snd = new Sound();

		store = new Storage("ColorsData", 2);
		// Slot 1 holds the level and is given 4 before open(); slot 0 holds the sound choice.
		store.set(1, (byte)4, false); // defaults
		store.open();
		lang.menuSel[2] = store.get(0);
		snd.mute(lang.menuSel[2] == 1);
		lev = store.get(1);

		sw = getWidth();
		sh = getHeight();
		// Example: a 130x160 screen gives lw=16, lh=18, sx=1 (half the 2 spare pixels) and sy=16,
		// leaving the top 16 pixels for the score.
		lw = sw>>3;
		lh = (sh-16)>>3;
		sx = (sw&7) >>1;
		sy = ((sh&7)>>1) + 16;
		// Cursor starts off the grid; resetgame places it.
		plx = -2; ply = -2;
		level = new byte[lw][lh];
		for (int y1 = 0; y1 < lw; y1++)
			for (int y2 = 0; y2 < lh; y2++)
				level[y1][y2] = 0;

		try {
			// Image k is the tile for cell value k, with 0 an empty cell, so lev must stay at most
			// 9; a failed load ends the MIDlet.
			String lst = "0123456789";
			item = new Image[lst.length()];
			for (int y = 0; y < lst.length(); y++)
				item[y] = Image.createImage("/"+lst.charAt(y)+".png");
			num = Image.createImage("/num.png");
			bg = Image.createImage("/bg.png");
		} catch (Exception e) { midlet.notifyDestroyed(); }

		pont = 88888;
		ticker = new Timer(this);
		ticker.start();
	}

	public int random(int max) {
		// Gives 0..max-1 as the absolute value of the remainder; max must not be 0.
		int m = rand.nextInt() % max;
		if(m < 0)
			return -m;
		else
			return m;
	}

	public void resetgame() {
		kesz = false;
		// Saves the level so the next start resumes it.
		store.set(1, (byte)lev, true);
		plx = lw>>1; ply = lh>>1;
		for (int y1 = 0; y1 < lw; y1++) {
			for (int y2 = 0; y2 < lh; y2++) {
				// Values 1..lev; with lev=4 each cell gets one of four colours.
				level[y1][y2] = (byte)(1+random(lev));
			}
		}
		repaint();
		run=true;
		snd.play("/b.mid", true);
	}

	public void paint(Graphics g) {
		if(lang.Screen(g))
			return;

		g.setColor(0x00002a);
		g.fillRect(0, 0, sw, sh);
		g.drawImage(bg, sw/2, sh/2, Graphics.VCENTER|Graphics.HCENTER);

		for (int y1=0; y1<lw; y1++)
			for (int y2=0; y2<lh; y2++)
				g.drawImage(item[level[y1][y2]], sx+(y1<<3), sy+(y2<<3), Graphics.LEFT|Graphics.TOP);

		g.setColor(0xffffff);
		if(!kesz) g.drawRect(sx+(plx<<3)-1, sy+(ply<<3)-1, 8, 8);

		// score
		g.setClip(2, 2, 8, 13);
		// num holds digit glyphs 8 pixels apart; an 8x13 clip with the image shifted left by
		// digit*8 shows one digit, e.g. pont=12345 draws it at x=-6, so its columns 8..15 fill the
		// box at x=2.
		g.drawImage(num, 2-(pont/10000%10)*8, 2, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, sw, sh);
		g.setClip(12, 2, 8, 13);
		g.drawImage(num, 12-(pont/1000%10)*8, 2, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, sw, sh);
		g.setClip(22, 2, 8, 13);
		g.drawImage(num, 22-(pont/100%10)*8, 2, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, sw, sh);
		g.setClip(32, 2, 8, 13);
		g.drawImage(num, 32-(pont/10%10)*8, 2, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, sw, sh);
		g.setClip(42, 2, 8, 13);
		g.drawImage(num, 42-(pont%10)*8, 2, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, sw, sh);
		// level
		g.setClip(sw-10, 2, 8, 13);
		// Only the last digit of lev is shown.
		g.drawImage(num, sw-10-(lev%10)*8, 2, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, sw, sh);

	}

	int del(int x1, int x2, byte es) {
		// Testing with == is enough, as each call moves one cell from a cell inside the grid.
		if ( (x1 < 0) || (x2 < 0) || (x1 == lw) || (x2 == lh) ) return 0;
		if (level[x1][x2] != es) return 0;
		// Clearing before recursing stops a cell being counted twice; the result is the size of
		// the group of colour es holding the start cell, and all of it is left 0.
		level[x1][x2] = 0;
		return del(x1-1, x2, es)+del(x1+1, x2, es)+del(x1, x2-1, es)+del(x1, x2+1, es)+1;
	}

	public void timer() {
		if ( !run || kesz ) return;
		run = false;

		int stopper;
		int y1, y2;
		stopper = 1;

		// Each quadrant is scanned outward from the centre, moving a tile one cell toward it:
		// diagonal first, then vertical, then horizontal. The target cell was already scanned, so
		// a tile moves at most one cell per call, and the bounds tests keep tiles from crossing
		// the centre lines.
		for (int x1 = lw/2; x1 < lw; x1++) {
			for (int x2 = lh/2; x2 < lh; x2++) {
				if (level[x1][x2] != 0) {
					if (x1 > lw/2 && x2 > lh/2 && level[x1-1][x2-1] == 0) {
						level[x1-1][x2-1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x2 > lh/2 && level[x1][x2-1] == 0) {
						level[x1][x2-1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x1 > lw/2 && level[x1-1][x2] == 0) {
						level[x1-1][x2] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					}
				}
			}
			for (int x2 = lh/2-1; x2 >= 0; x2--) {
				if (level[x1][x2] != 0) {
					if (x1 > lw/2 && x2 < lh/2-1 && level[x1-1][x2+1] == 0) {
						level[x1-1][x2+1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x2 < lh/2-1 && level[x1][x2+1] == 0) {
						level[x1][x2+1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x1 > lw/2 && level[x1-1][x2] == 0) {
						level[x1-1][x2] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					}
				}
			}
		}


		// Left half mirrors the right, stepping toward higher x.
		for (int x1 = lw/2-1; x1 >= 0; x1--) {
			for (int x2 = lh/2; x2 < lh; x2++) {
				if (level[x1][x2] != 0) {
					if (x1 < lw/2-1 && x2 > lh/2 && level[x1+1][x2-1] == 0) {
						level[x1+1][x2-1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x2 > lh/2 && level[x1][x2-1] == 0) {
						level[x1][x2-1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x1 < lw/2-1 && level[x1+1][x2] == 0) {
						level[x1+1][x2] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					}
				}
			}

			for (int x2 = lh/2-1; x2 >= 0; x2--) {
				if (level[x1][x2] != 0) {
					if (x1 < lw/2-1 && x2 < lh/2-1 && level[x1+1][x2+1] == 0) {
						level[x1+1][x2+1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x2 < lh/2-1 && level[x1][x2+1] == 0) {
						level[x1][x2+1] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					} else if (x1 < lw/2-1 && level[x1+1][x2] == 0) {
						level[x1+1][x2] = level[x1][x2];
						level[x1][x2] = 0;
						stopper = 0;
					}
				}
			}
		}
		repaint();


		// Only when nothing moved: look for two equal non-empty neighbours, across then down; if
		// there are none, the level is failed.
		if (stopper != 0) {
			for (y1 = 0; y1 < lw-1; y1++) {
				for (y2 = 0; y2 < lh; y2++) {
					if ((level[y1][y2] != 0) && (level[y1][y2] == level[y1+1][y2]))
						stopper = 0;
				}
			}
			if (stopper != 0) {
				for (y1 = 0; y1 < lw; y1++) {
					for (y2 = 0; y2 < lh-1; y2++) {
						if ((level[y1][y2] != 0) && (level[y1][y2] == level[y1][y2+1]))
							stopper = 0;
					}
				}
			}
			if (stopper != 0) {
				kesz = true;
				lang.msgBox("Level failed...", 0xc000);
			}
		}
		run = true;
	}

	public void Step() {
		int removed;
		// del clears even a lone cell, so a group of 1 is put back and scores nothing.
		byte es = level[plx][ply];
		if (es != 0) {
			removed = del(plx, ply, es);
			if (removed > 1) {
				// A group of 2 adds 0 to the score, a group of 5 adds 3.
				pont = pont + removed - 2;
				kesz = true;
				for (int y2 = 0; y2 < lw; y2++) {
					for (int y3 = 0; y3 < lh; y3++) {
						if (level[y2][y3] != 0)
							kesz = false;
					}
				}
				// Board empty: one more colour next time, capped at 9 to match the ten tile
				// images.
				if (kesz) {
					lev++;
					if(lev == 10)
						lev--;
				}
			} else level[plx][ply] = es;
		}
	}

	public void keyPressed(int kc) {
		// 0 to 4 are menu rows; 100 and 101 are the Yes and No answers from the exit dialog opened
		// with base 100; other results fall through to the play keys.
		switch(lang.menuCommand(kc, getGameAction(kc))) {
			case -1: return;
			case 0:
				// Reset zeroes the score but keeps the level.
				pont = 0;
				resetgame();
				lang.menuOff();
				return;
			case 1:
				lang.msgBox(lang.get("(C)Zorp"), 0xc0c040);
				return;
			case 2:
				snd.mute(lang.menuSel[2] == 1);
				store.set(0, (byte)lang.menuSel[2], true);
				repaint();
				return;
			case 3:
				lev = 3;
				pont = 0;
				resetgame();
				lang.menuOff();
				return;
			case 4:
				lang.dialogBox("Are You sure?", yesno, 100, 0x20a010);
				return;
			case 100:
				this.midlet.notifyDestroyed();
				return;
			case 101:
				lang.menuOff();
				return;
		}

		if (kc == '0') {
			lang.menuOn();
		}
		// The menu handling above works even while the board is busy or finished.
		if (!run || kesz) return;
		run = false;

		// Each key pushes a 4-bit code into cht, which keeps the last eight; keys without a code
		// push 0.
		cht = cht << 4;
		switch(kc) {
			case Canvas.KEY_NUM1: cht|=1; break;
			case Canvas.KEY_NUM2: if (ply > 0) ply--; cht|=2; break;
			case Canvas.KEY_NUM3: cht|=3; break;
			case Canvas.KEY_NUM4: if (plx > 0) plx--; cht|=4; break;
			case Canvas.KEY_NUM5: Step(); cht|=5; break;
			case Canvas.KEY_NUM6: if (plx < lw-1) plx++; cht|=6; break;
			case Canvas.KEY_NUM8: if (ply < lh-1) ply++; cht|=8; break;
			case Canvas.KEY_POUND: // #
			case Canvas.KEY_STAR: // *
				lang.menuOn();
				break;
			default:
				switch(getGameAction(kc)) {
					case Canvas.UP: if (ply > 0) ply--; break;
					case Canvas.LEFT: if (plx > 0) plx--; break;
					case Canvas.RIGHT: if (plx < lw-1) plx++; break;
					case Canvas.DOWN: if (ply < lh-1) ply++; break;
					case Canvas.FIRE: Step(); break;
				}
		}

		// Matches the keys 1 2 3 1 2 3 4 4, which raise the level (at most 9) and deal a new
		// board.
		if(cht==0x12312344) {
			if((++lev)==10)
				lev--;
			resetgame();
		}

		repaint();
		run = true;
	}
}
