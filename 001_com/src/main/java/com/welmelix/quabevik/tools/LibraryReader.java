/*
 * A Swing simulator that browses and plays a block library file read in BLOCK_SIZE blocks through
 * a RandomAccessFile. initChildren loads one level, the run of sibling nodes sharing a parent
 * link, into children, and each child is the list of blocks from one start block to the next. Keys
 * move between levels and siblings. Playback goes as an AudioBlockInputStream to a background
 * ThreadedPlayer, which calls donePlaying after each item. Stored links become file offsets as
 * (link - BASE_BLOCK) * LINK_UNIT, e.g. 65540 gives 2048.
 */
package com.welmelix.quabevik.tools;

import com.quabevik.jni.AudioBlock;
import com.quabevik.jni.AudioBlockInputStream;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import javazoom.jl.player.Player;

public class LibraryReader
{
	public static final int BLOCK_SIZE = 2048;
	public static final int LINK_UNIT = 512;
	public static final int BASE_BLOCK = 65536;

	private RandomAccessFile raf;
	private long parentPosition = 0;
	/**
	 * Current level: a List of children, each a List of AudioBlocks whose first element is the
	 * child's start block.
	 */
	private List children = null;
	/**
	 * -1 means no child was selected on entry; thisChild reads it as 0, and nextChild moves it to
	 * 1 once playedFirst is set.
	 */
	private int childIndex = -1;
	private boolean playedFirst = false;
	/**
	 * stop clears this and pause keeps it; donePlaying advances only while it is set.
	 */
	private boolean playing = false;
	private ThreadedPlayer player;

	public LibraryReader(File f) throws IOException
	{
		this.raf = new RandomAccessFile(f, "r");
		player = new ThreadedPlayer(this);
		player.start();
		initUi();
		initChildren(0);
	}

	/**
	 * Plays child 0 first on a level and the following child afterwards.
	 */
	protected void play()
	{
		System.out.println("play");

		if (thisChild() < children.size())
		{
			playing = true;
			if (playedFirst)	
				play(nextChild());
			else
				play(thisChild());
		}
	}

	/**
	 * Runs on the player thread and is synchronized with initChildren, so a level change is never
	 * seen half done. It advances only while playing and a later child exists.
	 */
	public synchronized void donePlaying()
	{
		// the first child of the directory has now been played
		if (thisChild() == 0)
			playedFirst = true;

		if (playing && thisChild() < children.size() - 1){
			play(nextChild());
		}
	}

	protected void play(int i)
	{
		System.out.println("playing " + i);

		List child = (List) children.get(i);
		player.play(new AudioBlockInputStream(toAudioBlockArray(child)));
	}

	/**
	 * Unlike pause, clears playing so the current item is not followed automatically.
	 */
	protected void stop()
	{
		playing = false;
		pause();
	}

	protected void pause()
	{
		player.halt();
	}

	protected void resume()
	{
		if (playing)
			play();
		else
			play(thisChild());
	}

	public void home()
	{
		try
		{
			System.out.println("home");
			pause();
			initChildren(0);
			resume();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void up()
	{
		try
		{
			System.out.println("up");
			// pause rather than stop keeps playing set, so resume carries playback onto the parent
			// level.
			pause();
			initChildren(parentPosition);
			resume();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Follows the current child's down link; a link of 0 or less leaves the reader paused on the
	 * same level.
	 */
	public void down()
	{
		try
		{
			System.out.println("down");
			pause();

			List child = (List) children.get(thisChild());
			AudioBlock b = (AudioBlock) child.get(0);
			long link = b.getDownLink();
			if (link > 0)
			{
				long position = (link - BASE_BLOCK) * LINK_UNIT;
				initChildren(position);
				resume();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void forward()
	{
		System.out.println("forward");
		// Stopping first makes resume play only the newly selected child, without auto-advance; at
		// the last child it beeps instead.
		stop();

		if (thisChild() < children.size() - 1)
		{
			nextChild();
			resume();
		}
		else
			beep();
	}

	public void back()
	{
		System.out.println("back");
		stop();

		if (thisChild() > 0)
		{
			prevChild();
			resume();
		}
		else
			beep();
	}

	public void info()
	{
		try
		{
			System.out.println("info");
			List child = (List) children.get(thisChild());
			// The level's first block position comes from the parent's down link, or is 0 at the
			// top level.
			long start = findStartFromParent(parentPosition);
			System.out.println("CHILD " + thisChild() + " node has " + child.size() + " audio blocks starting at " + start);

			for (int i = 0; i < child.size(); i++)
			{
				start = print((AudioBlock) child.get(i), start);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected long print(AudioBlock b, long pos)
	{
		System.out.println("  LOCATION " + pos);
		System.out.println(b);
		return pos + BLOCK_SIZE;
	}

	public void toggle()
	{
		if (playing)
			stop();
		else
			play();
	}

	protected void exit()
	{
		System.out.println("exit");
		stop();
	}

	public void started()
	{
		System.out.println("started");
	}

	/**
	 * Loads the level holding the block at middle and selects the child starting there.
	 * parentPosition comes from the first block's up link and is 0 when that link is 0.
	 */
	protected synchronized void initChildren(long middle) throws IOException
	{
		long start = findStart(middle);
		children = readChildren(start);
		childIndex = findIndex(middle, start, children);

		playedFirst = false;

		List firstChild = (List)children.get(0);
		AudioBlock b = (AudioBlock) firstChild.get(0);
		long link = b.getUpLink();
		
		parentPosition = (link != 0) ? (link - BASE_BLOCK) * LINK_UNIT : 0;

		System.out.println("children=" + children.size() + " parent=" + parentPosition);

	}

	/**
	 * Sums child sizes to find the child whose first block lies exactly at middle, e.g. start 0
	 * with sizes 3 and 2 puts child 1 at 6144. Returns -1 when middle is the start or no child
	 * begins there.
	 */
	protected int findIndex(long middle, long start, List children)
	{
		if (middle != start)
		{
			long pos = start;
			for (int i = 0; i < children.size(); i++)
			{
				List child = (List) children.get(i);
				if (pos == middle)
					return i;
				pos += child.size() * BLOCK_SIZE;
			}
		}
		return -1;
	}

	/**
	 * The first block always opens the first child, and each later start block opens a new one;
	 * readBlocks returns at least one block.
	 */
	protected List readChildren(long start) throws IOException
	{
		long position = start;
		List childs = new ArrayList();
		List child = new ArrayList();

		List blocks = readBlocks(start);
		AudioBlock b = (AudioBlock) blocks.get(0);
		child.add(b);

		for (int i = 1; i < blocks.size(); i++)
		{
			b = (AudioBlock) blocks.get(i);

			if (b.isStartBlock())
			{
				childs.add(child);
				child = new ArrayList();
			}
			child.add(b);
		}

		childs.add(child);
		return childs;
	}

	/**
	 * Steps back one block at a time until it finds a start block with a non-zero up link, or
	 * returns 0 on reaching the file start.
	 */
	protected long findStart(long middle) throws IOException
	{
		long position = middle;
		AudioBlock b = readBlock(position);

		while (!b.isStartBlock() || b.getUpLink() == 0)
		{
			position -= BLOCK_SIZE;

			if (position <= 0)
			{
				position = 0;
				break;
			}
			b = readBlock(position);
		}

		return position;
	}

	protected long findStartFromParent(long parent) throws IOException
	{
		if (parent == 0)
			return 0;

		AudioBlock b = readBlock(parent);
		long start = (b.getDownLink() - BASE_BLOCK) * LINK_UNIT;
		return start;
	}

	/**
	 * Reads forward until end of file or a start block whose non-zero up link differs from the
	 * first block's.
	 */
	protected List readBlocks(long start) throws IOException
	{
		long position = start;
		List blocks = new ArrayList();

		AudioBlock b = readBlock(start);
		long parentLink = b.getUpLink();
		
		do
		{
			blocks.add(b);
			position += BLOCK_SIZE;
			
			if (position >= raf.length())
				return blocks;
			
			b = readBlock(position);
		}
		while (!b.isStartBlock() || same(parentLink, b.getUpLink()));

		return blocks;
	}

	/**
	 * An up link of 0 counts as matching any parent.
	 */
	protected boolean same(long link1, long link2){
		if (link2 == 0)
			return true;
		else
			return link1 == link2;
	}
	
	protected AudioBlock readBlock(long position) throws IOException
	{
		byte[] bytes = new byte[BLOCK_SIZE];
		raf.seek(position);
		raf.read(bytes, 0, bytes.length);
		AudioBlock b = new AudioBlock(bytes);
		return b;
	}

	protected AudioBlock[] toAudioBlockArray(List blocks)
	{
		AudioBlock[] a = new AudioBlock[blocks.size()];
		blocks.toArray(a);
		return a;
	}

	protected int thisChild()
	{
		return childIndex == -1 ? 0 : childIndex;
	}

	protected int nextChild()
	{
		if (playedFirst && childIndex == -1)
			childIndex = 0;
			
		childIndex++;
		return childIndex;
	}

	protected int prevChild()
	{
		if (childIndex > 0)
			childIndex--;
		
		return childIndex;
	}

	protected void beep()
	{
		Toolkit.getDefaultToolkit().beep();
	}

	public void initUi()
	{
		JFrame f = new JFrame("QuabeVik Simulator");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel ui = getUI();
		f.getContentPane().add(ui);
		f.pack();
		f.setIconImage(getIcon("frameLogo.gif").getImage());

		f.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
			public void windowOpened(WindowEvent e)
			{
				started();
			}
		});

		f.show();
	}

	protected JPanel getUI()
	{
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(new JLabel(getIcon("quabevikDevice.jpg")));

		p.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				System.out.println("\n------------------------------------------------");
				int c = e.getKeyCode();

				if (c == KeyEvent.VK_UP)
					up();
				else if (c == KeyEvent.VK_DOWN)
					down();
				else if (c == KeyEvent.VK_RIGHT)
					forward();
				else if (c == KeyEvent.VK_LEFT)
					back();
				else if (c == KeyEvent.VK_ENTER)
					info();
				else if (c == KeyEvent.VK_HOME)
					home();
				else if (c == KeyEvent.VK_SPACE)
					toggle();
			}
		});

		// The panel must be focusable and hold focus for key presses to reach its listener.
		p.setFocusable(true);
		p.requestFocusInWindow();
		return p;
	}

	protected ImageIcon getIcon(String name)
	{
		return new ImageIcon(getClass().getResource(name));
	}

	/**
	 * Single consumer thread. play queues one stream, run waits on waitLock until one arrives and
	 * decodes it with a JLayer Player, then calls donePlaying 700 ms after play() returns.
	 */
	private class ThreadedPlayer extends Thread
	{
		private Object waitLock = new Object();
		private InputStream in;
		private LibraryReader reader;
		private javazoom.jl.player.Player player;

		private ThreadedPlayer(LibraryReader reader)
		{
			this.reader = reader;
		}

		/**
		 * Ignored while an earlier stream is still waiting to be picked up.
		 */
		public synchronized void play(InputStream in)
		{
			if (!somethingToPlay())
			{
				this.in = in;
				synchronized(waitLock)
				{
					waitLock.notify();
				}
			}
		}

		public synchronized boolean somethingToPlay()
		{
			return in != null;
		}

		/**
		 * Closing the current Player ends its blocking play() call on the player thread.
		 */
		public synchronized void halt()
		{
			try
			{
				if (player != null)
				{
					player.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		public void run()
		{
			while(true)
			{
				boolean playedSomething = false;

				synchronized(waitLock)
				{
					if (in == null)
					{
						try
						{
							System.out.println("Player waiting");
							waitLock.wait();
							System.out.println("Player woke up");
						}
						catch(InterruptedException e)
						{
						}
					}
				}

				javazoom.jl.player.Player current = null;
				// in is cleared under the same lock play uses, so a new stream can be queued as
				// soon as this one is taken.
				synchronized(this)
				{
					if (somethingToPlay())
					{
						try
						{
							player = new Player(in);
							in = null;
							current = player;
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				if (current != null)
				{
					try
					{
						System.out.println("Player playing");
						current.play();
						playedSomething = true;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				if (playedSomething)
				{
					try{Thread.currentThread().sleep(700);}catch(InterruptedException e){}
					System.out.println("Player done playing");
					reader.donePlaying();
				}
			}
		}
	}
}
