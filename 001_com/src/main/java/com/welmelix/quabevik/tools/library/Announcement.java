/*
 * Library node for an announcement: written under the "announcement" XML tag, and in HTML it is
 * the node's title appended at the node's level through HtmlHelper.
 */
package com.welmelix.quabevik.tools.library;

public class Announcement extends LibraryNode
{
	public Announcement()
  {
	  super();
  }

	public Announcement(LibraryNode n)
  {
	  super(n);
  }
	
	public Announcement(String id, String title, String src)
	{
		super(id, title, src);
	}

	protected String getXmlTag()
	{
		return "announcement";
	}
	
	protected void appendThisHtml(StringBuffer b)
  {
		int level = getLevel();
		HtmlHelper.append(b, level, true, getTitle());
  }
}
