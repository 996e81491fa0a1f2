/*
 * Loads every sprite from the packed resource all.pck into one static table keyed by name,
 * rebuilding each entry as an in-memory indexed PNG, then wraps table entries in Animation objects
 * that paint either one sprite or a cycle of several. load must run before create or createFrames,
 * because both read that shared table. A name with a three-character suffix is served by a
 * transformed copy of its base sprite, made on first request and cached. Painting also drives
 * frame timing, so playback speed follows how often draw is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class Animation {
	public final boolean animated;
	public final int width;
	public final int height;
	public final String name;
	public final String[] names;
	public final int[] offsetsX;
	public final int[] offsetsY;
	/**
	 * Index into names of the frame painted by the next draw call.
	 */
	public int frame;
	/**
	 * Number of frames filled in so far by addFrame; it also serves as the next write slot.
	 */
	private int count;
	public int frameDelay = 2;
	/**
	 * Counts draw calls since the last frame advance, compared against frameDelay.
	 */
	public int tick;
	public boolean playing;
	/**
	 * True only during the draw call in which the frame wrapped back to zero; the next call clears
	 * it.
	 */
	public boolean looped;
	
	/**
	 * Shared by every Animation; load replaces it with a fresh table, and loadSprite adds
	 * transformed copies to it.
	 */
	private static Hashtable sprites = new Hashtable();
	private static Graphics graphics;

	/**
	 * Single-sprite form: the named sprite's size is stored, and no frame arrays exist.
	 */
	private	Animation(String name, int width, int height) {			// constructor avec une sprite
		this.animated = false;
		this.name = name;
		this.width = width;
		this.height = height;
		this.names = null;
		this.offsetsX = null;
		this.offsetsY = null;
	}

	/**
	 * Multi-frame form: the arrays are sized once, so exactly count calls to addFrame fill them.
	 */
	private Animation(int count) {									// constructor avec plusieurs
		this.animated = true;
		this.name = null;
		this.width = 0;
		this.height = 0;
		this.names = new String[count];
		this.offsetsX = new int[count];
		this.offsetsY = new int[count];
	}

	private void addFrame(String name, int offsetX, int offsetY) {
		this.offsetsX[this.count] = offsetX;
		this.offsetsY[this.count] = offsetY;
		this.names[this.count++] = name;
	}
	
	public final void reset() {
		this.playing = true;
		this.tick = 0;
		this.frame = 0;
	}

	public final void draw(int x, int y) {
		draw(x, y, graphics);
	}

	public final void draw(int x, int y, Graphics graphics) {
		if (sprites == null) return;

		try {	
			Sprite sprite = null;
			String name = null;

			// The frame is picked before the counter advances. With frameDelay 2 after reset,
			// frame 0 is painted on three calls and each later frame on two, since tick restarts
			// at 0 and is at once incremented to 1.
			if (this.animated) {
				if ((this.names == null) || (this.names.length == 0)) return;
				
				name = this.names[this.frame];
				this.looped = false;
				if (this.playing) {
					if (this.tick == this.frameDelay) {
						this.tick = 0;
						this.frame++;
						if (this.frame == this.names.length) {
							this.frame = 0;
							this.looped = true;
						}
					}
				}
				this.tick++;
			} else {
				name = this.name;
			}
			// The frame counter has already moved even when nothing is painted here.
			if (((sprite = (Sprite) sprites.get(name)) == null) || (graphics == null)) {
				return;
			}
			((Layer) sprite).setPosition(x, y);
			sprite.paint(graphics);

		} catch (Exception e) {
		}
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}
	
	/**
	 * Pack layout read below: a short name count, the names, a short palette length and the
	 * palette, a width, height and CRC per entry, then a length-prefixed pixel block per entry in
	 * name order. Any read failure stops loading, and sprites read before it stay in the table.
	 */
	public static void load() {													// charge all.pck (en soit toutes les sprites.)
		graphics = GameCanvas.graphics;
		sprites = new Hashtable();
		DataInputStream stream = new DataInputStream(GameUtils.openResource("all.pck"));
		try {
			byte[] palette, pixels;
			short[] widths, heights;
			int[] crcs;
			String[] names = new String[stream.readShort()];
			int count = names.length;
			for (int i = 0; i < count; i++) {
				names[i] = stream.readUTF();
			}
			palette = new byte[stream.readShort()];
			stream.readFully(palette);
			widths = new short[count];
			heights = new short[count];
			crcs = new int[count];
			for (int i = 0; i < count; i++) {
				widths[i] = stream.readShort();
				heights[i] = stream.readShort();
				crcs[i] = stream.readInt();
			}
			for (int i = 0; i < count; i++) {
				pixels = new byte[stream.readShort()];
				stream.readFully(pixels);
				//utiliser createImage
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(os);
				out.writeInt(0x89504e47);		//magic number PNG
				out.writeInt(0x0d0a1a0a);
				out.writeInt(13);				//taille de l’header
				out.writeInt(0x49484452);		//IHDR
				out.writeInt(widths[i]);				//width (en int)
				out.writeInt(heights[i]);				//height (en int)
				out.writeInt(0x08030000);		//bit depth = 8, indexé, compression 0, filtre 0
				out.writeByte(0);				//méthode d’entrelacement
				out.writeInt(crcs[i]);			//CRC de l’IHDR
				out.write(palette);				//PLTE
				out.write(pixels);				//données d’images
				out.writeInt(0);				//longueur IEND
				out.writeInt(0x49454e44);		//IEND
				out.writeInt(0xae426082);		//CRC IEND
				out.close();
				byte[] data = os.toByteArray();
				os.close();
				Sprite sprite = new Sprite(Image.createImage(data, 0, data.length));	// creation d’un sprite
				sprite.setTransform(Sprite.TRANS_NONE);									// permets de changer d’orientation
				sprites.put(names[i], sprite);
			}
			stream.close();
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Maps a name suffix to the platform transform used for the cached copy.
	 */
	private static int getTransform(String name) {
		if (name.endsWith("_up")) {
			return Sprite.TRANS_ROT270;
		} else if (name.endsWith("_dn")) {
			return Sprite.TRANS_ROT90;
		} else if (name.endsWith("_lv")) {
			return Sprite.TRANS_ROT180;
		} else if (name.endsWith("_mr")) {
			return Sprite.TRANS_MIRROR;
		} else {
			return Sprite.TRANS_NONE;
		}
	}

	private static String loadSprite(String name) {							// creer une copie orientée d’une sprite selon le suffixe du nom
		Sprite sprite;
		// Only names not already in the table and longer than three characters are derived. For
		// example, "hero_up" copies the "hero" sprite with TRANS_ROT270. If the base is absent the
		// copy throws, the catch leaves sprite null, and the method returns null.
		if (((sprite = (Sprite) sprites.get(name)) == null) && (name.length() > 3)) {
			try {
				sprite = new Sprite((Sprite) sprites.get(name.substring(0, name.length() - 3)));
				sprite.setTransform(getTransform(name));
				sprites.put(name, sprite);
			} catch (Exception e) {
				sprite = null;
			}
		}
		return sprite != null ? name : null;
	}

	public static Animation create(String name) {							// creer une animation a partir d’une sprite
		if (sprites == null) return null;

		Animation animation = null;	
		name = loadSprite(name);

		if (name != null) {
			// Null comes back when the name matches no sprite and cannot be derived.
			animation = new Animation(name, ((Sprite) sprites.get(name)).getWidth(), ((Sprite) sprites.get(name)).getHeight());
		}
		return animation;
	}

	public static Animation createFrames(String name) {						// creer une animation a partir de plusieurs sprites
		if (sprites == null) return null;
		
		// The text resource lists sprite names separated by ';'. Names that do not resolve are
		// skipped, so the frame count can be smaller than the list.
		String[] paths = GameUtils.splitString(GameUtils.loadText(name), ';');	// split le chemin des fichiers pour creer un tableau
		String[] names = new String[paths.length];
		int count = 0;
		for (int i = 0; i < names.length; i++) {
			names[i] = loadSprite(paths[i]);
			if (names[i] != null) count++;
		}	
		Animation animation = new Animation(count);
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null) {
				// The offsets receive the sprite's width and height.
				animation.addFrame( names[i],((Sprite) sprites.get(names[i])).getWidth(), ((Sprite) sprites.get(names[i])).getHeight());
			}
		}
		return animation;
	}

	/**
	 * Reads the same layout as load but decodes only the entry named path. It skips earlier pixel
	 * blocks by their length prefixes. It returns null when path is absent or any read fails.
	 */
	public static Image loadImage(String path, String pack) {						// charge une image depuis un fichier .pck
		/*load PNG*/
		DataInputStream stream = null;
		try {
			String[] names;
			short[] widths, heights;
			int[] crcs;
			Image image = null;
			int index = -1;
			byte[] palette, pixels;

			stream = new DataInputStream(GameUtils.openResource(pack + ".pck"));
			names = new String[stream.readShort()];
			int count = names.length;
			for (int i = 0; i < count; i++) {
				names[i] = stream.readUTF();
				if (names[i].equals(path)) index = i;
			}
			if (index != -1) {
				palette = new byte[stream.readShort()];
				stream.readFully(palette);

				widths = new short[count];
				heights = new short[count];
				crcs = new int[count];
				for (int i = 0; i < count; i++) {
					widths[i] = stream.readShort();
					heights[i] = stream.readShort();
					crcs[i] = stream.readInt();
				}
				for (int i = 0; i < index; i++) {
					stream.skipBytes(stream.readShort());
				}
				pixels = new byte[stream.readShort()];
				stream.readFully(pixels);
				stream.close();

				/*utiliser createImage*/
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(os);
				out.writeInt(0x89504e47);		//magic number PNG
				out.writeInt(0x0d0a1a0a);
				out.writeInt(13);				//taille de l’header
				out.writeInt(0x49484452);		//IHDR
				out.writeInt(widths[index]);			//width (en int)
				out.writeInt(heights[index]);			//height (en int)
				out.writeInt(0x08030000);		//bit depth = 8, indexé, compression 0, filtre 0
				out.writeByte(0);				//méthode d’entrelacement
				out.writeInt(crcs[index]);		//CRC de l’IHDR
				out.write(palette);				//PLTE
				out.write(pixels);				//données d’images
				out.writeInt(0);				//longueur IEND
				out.writeInt(0x49454e44);		//IEND
				out.writeInt(0xae426082);		//CRC IEND
				out.close();
				byte[] data = os.toByteArray();
				os.close();

				image = Image.createImage(data, 0, data.length);		// image creer dans le tableau data
				return image;
			}
		} catch (Exception e) {		
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Tries a PNG resource first and a JPEG second; it returns null if neither loads.
	 */
	public static Image loadImageFile(String path) {			// chargement des images dans res
		Image image = null;
		try {
			// Tentative de chargement du path png
			image = Image.createImage("/" + path + ".png");
		} catch (Exception e) {
			try {
				image = Image.createImage("/" + path + ".jpg");
			} catch (Exception e2) {
			}
		}
		return image;
	}
}
