/*
 * Keeps the source editor's window bounds and its recent find and replace strings. Both are loaded
 * from Preferences when the single shared instance is built and written back whenever a setter
 * changes them. Bounds are clamped to a minimum size and to the screen before use. Each list is
 * saved as up to eight numbered keys and read back until the first missing key.
 */
package renmevan.sketsa.options;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public class SourceEditorOptions extends AbstractOptions {
	/**
	 * Created eagerly, so preferences are read when the class loads.
	 */
	private static SourceEditorOptions instance = new SourceEditorOptions();
	public static final String BOUNDS_PROPERTY = "bounds";

	private static final String X_PROPERTY = "x";
	private static final String Y_PROPERTY = "y";
	private static final String WIDTH_PROPERTY = "width";
	private static final String HEIGHT_PROPERTY = "height";
	private static final String FIND_PROPERTY = "find";
	private static final String REPLACE_PROPERTY = "replace";
	
	private Rectangle bounds;

	private List<String> findList;
	private List<String> replaceList;
	private int findReplaceMaxSize;


	public static SourceEditorOptions getInstance() {
		return instance;
	}
	
	protected SourceEditorOptions() {
		// Assigned before the preference reads below, which all go through getPreferences.
		nodeName = "source-editor";

		Preferences prefs = getPreferences();
		int x = prefs.getInt(X_PROPERTY, -1);
		int y = prefs.getInt(Y_PROPERTY, -1);
		// With nothing stored, x and y default to -1 and the size to 800 by 600.
		int width = prefs.getInt(WIDTH_PROPERTY, 800);
		int height = prefs.getInt(HEIGHT_PROPERTY,600);
		bounds = new Rectangle(x, y, width, height);
		validateBounds(bounds);

		findReplaceMaxSize = 8;
		findList = new ArrayList<String>(findReplaceMaxSize);
		replaceList = new ArrayList<String>(findReplaceMaxSize);
		retrieveFindReplaceList();
	}
	
	public Rectangle getBounds() {
		return bounds;
	}
	
	public void setBounds(Rectangle newBounds) {
		Rectangle old = bounds;
		// Compared before clamping. The caller's rectangle becomes the stored bounds and is itself
		// modified by validateBounds.
		if (!old.equals(newBounds)) {
			this.bounds = newBounds;
			validateBounds(bounds);
			firePropertyChange(BOUNDS_PROPERTY, old, newBounds);
		
			// store preference
			Preferences prefs = getPreferences();
			prefs.putInt(X_PROPERTY, bounds.x);
			prefs.putInt(Y_PROPERTY, bounds.y);
			prefs.putInt(WIDTH_PROPERTY, bounds.width);
			prefs.putInt(HEIGHT_PROPERTY, bounds.height);
		}
	}
	/**
	 * Mutates rect in place. Width and height are raised to at least 300, then capped at the
	 * screen size. An origin within 48 pixels of the right or bottom edge resets to -1; on a
	 * 1920-wide screen, x = 1900 ≥ 1872 becomes -1.
	 */
	private void validateBounds(Rectangle rect) {
		if (rect.width < 300) rect.width = 300;
		if (rect.height < 300) rect.height = 300;

		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();		
		if (rect.x >= size.width - 48) rect.x = -1;
		if (rect.y >= size.height - 48) rect.y = -1;
		if (rect.width > size.width) rect.width = size.width;
		if (rect.height > size.height) rect.height = size.height;

	}
	public List<String> getFindList() {
		return findList;
	}
	public List<String> getReplaceList() {
		return replaceList;
	}
	/**
	 * Keeps the caller's list objects rather than copies, then persists them.
	 */
	public void setFindReplaceList(List<String> findList, List<String> replaceList) {

		List<String> oldFindList = this.findList;
		List<String> oldReplaceList = this.replaceList;

		this.findList = findList;
		this.replaceList = replaceList;

		firePropertyChange(FIND_PROPERTY, oldFindList, findList);
		firePropertyChange(REPLACE_PROPERTY, oldReplaceList, replaceList);
		
		storeFindReplaceList();
	}
	private void storeFindReplaceList() {

		// store preference
		Preferences prefs = getPreferences();
		// A 3-item list writes find0–find2 and removes find3–find7. A 10-item list writes
		// find0–find7 and removes find8–find9.
		int size = Math.min(findList.size(), findReplaceMaxSize);
		int clearSize = Math.max(findList.size(), findReplaceMaxSize);
		for (int i = 0; i < size; i++) {
			String str = findList.get(i);
			prefs.put(FIND_PROPERTY + i, str);
		}
		for (int i = size; i < clearSize; i++) {
			prefs.remove(FIND_PROPERTY + i);
		}
		size = Math.min(replaceList.size(), findReplaceMaxSize);
		clearSize = Math.max(replaceList.size(), findReplaceMaxSize);
		for (int i = 0; i < size; i++) {
			String str = replaceList.get(i);
			prefs.put(REPLACE_PROPERTY + i, str);
		}
		for (int i = size; i < clearSize; i++) {
			prefs.remove(REPLACE_PROPERTY + i);
		}
	}
	private void retrieveFindReplaceList() {
		findList.clear();
		replaceList.clear();

		Preferences prefs = getPreferences();
		for (int i = 0; i < findReplaceMaxSize; i++) {
			String str = prefs.get(FIND_PROPERTY + i, null);
			// Stops at the first missing key, so a gap cuts off the entries after it.
			if (str == null) break;
			findList.add(str);
		}
		for (int i = 0; i < findReplaceMaxSize; i++) {
			String str = prefs.get(REPLACE_PROPERTY + i, null);
			if (str == null) break;
			replaceList.add(str);
		}
	}
	
}
