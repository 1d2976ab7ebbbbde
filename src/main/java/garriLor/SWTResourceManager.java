package garriLor;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Caches the images and fonts of the windows. They are disposed when the last widget registered as
 * a user of them is disposed.
 */
public class SWTResourceManager {

	/**
	 * One map for every kind of resource. The key is the path for images, path|WxH for scaled
	 * images, and name|size|style|strikeout|underline for fonts.
	 */
	private static HashMap<String, Resource> resources = new HashMap<String, Resource>();
	/**
	 * The number of registered widgets not yet disposed.
	 */
	private static int users = 0;

	public static void registerResourceUser(Widget widget) {
		users++;
		widget.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				users--;
				// The last user is gone, so every cached resource is freed. A later registration
				// starts again from 1.
				if (users == 0)
					dispose();
			}
		});
	}

	public static void dispose() {
		Iterator<Resource> it = resources.values().iterator();
		while (it.hasNext())
			it.next().dispose();
		// Cleared, so the getters build new resources after a dispose.
		resources.clear();
	}

	public static Image getImage(String path) {
		Image image = (Image) resources.get(path);
		if (image == null || image.isDisposed()) {
			// A file that cannot be read throws here, and nothing is cached for it.
			image = new Image(Display.getDefault(), path);
			resources.put(path, image);
		}
		return image;
	}

	/**
	 * The image of a file scaled to width x height; a file that is not there gives null. With
	 * reload the file is read again, for an image rewritten under the same name.
	 */
	public static Image getImageScaled(String path, int width, int height, boolean reload) {
		// For example "img/a.png|32x32". The same file at another size is a separate entry.
		String key = path + "|" + width + "x" + height;
		Image image = (Image) resources.get(key);
		if (image != null && !image.isDisposed() && !reload)
			return image;
		// A missing file answers null and leaves any cached image in place.
		if (!new File(path).isFile())
			return null;
		ImageData data = new ImageData(path).scaledTo(width, height);
		// The old image is disposed only after the new data was read.
		if (image != null)
			image.dispose();
		image = new Image(Display.getDefault(), data);
		resources.put(key, image);
		return image;
	}

	public static Font getFont(String name, int size, int style, boolean strikeout, boolean underline) {
		String key = name + "|" + size + "|" + style + "|" + strikeout + "|" + underline;
		Font font = (Font) resources.get(key);
		if (font == null || font.isDisposed()) {
			// Strikeout and underline are not font attributes under GTK: they only tell cached fonts apart.
			FontData data = new FontData(name, size, style);
			font = new Font(Display.getDefault(), data);
			resources.put(key, font);
		}
		return font;
	}
}
