/*
 * Holds images decoded from a resource pack in a shared static table and wraps them as sprites:
 * either a single named image or an animated list of frame names. loadAll reads the pack and
 * rebuilds each entry as an in-memory PNG. fromImage and fromList then look names up in that
 * table, where a name that is not found may fall back to its key minus a three-character suffix
 * that picks a draw transform. draw renders through a shared DirectGraphics set by loadAll or
 * setGraphics. release empties the table, so later lookups fail until loadAll runs again.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public int frameIndex;
	public int frameDelay = 2;
	public int tick;
	public boolean playing;
	public boolean wrapped;
	/**
	 * True only for sprites built by fromList; then name is null and frames come from frameNames,
	 * otherwise the three frame arrays are null.
	 */
	public final boolean animated;
	/**
	 * For a quarter-turn suffix, these hold the stored image's height and width swapped, matching
	 * how it is drawn.
	 */
	public final int frameWidth;
	public final int frameHeight;
	public final String name;
	public final String[] frameNames;
	public final int[] frameWidths;
	public final int[] frameHeights;
	/**
	 * Next slot addFrame fills; it must stay below the length given to the constructor.
	 */
	private int frameCount;
	/**
	 * Shared by every sprite; images maps pack names to decoded images and is null only after
	 * release.
	 */
	private static DirectGraphics graphics;
	private static Hashtable images;

	private Sprite(String name, int width, int height) {
		animated = false;
		this.name = name;
		this.frameWidth = width;
		this.frameHeight = height;
		frameNames = null;
		frameWidths = null;
		frameHeights = null;
	}

	private Sprite(int count) {
		name = null;
		frameWidth = 0;
		frameHeight = 0;
		frameNames = new String[count];
		frameWidths = new int[count];
		frameHeights = new int[count];
		animated = true;
	}

	/**
	 * Fills slots in call order; a call past the constructor's count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void addFrame(String name, int width, int height) {
		frameWidths[frameCount] = width;
		frameHeights[frameCount] = height;
		frameNames[frameCount++] = name;
	}

	public final void reset() {
		playing = true;
		tick = 0;
		frameIndex = 0;
	}

	public final void draw(int x, int y) {
		drawFrame(x, y, graphics);
	}

	public final void drawTo(int x, int y, Graphics g) {
		drawFrame(x, y, DirectUtils.getDirectGraphics(g));
	}

	/**
	 * The frame name is read before the tick check, so the current frame is drawn first and the
	 * advance shows on the next call. With frameDelay 2, after reset() frame 0 is drawn for 3
	 * calls and each later frame for 2.
	 */
	private void drawFrame(int x, int y, DirectGraphics graphics) {
		if (images == null) {
			return;
		}
		try {
			String name = null;
			if (animated) {
				if (frameNames == null || frameNames.length == 0) {
					return;
				}
				name = frameNames[frameIndex];
				// wrapped is true only for the draw call that moved from the last frame back to 0,
				// so a caller can detect one full loop.
				wrapped = false;
				if (playing && tick == frameDelay) {
					tick = 0;
					frameIndex++;
					if (frameIndex == frameNames.length) {
						frameIndex = 0;
						wrapped = true;
					}
				}
				// tick counts draws since the last advance; reset sets it back to 0.
				tick++;
			} else {
				name = this.name;
			}
			Image img = (Image) images.get(name);
			int transform = 0;
			// A name such as "hero_up" that is not in the table falls back to "hero", drawn with
			// the transform its suffix selects; an unknown suffix gives transform 0.
			if (img == null && name.length() > 3) {
				img = (Image) images.get(name.substring(0, name.length() - 3));
				transform = Sprite.rotationOf(name);
			}
			if (img == null || graphics == null) {
				return;
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
			graphics.drawImage(img, x, y, 20, transform);
		} catch (Exception e) {
			// Any exception, such as a frameIndex outside the arrays, skips the draw silently.
			return;
		}
	}

	public static void setGraphics(Graphics g) {
		if (g != null) {
			graphics = DirectUtils.getDirectGraphics(g);
		} else {
			graphics = null;
		}
	}

	public static void loadAll() {
		int i;
		// GameCanvas.graphics must already be set, since the shared DirectGraphics is taken from
		// it here.
		graphics = DirectUtils.getDirectGraphics(GameCanvas.graphics);
		images = new Hashtable();
		// Pack layout: a short count, count UTF names, a short-length shared block, then a width,
		// height and int per image, then a short-length pixel block per image.
		DataInputStream dis = new DataInputStream(GameUtils.openResource("all.pck"));
		try {
			int count = dis.readShort();
			String[] names = new String[count];
			for (i = 0; i < count; ++i) {
				names[i] = dis.readUTF();
			}
			byte[] palette = new byte[dis.readShort()];
			dis.readFully(palette);
			short[] widths = new short[count];
			short[] heights = new short[count];
			int[] crcs = new int[count];
			for (i = 0; i < count; ++i) {
				widths[i] = dis.readShort();
				heights[i] = dis.readShort();
				crcs[i] = dis.readInt();
			}
			// Each image is rebuilt and stored under its pack name; a repeated name replaces the
			// earlier image.
			for (i = 0; i < count; ++i) {
				byte[] pixels = new byte[dis.readShort()];
				dis.readFully(pixels);
				// Assemble a PNG in memory: signature, IHDR, shared chunk data, image chunk data and IEND
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(-1991225785);
				dos.writeInt(218765834);
				dos.writeInt(13);
				dos.writeInt(1229472850);
				dos.writeInt(widths[i]);
				dos.writeInt(heights[i]);
				dos.writeInt(134414336);
				dos.writeByte(0);
				dos.writeInt(crcs[i]);
				dos.write(palette);
				dos.write(pixels);
				dos.writeInt(0);
				dos.writeInt(1229278788);
				dos.writeInt(-1371381630);
				dos.close();
				byte[] block = baos.toByteArray();
				baos.close();
				Image img = Image.createImage(block, 0, block.length);
				images.put(names[i], img);
			}
			dis.close();
		} catch (Exception e) {
		}
		// A read or decode failure ends the loop early; images decoded before it stay in the
		// table.
		System.gc();
	}

	private static int rotationOf(String name) {
		if (name.endsWith("_up")) {
			return 90;
		}
		if (name.endsWith("_dn")) {
			return 270;
		}
		if (name.endsWith("_lv")) {
			return 180;
		}
		if (name.endsWith("_mr")) {
			return 8192;
		}
		return 0;
	}

	/**
	 * True for 90 and 270, the transforms that swap drawn width and height.
	 */
	private static boolean isQuarterTurn(int t) {
		switch (t) {
		case 90:
		case 270: {
			return true;
		}
		}
		return false;
	}

	/**
	 * Returns the key that holds the image: the name itself, else the name without its last three
	 * characters, else null, using the same fallback as drawFrame.
	 */
	private static String resolveKey(String name) {
		String key = name;
		Image img = (Image) images.get(key);
		if (img == null && key.length() > 3) {
			img = (Image) images.get(key = key.substring(0, key.length() - 3));
		}
		if (img != null) {
			return key;
		}
		return null;
	}

	public static Sprite fromImage(String name) {
		if (images == null) {
			return null;
		}
		Sprite sprite = null;
		String key = Sprite.resolveKey(name);
		if (key != null) {
			// The rotation comes from the full name, since the suffix is dropped from the key.
			if (Sprite.isQuarterTurn(Sprite.rotationOf(name))) {
				sprite = new Sprite(name, ((Image) images.get(key)).getHeight(), ((Image) images.get(key)).getWidth());
			} else {
				sprite = new Sprite(name, ((Image) images.get(key)).getWidth(), ((Image) images.get(key)).getHeight());
			}
		}
		return sprite;
	}

	public static Sprite fromList(String listName) {
		if (images == null) {
			return null;
		}
		// Names that resolve to no image are dropped, so the sprite can end up with zero frames,
		// which drawFrame then skips.
		String[] names = GameUtils.splitString(GameUtils.loadText(listName), ';');
		String[] keys = new String[names.length];
		int valid = 0;
		for (int i = 0; i < keys.length; ++i) {
			keys[i] = Sprite.resolveKey(names[i]);
			if (keys[i] == null) continue;
			++valid;
		}
		// Sized to the valid count, so the second pass fills every slot exactly once.
		Sprite sprite = new Sprite(valid);
		for (int i = 0; i < keys.length; ++i) {
			if (keys[i] == null) continue;
			if (Sprite.isQuarterTurn(Sprite.rotationOf(names[i]))) {
				sprite.addFrame(names[i], ((Image) images.get(keys[i])).getHeight(), ((Image) images.get(keys[i])).getWidth());
				continue;
			}
			sprite.addFrame(names[i], ((Image) images.get(keys[i])).getWidth(), ((Image) images.get(keys[i])).getHeight());
		}
		return sprite;
	}

	/**
	 * Reads one image from pack + ".pck" without touching the shared table; returns null if the
	 * name is absent or reading fails.
	 */
	public static Image loadFrame(String name, String pack) {
		DataInputStream dis = null;
		try {
			int i;
			int idx = -1;
			dis = new DataInputStream(GameUtils.openResource(pack + ".pck"));
			int count = dis.readShort();
			String[] names = new String[count];
			for (i = 0; i < count; ++i) {
				names[i] = dis.readUTF();
				// The loop keeps scanning after a match, so with duplicate names the last one
				// wins.
				if (!names[i].equals(name)) continue;
				idx = i;
			}
			if (idx != -1) {
				byte[] palette = new byte[dis.readShort()];
				dis.readFully(palette);
				short[] widths = new short[count];
				short[] heights = new short[count];
				int[] crcs = new int[count];
				for (i = 0; i < count; ++i) {
					widths[i] = dis.readShort();
					heights[i] = dis.readShort();
					crcs[i] = dis.readInt();
				}
				// Skips the pixel blocks of earlier images, each prefixed by its short length.
				for (i = 0; i < idx; ++i) {
					dis.skipBytes(dis.readShort());
				}
				byte[] pixels = new byte[dis.readShort()];
				dis.readFully(pixels);
				dis.close();
				// Assemble a PNG in memory: signature, IHDR, shared chunk data, image chunk data and IEND
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(-1991225785);
				dos.writeInt(218765834);
				dos.writeInt(13);
				dos.writeInt(1229472850);
				dos.writeInt(widths[idx]);
				dos.writeInt(heights[idx]);
				dos.writeInt(134414336);
				dos.writeByte(0);
				dos.writeInt(crcs[idx]);
				dos.write(palette);
				dos.write(pixels);
				dos.writeInt(0);
				dos.writeInt(1229278788);
				dos.writeInt(-1371381630);
				dos.close();
				byte[] block = baos.toByteArray();
				baos.close();
				return Image.createImage(block, 0, block.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Tries /name.png first, then /name.jpg; returns null if both fail.
	 */
	public static Image loadImage(String name) {
		Image img = null;
		try {
			img = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			try {
				img = Image.createImage("/" + name + ".jpg");
			} catch (Exception e1) {
			}
		}
		return img;
	}

	/**
	 * Until loadAll runs again, fromImage returns null and draw does nothing.
	 */
	public static void release() {
		if (images != null) {
			images.clear();
		}
		images = null;
		// loadAll sets graphics again, while setGraphics alone leaves the table null.
		graphics = null;
		System.gc();
	}

	static {
		// images starts non-null, so fromImage works before loadAll but finds no images.
		Sprite.images = new Hashtable();
	}
}
