/*
 * Announcement node for a species, adding a name, family id, family name and scientific name.
 * These four values travel through the copy constructor, the "species" XML element (written by
 * appendAttributes, read back by setAttributes), the labelled HTML details and the display string.
 * resetTitle renames the node from its name when it has siblings and re-points matching child
 * recordings at the new source. For PDF and HTML output, nodes with children are reduced to their
 * title.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.BirdUtil;

import org.w3c.dom.NamedNodeMap;

public class Species extends Announcement {
	protected String name;
	protected String familyName;
	protected String familyId;
	protected String scientificName;

	/**
	 * Creates a new Species object.
	 */
	public Species() {
	}

	/**
	 * Creates a new Species object.
	 *
	 * @param s
	 */
	public Species(Species s) {
		// The superclass copies the shared announcement state; the four species fields are copied
		// here.
		super(s);
		name = s.getName();
		familyName = s.getFamilyName();
		familyId = s.getFamilyId();
		scientificName = s.getScientificName();
	}

	/**
	 * Creates a new Species object.
	 *
	 * @param id
	 * @param title
	 * @param src
	 * @param name
	 * @param familyId
	 * @param familyName
	 * @param scientificName
	 */
	public Species(String id, String title, String src, String name, String familyId, String familyName, String scientificName) {
		super(id, title, src);

		this.name = name;
		this.familyId = familyId;
		this.familyName = familyName;
		this.scientificName = scientificName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public String getScientificName() {
		return scientificName;
	}

	public void setScientificName(String scientificName) {
		this.scientificName = scientificName;
	}

	protected String getXmlTag() {
		return "species";
	}

	/**
	 * These attribute names must match those read in setAttributes, or the values are lost when
	 * reloaded.
	 */
	protected void appendAttributes(StringBuffer b) {
		super.appendAttributes(b);
		appendAttribute(b, "name", name);
		appendAttribute(b, "family-id", familyId);
		appendAttribute(b, "family-name", familyName);
		appendAttribute(b, "scientific-name", scientificName);
	}

	protected void appendAttributeHtml(StringBuffer b) {
		super.appendAttributeHtml(b);
		// Labels come from resources, while the values are the raw fields.
		String nameLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Name");
		String familyLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.FamilyName");
		String sciLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.ScientificName");
		b.append(getAttributeHtml(nameLabel, name));
		b.append(getAttributeHtml(familyLabel, familyName));
		b.append(getAttributeHtml(sciLabel, scientificName));
	}

	protected void setAttributes(NamedNodeMap m) {
		super.setAttributes(m);
		name = getAttribute(m, "name");
		familyId = getAttribute(m, "family-id");
		familyName = getAttribute(m, "family-name");
		scientificName = getAttribute(m, "scientific-name");
	}

	/**
	 * Here family-name precedes family-id, unlike the XML order.
	 */
	protected void appendDisplayString(StringBuffer b) {
		super.appendDisplayString(b);
		b.append(getAttributeDisplayString("name", name));
		b.append(getAttributeDisplayString("family-name", familyName));
		b.append(getAttributeDisplayString("family-id", familyId));
		b.append(getAttributeDisplayString("scientific-name", scientificName));
	}

	protected int getSplitPoint() {
		return -1;
	}

	public String getTemplateComment() {
		return "Species Name";
	}

	/**
	 * When the species has siblings, takes the title and source from the name
	 * and points matching child recordings at the new source.
	 */
	public void resetTitle() {
		// Nothing changes unless the node has siblings.
		if (hasSiblings()) {
			setTitle(name);

			// The source is built from the name with makeId and an empty second argument, the same
			// way SettingsPanel builds library ids.
			String src = BirdUtil.makeId(name, "");
			setSrc(src);

			int children = getChildCount();

			// Every child is cast to Recording, so any other child type throws ClassCastException.
			for (int i = 0; i < children; i++) {
				Recording r = (Recording) getChildAt(i);

				// Only recordings whose id equals this node's id get the new source.
				if (r.getId().equals(id)) {
					r.setAnnouncementSrc(src);
				}
			}
		}
	}

	public void resetSrc() {
		// Sets only the title from name; the source and the children are left as they are.
		if (hasSiblings()) {
			setTitle(name);
		}
	}

	protected void appendThisPdf(StringBuffer b) {
		int level = getLevel();

		boolean hasChildren = (getChildCount() > 0);

		// A level-2 node with children writes just its title and a space; all other cases fall
		// back to the superclass output.
		if ((level == 2) && hasChildren) {
			b.append(getTitle()).append(" ");
		} else {
			super.appendThisPdf( b);
		}
	}

	protected void appendThisHtml(StringBuffer b) {
		int level = getLevel();

		boolean hasChildren = (getChildCount() > 0);

		// At any level, a node with children is written as a heading of its title.
		if (hasChildren) {
			HtmlHelper.append(b, level, false, getTitle());
		} else {
			super.appendThisHtml( b);
		}
	}
}
