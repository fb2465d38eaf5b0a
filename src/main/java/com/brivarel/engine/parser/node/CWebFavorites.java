/*
 * Favorites list node. Its tag handler gives it a category and, at the end tag, calls
 * loadFavorites. That method clears the current children and parses the markup stored for the
 * category into new children through the shared fragment parser.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.application.favorites.FavoritesManager;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebFavoritesDisplay;
import java.io.InputStream;

/**
 * &lt;favorites category="..."&gt;: shows the stored favorites of its category
 * (FavoritesManager.get), parsed as its children.
 */
public class CWebFavorites extends CWebElement {

	public static TagHandler tagHandler = null;

	private String mCategory;

	public CWebFavorites(DOM dom) {
		setDOM(dom);
		setType(17);
	}

	public Object createDisplay() {
		return new CWebFavoritesDisplay();
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	/**
	 * Replaces the children with the stored favorites; none stored leaves it empty.
	 */
	public void loadFavorites() {
		// Old children lose their ids first, so lookups no longer find entries from an earlier
		// load.
		for (int i = 0; i < mChildren.size(); i++) {
			mChildren.elementAt(i).removeID();
			mChildren.elementAt(i).releaseAll();
		}
		mChildren.removeAllElements();
		InputStream in = FavoritesManager.getInstance().get(mCategory);
		if (in != null) {
			// The returned list is not needed, because parseFragment has already added the
			// elements as children.
			parseFragment(in);
		}
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebFavoritesTagHandler();
		}
		return tagHandler;
	}
}
