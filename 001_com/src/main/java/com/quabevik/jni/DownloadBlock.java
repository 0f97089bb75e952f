/*
 * Models one node of a download tree: a source file, its parent and children, and a block
 * location. number must run on every node before stream, because stream writes the parent's and
 * first child's locations into the link fields of each audio block it emits.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An entry of a download: a source file streamed as audio blocks, linked up to its
 * parent and down to its first child.
 */
public abstract class DownloadBlock {

	protected int location;
	protected DownloadBlock parent;
	protected ArrayList children;
	public int numberOfAudioBlocks;
	protected String name;
	protected File source;
	protected int length;
	protected boolean specialFolder = false;
	protected short delay;

	public DownloadBlock(String name, File source) {
		super();
		this.name = name;
		this.source = source;
		children = new ArrayList();
		if (source!=null && !source.exists())
			Resources.log("ouch - source missing - "+source.getName());
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public DownloadBlock getParent() {
		return parent;
	}

	/**
	 * Also adds this node to the parent's children, so calling it twice with one parent lists the
	 * node twice.
	 */
	public void setParent(DownloadBlock parent) {
		this.parent = parent;
		if (parent != null) {
			parent.addChild(this);
		}
	}

	public int getNumberOfAudioBlocks() {
		return numberOfAudioBlocks;
	}

	public void setNumberOfAudioBlocks(int numberOfAudioBlocks) {
		this.numberOfAudioBlocks = numberOfAudioBlocks;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getSource() {
		return source;
	}

	public void setSource(File source) {
		this.source = source;
		if (!source.exists())
			Resources.log("ouch - source missing");
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void addChild(DownloadBlock child)
	{
		children.add(child);
	}

	public DownloadBlock[] getChildren()
	{
		return (DownloadBlock[])children.toArray(new DownloadBlock[children.size()]);
	}

	public int number(int block)
	{
		// Stores block as this node's location and returns the next free number, four per audio
		// block: block 0x10000 with 3 audio blocks returns 0x1000C.
		this.location = block;
		return location + numberOfAudioBlocks*4;
	}

	protected String clean(String klass)
	{
		// Keeps the text after the last dot, padded with spaces and cut to exactly 20 characters;
		// a.b.Foo gives Foo and 17 spaces.
		int i = klass.lastIndexOf(".");
		String s = klass.substring(i+1)+"                                  ";
		return s.substring(0,20);
	}

   /**
	* Write the source file to the stream as a sequence of linked audio blocks
	*/
	public void stream(OutputStream stream, boolean setParent) throws IOException
	{
		FileInputStream is = new FileInputStream(source);
		for (int i=0;i<numberOfAudioBlocks;i++)
		{
			AudioBlock ab = new AudioBlock();
			int len=ab.readAudio(is);
			ab.setLength(len);
			ab.setDownloaded();
			ab.setDelay(delay);
			if (i==0)
			{
				ab.setStartBlock();
				// Only the first block links up, and parent must then be set.
				if (setParent)
					ab.setUpLink(parent.getLocation());
			}
			// Every block links down: -1 in a special folder, else the first child's location;
			// with neither, the link is not set here.
			if (specialFolder)
				ab.setDownLink(-1L);
			else if (children.size() > 0)
				ab.setDownLink(getChildren()[0].getLocation());
			ab.stream(stream);
		}
		is.close();

	}

	public short getDelay()
	{
		return delay;
	}

	public void setDelay(short delay)
	{
		this.delay = delay;
	}

	public String toString()
	{
		return name;
	}
}
