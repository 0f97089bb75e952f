package com.welmelix.quabevik.tools.library;

/**
 * Announcement node that sorts after the ordinary nodes.
 *
 */
public class SpecialNode extends Announcement {
	/**
	 * Creates a new SpecialNode object.
	 */
	public SpecialNode() {
	}

	/**
	 * Creates a new SpecialNode object.
	 *
	 * @param sm
	 */
	public SpecialNode(SpecialNode sm) {
		super(sm);
	}

	/**
	 * Creates a new SpecialNode object.
	 *
	 * @param title
	 * @param src
	 */
	public SpecialNode(String src, String title) {
		// The source doubles as the id. Note that the parameters are source first, then title.
		super(src, title, src);
	}

	/**
	 * Prefixed so that special nodes sort last.
	 *
	 * @return
	 */
	public String getTitleForSort() {
		// For example, a sort title "Calls" becomes "zzCalls".
		return "zz" + super.getTitleForSort();
	}
}
