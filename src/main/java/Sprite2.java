/*
 * Wraps an image decoded from a resource path and draws it either whole or as a rectangular region
 * of a shared image. The path constructor decodes the image. The region constructor reuses another
 * sprite's image with an offset and size, and draw then clips to that size. The one-argument
 * constructor either shares a region or reloads the source and mirrors it horizontally.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprite2 {

	private String resourcePath;
	private Image image;

	public short width;

	public short height;

	private short anchorX;

	private short anchorY;

	private boolean clipped;

	public final void draw(final Graphics g, int x, int y) {
		// Skips drawing when the sprite lies wholly outside the 132 by 176 area, so with width 16
		// an x of -16 is skipped and -15 is drawn.
		if (x <= -width || x > 132 || y <= -height || y > 176)
			return;
		if (this.clipped) {
			int pcx = g.getClipX();
			int pcy = g.getClipY();
			int pcw = g.getClipWidth();
			int pch = g.getClipHeight();
			int cx = x;
			int cy = y;
			// The right and bottom edges are limited by the current clip, and clipRect then
			// narrows the clip to this sprite's region.
			int cr = Math.min(cx + width, pcx + pcw);
			int cb = Math.min(cy + height, pcy + pch);
			g.clipRect(cx, cy, cr - cx, cb - cy);
			// Shifting by the anchor places the source pixel at (anchorX, anchorY) at (x, y), so
			// only the chosen region shows inside the clip.
			g.drawImage(image, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
			// The earlier clip is restored so later drawing is not confined to this sprite.
			g.setClip(pcx, pcy, pcw, pch);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * x and y give the region's offset inside the source image, and w and h give its size.
	 */
	public Sprite2(final Sprite2 a, final int x, final int y, final int w, final int h) {
		resourcePath = a.resourcePath;
		image = a.image;
		width = (short) w;
		height = (short) h;
		anchorX = (short) x;
		anchorY = (short) y;
		clipped = true;

	}

	public Sprite2(final Sprite2 a) {
		resourcePath = a.resourcePath;
		if (a.clipped) { 
			// Some sprites can map to the same texture
			image = a.image;
			clipped = a.clipped;
			anchorX = a.anchorX;
			anchorY = a.anchorY;
			width = a.width;
			height = a.height;
		} else {
			// An unclipped source is reloaded from its path and mirrored, so anchorX and anchorY
			// keep their default of zero.
			byte[] data = ResourceReader.loadResource( a.resourcePath );
			Image temp = Image.createImage( data, 0, data.length );
			// Horizontally mirrored copy of the source image
			this.image = Image.createImage( temp, 0, 0, temp.getWidth(), temp.getHeight(), Sprite.TRANS_MIRROR );
			this.width = (short) image.getWidth();
			this.height = (short) image.getHeight();
			clipped = false;
		}
	}

	public Sprite2(final String path) {
		this.resourcePath = path;
		byte[] data = ResourceReader.loadResource( path );
		image = Image.createImage( data, 0, data.length );
		this.width = (short) image.getWidth();
		this.height = (short) image.getHeight();
		clipped = false;
	}
}
