/*
 * Draws every screen of the game on a 128x128 full-screen canvas and passes key events to
 * Selection. All images sit in static fields. loadStateImages loads one stage per call, chosen by
 * GameLoop.frame, and cuts sub-images out of sheets held in baseImage, which later stages replace.
 * paint picks a branch by GameLoop.state: scene and transition states go through drawScene, play
 * states draw the board each frame, and message states go through drawTextBox. needsRedraw limits
 * the full-background draws so that later frames repaint only the changing regions.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
	private static Image backgroundImage;
	private static Image baseImage;
	private static Image pieceImage;
	private static Image elevatorImage;
	private static Image resultImage;
	private static Image bonusImage;
	private static Image handImage;
	/**
	 * robotFrames is indexed by GameLoop.selected and drawn at frameX/frameY. spriteFrames is
	 * indexed by item type, piece lastPosition and unlockIndex.
	 */
	private static Image[] robotFrames = new Image[7];
	private static Image[] spriteFrames = new Image[10];
	private static Image[] playerFrames = new Image[3];
	private static Image[] digitImages = new Image[10];
	private static Image[] arrowImages = new Image[2];
	private static Image[] textImages = new Image[7];
	private static Image[] stepImages = new Image[4];
	private static Item currentSprite;
	private static int elapsedSeconds, blinkTicks;
	/**
	 * Top-left positions of the seven robotFrames, indexed by GameLoop.selected.
	 */
	private static final int[] frameX = {50, 75, 50, 30, 30, 30, 73}, frameY = {30, 51, 75, 51, 2, 96, 96};
	/**
	 * Slot corners for pieces; only state 11 reaches the fifth entry (63,109).
	 */
	private static final int[] slotX = {30, 75, 30, 75, 63}, slotY = {30, 30, 75, 75, 109};
	private static final int[] tooltipX = {26, 60, 19, 99, 23, 60, 93}, tooltipY = {6, 18, 58, 58, 106, 99, 110};
	/**
	 * Nine gauge cells; in state 22, (x-60)/14 and (y-52)/14 turn each into a 0..2 column and row,
	 * e.g. entry 5 (88,66) gives column 2, row 1.
	 */
	private static final int[] gaugeX = {60, 88, 88, 60, 74, 88, 74, 60, 74}, gaugeY = {52, 52, 80, 80, 52, 66, 80, 66, 66};
	private static final int[] wobbleOffsets = {0, 1, 2, 3, 3, 2, 1, 0, -1, -2, -2, -1};
	/**
	 * Set true to force a full redraw of the current screen; the paint branches that use it clear
	 * it once they have drawn.
	 */
	public static boolean needsRedraw = true;
	public static boolean showBonusOne;
	public static boolean showBonusTwo;
	/**
	 * Starts at -2; play paint consumes values of 0 or more once, so 4 sets showBonusOne, 5 or
	 * more sets showBonusTwo, and then it resets to -1.
	 */
	public static int pendingEvent = -2;
	
	/**
	 * Loads the first background; on failure the exception is printed and backgroundImage stays
	 * null.
	 */
	public GameCanvas() {
		try {
			backgroundImage = Image.createImage("/s.png");
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	public static void loadStateImages() {
		try {
			// Each call runs just the stage named by GameLoop.frame, so stages that cut from
			// baseImage must run after the stage that loads their sheet and before the next one
			// replaces it.
			switch (GameLoop.frame) {
				case 0:
					elevatorImage = Image.createImage("/c.png");
					handImage = Image.createImage("/d.png");
					break;
				case 1:
					baseImage = Image.createImage("/c4.png");
					break;
				case 2:
					// Each frame is a new mutable image with the sheet drawn at a negative offset,
					// so the wanted region lands at the origin; e.g. robotFrames[1] is the 23x26
					// region starting at (25,46).
					robotFrames[0] = Image.createImage(28, 23);
					robotFrames[0].getGraphics().drawImage(baseImage, -25, 0, Graphics.LEFT | Graphics.TOP);
					robotFrames[1] = Image.createImage(23, 26);
					robotFrames[1].getGraphics().drawImage(baseImage, -25, -46, Graphics.LEFT | Graphics.TOP);
					robotFrames[2] = Image.createImage(28, 23);
					robotFrames[2].getGraphics().drawImage(baseImage, -25, -23, Graphics.LEFT | Graphics.TOP);
					robotFrames[3] = Image.createImage(23, 26);
					robotFrames[3].getGraphics().drawImage(baseImage, -25, -72, Graphics.LEFT | Graphics.TOP);
					robotFrames[4] = Image.createImage(25, 30);
					robotFrames[4].getGraphics().drawImage(baseImage, 0, -60, Graphics.LEFT | Graphics.TOP);
					robotFrames[5] = Image.createImage(25, 30);
					robotFrames[5].getGraphics().drawImage(baseImage, 0, -30, Graphics.LEFT | Graphics.TOP);
					robotFrames[6] = Image.createImage(25, 30);
					robotFrames[6].getGraphics().drawImage(baseImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					break;
				case 3:
					baseImage = Image.createImage("/c2.png");
					break;
				case 4:
					// Same cutting on the second sheet: all four images come from row 31, at x =
					// 36, 42, 53 and 64.
					pieceImage = Image.createImage(6, 9);
					pieceImage.getGraphics().drawImage(baseImage, -36, -31, Graphics.LEFT | Graphics.TOP);
					arrowImages[0] = Image.createImage(11, 9);
					arrowImages[0].getGraphics().drawImage(baseImage, -42, -31, Graphics.LEFT | Graphics.TOP);
					arrowImages[1] = Image.createImage(11, 9);
					arrowImages[1].getGraphics().drawImage(baseImage, -53, -31, Graphics.LEFT | Graphics.TOP);
					bonusImage = Image.createImage(29, 10);
					bonusImage.getGraphics().drawImage(baseImage, -64, -31, Graphics.LEFT | Graphics.TOP);
					break;
				case 5:
					baseImage = Image.createImage("/c3.png");
					// Counts i down from 3 to 0, cutting four 23x23 tiles laid side by side, with
					// tile i taken from x = i*23.
					for (int i = 4; --i >= 0;) {
						stepImages[i] = Image.createImage(23, 23);
						stepImages[i].getGraphics().drawImage(baseImage, -i * 23, 0, Graphics.LEFT | Graphics.TOP);
					}
					break;
				case 6:
					for (int i = 3; --i >= 0;)
						playerFrames[i] = Image.createImage("/p".concat(i + ".png"));
					break;
				case 7:
					for (int i = 10; --i >= 0;)
						spriteFrames[i] = Image.createImage("/s".concat(i + ".png"));
					break;
				case 8:
					// Frees unreferenced images before the font is loaded.
					System.gc();
					BitmapFont.loadFontWithWidths(".,!_#£$%^&", new byte[] {5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 5, 4, 8, 5, 5, 5,
							5, 5, 5, 6, 5, 5, 8, 5, 6, 2, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 5, 4, 8, 5, 5, 5, 5, 5, 5,
							6, 5, 5, 8, 5, 6, 4, 4, 2, 2, 5, 2, 5, 3, 5, 5, 5});
					break;
				case 9:
					// The last stage swaps in new background and overlay sheets and renders digits
					// 0..9 in white for the score, tooltips and gauge.
					backgroundImage = Image.createImage("/t.png");
					baseImage = Image.createImage("/r.png");
					for (int i = 10; --i >= 0;)
						digitImages[i] = BitmapFont.renderString(Integer.toString(i), 0xffffff);
					// falls through: loading is finished
				case 10:
					needsRedraw = true;
					if (GameLoop.state != 21)
						GameLoop.state = 0;
					GameLoop.frame = -1;
					break;
			}
		} catch (Exception e) {
			// An exception ends only the current stage; GameLoop.frame is left unchanged by this
			// method.
			e.printStackTrace();
		}
	}
	/**
	 * Replaces backgroundImage with "/<s>.png"; if loading fails, the previous image stays.
	 */
	public static void loadBackground(String s) {
		System.gc();
		try {
			backgroundImage = Image.createImage("/".concat(s + ".png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as loadBackground but for baseImage.
	 */
	public static void loadOverlay(String s) {
		System.gc();
		try {
			baseImage = Image.createImage("/".concat(s + ".png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Renders each label of menu i into textImages[j], colour chosen by whether the first
	 * character is lowercase; needs non-empty labels and at most seven items. Menu 4 instead gets
	 * one fixed label at index 0, which drawScene shows as the level banner.
	 */
	public static void loadMenuLabels(int i) {
		if (i != 4) {
			for (int j = GameLoop.menus[i].items.length; --j >= 0;) {
				char[] cs = GameLoop.menus[i].items[j].toCharArray();
				if (Character.isLowerCase(cs[0]))
					textImages[j] = BitmapFont.renderChars(cs, 16766703);
				else
					textImages[j] = BitmapFont.renderChars(cs, 7046284);
			}
		} else
			textImages[0] = BitmapFont.renderChars("LEVEL_CLEAR".toCharArray(), 7046284);
	}
	
	/**
	 * Collects garbage on every press, then passes both the game action and the raw key code on.
	 */
	public void keyPressed(int keycode) {
		System.gc();
		Selection.setKey(getGameAction(keycode), keycode);
	}
	public void keyReleased(int keycode) {
		Selection.clearKey(getGameAction(keycode), keycode);
	}
	public void paint(Graphics g) {
		// Each paint starts in white, so fillRect calls that set no colour of their own draw
		// white.
		g.setColor(0xffffff);
		switch (GameLoop.state) {
			case 0:
			case 1:
			case 5:
			case 9:
			case 13:
				// Still scenes: the scene of returnState is drawn with no offset.
				drawScene(GameLoop.returnState, g, 0);
				return;
			case 3:
				// Transition: the old scene is drawn at offset frame and the new one 128 rows away
				// on the side given by direction; e.g. direction 1 and frame 40 put the old scene
				// at y=40 and the new one at y=-88.
				drawScene(GameLoop.returnState, g, GameLoop.frame);
				if (GameLoop.direction > 0)
					drawScene(GameLoop.targetState, g, GameLoop.frame - 128);
				else
					drawScene(GameLoop.targetState, g, GameLoop.frame + 128);
				return;
			case 2:
			case 7:
			case 8:
			case 11: {
				if (needsRedraw)
					needsRedraw = false;
				if (pendingEvent > -1) {
					if (pendingEvent == 4)
						showBonusOne = true;
					else if (pendingEvent >= 5)
						showBonusTwo = true;
					pendingEvent = -1;
				}
				int i;
				// The board is redrawn in full every frame, so needsRedraw has no effect on this
				// branch beyond being cleared.
				g.drawImage(baseImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				if ((i = GameLoop.selected) >= 0) {
					g.drawImage(robotFrames[i], frameX[i], frameY[i], Graphics.LEFT | Graphics.TOP);
				}
				for (i = 4; --i >= 0;) {
					// Maps the piece timer to a step tile: negative t gives t+4, otherwise 10-t,
					// capped at 4. E.g. t=-3 gives tile 0, t=8 gives tile 1, t=3 gives 7 and is
					// capped to tile 3, while t=10 or t=-4 give 0 and draw the piece instead.
					int j = GameLoop.pieces[i].timer;
					if ((j = j < 0 ? j + 4 : 10 - j) > 4)
						j = 4;
					if (j > 0) {
						g.drawImage(stepImages[j - 1], slotX[i], slotY[i], Graphics.LEFT | Graphics.TOP);
						continue;
					}
					// A resting piece shows its sprite 9 px inside its slot, but not in state 8.
					if (GameLoop.pieces[i].lastPosition >= 0 && GameLoop.state != 8) {
						g.drawImage(spriteFrames[GameLoop.pieces[i].lastPosition], slotX[i] + 9, slotY[i] + 9, Graphics.LEFT | Graphics.TOP);
					}
				}
				// The two-digit score shows only on score levels, flags 20..23. The tens digit is
				// right-aligned to x=64 and the units start at 65, so a score above 99 shows its
				// last two digits.
				if (GameLoop.flags > 19 && GameLoop.flags < 24) {
					g.fillRect(58, 58, 13, 9);
					g.setColor(16777215);
					g.drawImage(digitImages[(GameLoop.score / 10) % 10], 64 - digitImages[(GameLoop.score / 10) % 10].getWidth(), 59, Graphics.LEFT | Graphics.TOP);
					g.drawImage(digitImages[GameLoop.score % 10], 65, 59, Graphics.LEFT | Graphics.TOP);
				}
				// The falling item is drawn at its own position. Once it passes x=42 the queue
				// trails it 9 px apart, starting 9 px to its right; otherwise the queue sits from
				// x=51, row 5.
				if (Dispenser.active) {
					currentSprite = Dispenser.current;
					g.drawImage(spriteFrames[currentSprite.type], currentSprite.x, currentSprite.y, Graphics.LEFT | Graphics.TOP);
					if (Dispenser.current.x > 42)
						for (int j = Dispenser.queueSize; --j >= 0;)
							g.drawImage(spriteFrames[Dispenser.queue[j]], currentSprite.x + 9 + j * 9, 5, Graphics.LEFT | Graphics.TOP);
					else
						for (int j = Dispenser.queueSize; --j >= 0;)
							g.drawImage(spriteFrames[Dispenser.queue[j]], 51 + j * 9, 5, Graphics.LEFT | Graphics.TOP);
				} else {
					for (int j = Dispenser.queueSize; --j >= 0;)
						g.drawImage(spriteFrames[Dispenser.queue[j]], 51 + j * 9, 5, Graphics.LEFT | Graphics.TOP);
				}
				// Items on the merge track carry their own coordinates.
				for (int j = GameLoop.mergeTrack.itemCount; --j >= 0;) {
					currentSprite = GameLoop.mergeTrack.slots[j];
					g.drawImage(spriteFrames[currentSprite.type], currentSprite.x, currentSprite.y, Graphics.LEFT | Graphics.TOP);
				}
				if (GameLoop.tooltipsOn) {
					// Seven tooltip boxes of 9x11 with a coloured border and a white 7x9 inside.
					// The digit is j+1, raised by one for j>1 and again for j>2, giving
					// 1,2,4,6,7,8,9. Only the first box insets its digit 3 px instead of 2.
					for (int j = 0; j < 7; j++) {
						int k = j + 1, l = 2;
						if (j == 0)
							l++;
						if (j > 1)
							k++;
						if (j > 2)
							k++;
						g.setColor(534850);
						g.fillRect(tooltipX[j], tooltipY[j], 9, 11);
						g.setColor(0xffffff);
						g.fillRect(tooltipX[j] + 1, tooltipY[j] + 1, 7, 9);
						g.drawImage(digitImages[k], tooltipX[j] + l, tooltipY[j] + 2, Graphics.LEFT | Graphics.TOP);
					}
					g.drawImage(bonusImage, 0, 118, Graphics.LEFT | Graphics.TOP);
				}
				// Each of the four pieces holds up to eight item slots; empty slots are null.
				for (i = 4; --i >= 0;)
					for (int j = 8; --j >= 0;)
						if ((currentSprite = GameLoop.pieces[i].items[j]) != null) {
							g.drawImage(spriteFrames[currentSprite.type], currentSprite.x, currentSprite.y, Graphics.LEFT | Graphics.TOP);
						}
				switch (GameLoop.state) {
					// State 8 overlays playerFrames[frame] on every occupied slot while frame is
					// 0..2.
					case 8:
						for (i = 4; --i >= 0;)
							if (GameLoop.pieces[i].lastPosition >= 0 && GameLoop.frame < 3) {
								g.drawImage(playerFrames[GameLoop.frame], slotX[i] + 5, slotY[i] + 5, Graphics.LEFT | Graphics.TOP);
							}
						break;
					// State 11 checks five pieces, including the fifth slot, and overlays those
					// whose lastPosition differs from targetPosition.
					case 11:
						for (i = 5; --i >= 0;)
							if (GameLoop.pieces[i].lastPosition != GameLoop.pieces[i].targetPosition && GameLoop.frame < 3) {
								g.drawImage(playerFrames[GameLoop.frame], slotX[i] + 5, slotY[i] + 5, Graphics.LEFT | Graphics.TOP);
							}
				}
				break;
			}
			case 4:
				drawTimeResults(g);
				break;
			case 10:
			case 12:
			case 17:
				// Menu index: state 12 -> 1, state 10 -> 2, state 17 -> 5
				int i = 1;
				if (GameLoop.state == 17)
					i = 4;
				if (GameLoop.state != 12)
					i++;
				// The box and, for menus 1 and 2, a "MENU" header bar are drawn only on a full
				// redraw; the header sits at y=38 for menu 1 and y=34 for menu 2.
				if (needsRedraw) {
					needsRedraw = false;
					drawTextBox(GameLoop.menus[i].items, g, 0);
					if (i < 3) {
						g.setColor(0);
						g.fillRect(0, 38 - ((i - 1) << 2), 128, 8);
						g.drawImage(BitmapFont.renderString("MENU", 0), 52, 38 - ((i - 1) << 2), Graphics.LEFT | Graphics.TOP);
						g.setColor(0xffffff);
					}
				}
				// Clips to the label rows, whose top is (128 - 8n + 1)/2 for n items; e.g. n=4
				// gives rows 48..78.
				g.setClip(0, (128 - (GameLoop.menus[i].items.length << 3) + 1) >> 1, 128, (GameLoop.menus[i].items.length << 3) - 1);
				for (int j = GameLoop.menus[i].items.length; --j >= 0;) {
					int k = textImages[j].getWidth();
					// The selected row gets a glyph on each side of its centred label. Other rows
					// are painted white there to erase markers from an earlier selection, except
					// row 0 in menus below 5 and rows 0..3 in menu 5.
					if (j == GameLoop.menus[i].selected) {
						g.drawImage(BitmapFont.renderChar('.', 0xffffff), ((128 - k) >> 1) - 5, ((128 - (GameLoop.menus[i].items.length << 3) + 1) >> 1) + (j << 3),
								Graphics.LEFT | Graphics.TOP);
						g.drawImage(BitmapFont.renderChar('z', 0xffffff), ((128 + k) >> 1) + 1, ((128 - (GameLoop.menus[i].items.length << 3) + 1) >> 1) + (j << 3),
								Graphics.LEFT | Graphics.TOP);
					} else if ((i < 5 && j > 0) || j > 3) {
						g.fillRect(((128 - k) >> 1) - 5, ((128 - (GameLoop.menus[i].items.length << 3) + 1) >> 1) + (j << 3), 5, 7);
						g.fillRect(((128 + k) >> 1) + 1, ((128 - (GameLoop.menus[i].items.length << 3) + 1) >> 1) + (j << 3), 5, 7);
					}
				}
				break;
			case 14:
				drawTextBox(new String[] {"after generating", "the final power", "unitJ you throw", "the activation",
						"lever and bring", "your robotic", "creation to life", "mwah ha ha ha#"}, g, 1);
				g.setColor(0);
				g.fillRect(0, 0, 128, 45);
				g.fillRect(0, 160, 128, 48);
				break;
			case 15:
				// The dark screen and overlay are drawn once; after that only the band from y=44
				// is repainted.
				if (needsRedraw) {
					needsRedraw = false;
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(baseImage, 0, 25, Graphics.LEFT | Graphics.TOP);
				}
				g.setColor(16773103);
				g.fillRect(0, 44, 128, 58);
				// A 59-px clip window enters from the right at x=128-frame/2 and shows sheet
				// column (frame/4)%4. E.g. frame=100 gives clip x=78, column 1, image x=19.
				g.setClip(128 - (GameLoop.frame >> 1), 44, 59, 52);
				g.drawImage(baseImage, 128 - (GameLoop.frame >> 1) - ((GameLoop.frame >> 2) % 4) * 59, 25, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 66, 128, 36);
				// The background scrolls with period 180 and is drawn twice, 180 px apart, so the
				// strip has no gap.
				g.drawImage(backgroundImage, GameLoop.frame % 180, 68, Graphics.LEFT | Graphics.TOP);
				g.drawImage(backgroundImage, (GameLoop.frame % 180) - 180, 68, Graphics.LEFT | Graphics.TOP);
				break;
			case 16:
				drawTextBox(new String[] {"designed and", "developed by", "cogwheel games", "cogwheelgamesjexample", "copyright 2002",
						"cogwheel games", "all rights", "reserved"}, g, 0);
				break;
			case 19:
				drawTextBox(new String[] {"move the lift left", "and right to ", "select a level", "using the 4 and 6",
						"or menu scroll", "keysj the level", "goal is shown at", "the bottom of the", "screenj"}, g, 1);
				break;
			case 18:
				drawTextBox(new String[] {"move the lift up", "and down to", "select a floor", "using the 2 and 8",
						"or menu scroll", "keysj press 5 or", "menu to selectj"}, g, 1);
				break;
			case 20:
				drawTextBox(new String[] {"sorryJ you do", "not have the", "required shapes"}, g, 1);
				break;
			case 21:
				drawTextBox(new String[] {"phone memory is", "fullj progress and", "times will not be", "storedj"}, g, 1);
				break;
			case 22:
				// First frame: background plus a 3x3 grid of 3x3 squares covering x 56..67, y
				// 64..75. Frames 0..8 each reveal one square through a clip; e.g. frame 5 maps
				// gauge cell (88,66) to (64,68).
				if (needsRedraw) {
					needsRedraw = false;
					g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					g.setColor(7046292);
					for (int j = 3; --j >= 0;)
						for (int k = 3; --k >= 0;)
							g.fillRect(56 + (j << 2), 64 + (k << 2), 3, 3);
				} else if (GameLoop.frame >= 0 && GameLoop.frame < 9) {
					g.setClip(56 + ((gaugeX[GameLoop.frame] - 60) / 14) * 4, 64 + ((gaugeY[GameLoop.frame] - 52) / 14) * 4, 3, 3);
					g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				break;
		}
	}
	/**
	 * yPosition shifts the scene vertically so transitions can slide it.
	 */
	private void drawScene(int state, Graphics g, int yPosition) {
		switch (state) {
			case 0:
			case 1:
				if (needsRedraw) {
					needsRedraw = false;
					g.drawImage(backgroundImage, 0, yPosition, Graphics.LEFT | Graphics.TOP);
					// Menu panel: three labels from textImages, so loadMenuLabels(0) must have
					// run; the selected one gets a filled bar behind it.
					if (state == 1) {
						g.setColor(11382189);
						g.fillRect(36, 86 + yPosition, 57, 2);
						g.setColor(7046284);
						g.fillRect(36, 88 + yPosition, 57, 34);
						g.setColor(4872803);
						g.fillRect(36, 122 + yPosition, 57, 2);
						g.setColor(16766703);
						for (int j = 3; --j >= 0;) {
							if (j == GameLoop.menus[0].selected) {
								g.fillRect((128 - textImages[j].getWidth() - 2) >> 1, 90 + yPosition + j * 10, textImages[j].getWidth() + 2, 9);
							}
							g.drawImage(textImages[j], (128 - textImages[j].getWidth()) >> 1, 91 + yPosition + j * 10, Graphics.LEFT | Graphics.TOP);
						}
						g.setColor(0xffffff);
					}
				}
				if (GameLoop.state == 0)
					g.drawImage(bonusImage, 1, 117, Graphics.LEFT | Graphics.TOP);
				// Animation column i stays 0 during a transition. Otherwise the 63x11 strip is
				// restored from the background and i becomes (frame/2)%4.
				int i = 0;
				if (GameLoop.state != 3) {
					g.setClip(27, 26, 63, 11);
					g.drawImage(backgroundImage, 0, yPosition, Graphics.LEFT | Graphics.TOP);
					i = ((GameLoop.frame >> 1) % 4);
				}
				// Three 11x11 windows at x = 27, 53, 79 each show column i of the handImage strip,
				// shifted by i*11.
				for (int j = 3; --j >= 0;) {
					int k = 27 + 26 * j;
					g.setClip(k, 26 + yPosition, 11, 11);
					g.drawImage(handImage, k - i * 11, 26 + yPosition, Graphics.LEFT | Graphics.TOP);
				}
				// Resets the clip to the full screen for later drawing.
				g.setClip(0, 0, 128, 128);
				break;
			case 2:
				g.drawImage(baseImage, 0, yPosition, Graphics.LEFT | Graphics.TOP);
				for (int j = 4; --j >= 0;) {
					if (GameLoop.direction > 0)
						g.drawImage(spriteFrames[GameLoop.pieces[j].lastPosition], slotX[j] + 9, slotY[j] + 9 + yPosition, Graphics.LEFT | Graphics.TOP);
				}
				break;
			case 9:
				g.drawImage(backgroundImage, 0, yPosition, Graphics.LEFT | Graphics.TOP);
				// The elevator sits at x = selected*14 + 9, plus frame while it moves in state 5.
				if (GameLoop.state == 5)
					g.drawImage(elevatorImage, GameLoop.menus[4].selected * 14 + GameLoop.frame + 9, 10, Graphics.LEFT | Graphics.TOP);
				else
					g.drawImage(elevatorImage, GameLoop.menus[4].selected * 14 + 9, 10 + yPosition, Graphics.LEFT | Graphics.TOP);
				g.setColor(7046284);
				// Each requirements entry minus 48 ('0') names one of eight columns. Named columns
				// stay open and, when progress is even, get arrow 1 if solved or arrow 0 if not;
				// unnamed columns are filled over. Column 0 of the menu marks nothing.
				for (int j = 8; --j >= 0;) {
					boolean flag = false;
					if (GameLoop.menus[4].selected > 0) {
						int l = GameLoop.requirements.length;
						while (--l >= 0) {
							int k = GameLoop.requirements[l] - 48;
							if (k == j) {
								flag = true;
								if (GameLoop.progress[GameLoop.levelIndex] % 2 == 0) {
									if (GameLoop.solved[k]) {
										g.drawImage(arrowImages[1], 13 + 13 * k, 40 + yPosition, Graphics.LEFT | Graphics.TOP);
										continue;
									}
									g.drawImage(arrowImages[0], 13 + 13 * k, 40 + yPosition, Graphics.LEFT | Graphics.TOP);
								}
							}
						}
					}
					if (!flag)
						g.fillRect(13 + 13 * j, 27 + yPosition, 11, 10);
				}
				if (GameLoop.menus[4].selected > 0) {
					// Odd progress shows the banner with the menu-4 label from loadMenuLabels(4).
					if (GameLoop.progress[GameLoop.levelIndex] % 2 > 0) {
						g.setColor(12439246);
						g.fillRect(13, 39 + yPosition, 102, 1);
						g.setColor(7046284);
						g.fillRect(13, 40 + yPosition, 102, 9);
						g.drawImage(textImages[0], 15, 41 + yPosition, Graphics.LEFT | Graphics.TOP);
						g.setColor(4872803);
						g.fillRect(13, 49 + yPosition, 102, 1);
						g.setColor(0xffffff);
					}
					if (GameLoop.state == 9) {
						// The notes image is rendered once frame reaches 64. It scrolls left from
						// x=128 at 2 px per paint and wraps frame to 1 once it has fully passed.
						if (GameLoop.frame == 64)
							resultImage = BitmapFont.renderChars(GameLoop.notes, 49);
						if (GameLoop.frame > 128 + resultImage.getWidth())
							GameLoop.frame = 1;
						g.drawImage(resultImage, 128 - ((GameLoop.frame >> 1) << 1), 118, Graphics.LEFT | Graphics.TOP);
						GameLoop.frame += 2;
					}
				}
				break;
			case 13:
				g.drawImage(baseImage, 0, yPosition, Graphics.LEFT | Graphics.TOP);
				// The marker y is 118 - selected*13, so selected 3 gives y=79; in state 5 frame
				// moves it further up.
				if (GameLoop.state == 5)
					g.drawImage(pieceImage, 9, 118 - GameLoop.menus[3].selected * 13 - GameLoop.frame, Graphics.LEFT | Graphics.TOP);
				else
					g.drawImage(pieceImage, 9, 118 - GameLoop.menus[3].selected * 13 + yPosition, Graphics.LEFT | Graphics.TOP);
				g.setColor(7046284);
				for (int j = 9; --j >= 0;)
					if (!GameLoop.solved[j])
						g.fillRect(gaugeX[j], gaugeY[j] + yPosition, 11, 10);
				g.setColor(64991);
				// One 1-px tick every 2 px from x=19 for each completed level.
				for (int j = GameLoop.completedCount; --j >= 0;)
					g.fillRect(19 + j * 2, 6 + yPosition, 1, 9);
				g.setColor(0xffffff);
				if (GameLoop.solved[8] && GameLoop.state != 3) {
					// After the last gauge cell, regions blink at higher completed counts.
					// (blinkTicks+4)>>2 equal to a multiple of the period shows them for 4 ticks
					// per cycle; e.g. period 22 shows at ticks 84..87 of every 88. The last region
					// is 8 ticks on, 8 ticks off.
					if (GameLoop.completedCount > 9 && ((blinkTicks + 4) >> 2) % 22 == 0) {
						g.setClip(46, 96, 26, 31);
						g.drawImage(backgroundImage, -16, 96, Graphics.LEFT | Graphics.TOP);
					}
					if (GameLoop.completedCount > 19 && ((blinkTicks + 4) >> 2) % 16 == 0) {
						g.setClip(88, 96, 26, 31);
						g.drawImage(backgroundImage, 52, 96, Graphics.LEFT | Graphics.TOP);
					}
					if (GameLoop.completedCount > 29 && ((blinkTicks + 4) >> 2) % 12 == 0) {
						g.setClip(39, 50, 18, 44);
						g.drawImage(backgroundImage, 39, 50, Graphics.LEFT | Graphics.TOP);
					}
					if (GameLoop.completedCount > 39 && ((blinkTicks + 4) >> 2) % 14 == 0) {
						g.setClip(103, 50, 18, 44);
						g.drawImage(backgroundImage, 85, 50, Graphics.LEFT | Graphics.TOP);
					}
					if (GameLoop.completedCount > 48 && (blinkTicks >> 2) % 4 < 2) {
						g.setClip(65, 24, 30, 24);
						g.drawImage(backgroundImage, -23, 24, Graphics.LEFT | Graphics.TOP);
					}
					if (++blinkTicks >= 500)
						blinkTicks = 0;
				}
				break;
		}
	}
	private void drawTimeResults(Graphics g) {
		// Elapsed seconds are capped at 599, so the time shows at most 9 minutes 59.
		elapsedSeconds = (int)(System.currentTimeMillis() - GameLoop.startTime) / 1000;
		if (elapsedSeconds > 599)
			elapsedSeconds = 599;
		String[] results = {"well done#", " ", " ", " ", " "};	
		String secondsPadding = "", recordPadding = "";
		if (GameLoop.unlockIndex >= 0)
			results[1] = "you got a";
		if (elapsedSeconds % 60 < 10)
			secondsPadding = "0";
		// Minutes and seconds are joined by "Z" with seconds zero-padded, e.g. 65 s gives "1Z05".
		results[2] = "your time ".concat(elapsedSeconds / 60 + "Z" + secondsPadding + elapsedSeconds % 60);
		if (GameLoop.records[GameLoop.levelIndex] > 0) {
			if (GameLoop.records[GameLoop.levelIndex] % 60 < 10)
				recordPadding = "0";
			results[3] = "best time ".concat(GameLoop.records[GameLoop.levelIndex] / 60 + "Z" + recordPadding + GameLoop.records[GameLoop.levelIndex] % 60);
		}
		// A negative record, or a faster time, replaces the stored record in memory and adds the
		// record line.
		if (GameLoop.records[GameLoop.levelIndex] < 0 || elapsedSeconds < GameLoop.records[GameLoop.levelIndex]) {
			GameLoop.records[GameLoop.levelIndex] = elapsedSeconds;
			results[4] = "new record#";
		}
		drawTextBox(results, g, 0);
	}
	/**
	 * The box is 8 px per line plus 2, with a 1-px black border. For 3 lines the white area is y
	 * 50..75 and text starts at y=52. alignment 0 centres each line; other values left-align it at x=3.
	 */
	private void drawTextBox(String[] textLines, Graphics g, int alignment) {
		int k = (textLines.length << 3) + 2;
		g.setColor(0);
		g.fillRect(0, (124 - k) >> 1, 128, k + 2);
		g.setColor(0xffffff);
		g.fillRect(1, (126 - k) >> 1, 126, k);
		for (int i = textLines.length; --i >= 0;) {
			Image image = BitmapFont.renderString(textLines[i], 0xffffff);
			if (alignment == 0)
				g.drawImage(image, (128 - image.getWidth()) >> 1, ((128 - (textLines.length << 3) + 1) >> 1) + (i << 3), Graphics.LEFT | Graphics.TOP);
			else
				g.drawImage(image, 3, ((128 - (textLines.length << 3) + 1) >> 1) + (i << 3), Graphics.LEFT | Graphics.TOP);
		}
		// On the results screen with five lines, the second line is at y=52, so the unlocked
		// sprite at (98,53) sits beside "you got a".
		if (GameLoop.state == 4 && GameLoop.unlockIndex >= 0)
			g.drawImage(spriteFrames[GameLoop.unlockIndex], 98, 53, Graphics.LEFT | Graphics.TOP);
	}
}
