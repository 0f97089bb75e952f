/*
 * Static helpers for the Swing code: they turn key names such as CTRL-VK_S into key codes,
 * keystrokes and display text, schedule reflective method calls on the Swing event thread now or
 * after a delay, and build labels and word-wrapped text panels. Key parsing splits at the last
 * hyphen, looking up the part after it in keyMap and treating the part before it as the modifier
 * name. The invokeLater overloads end in two methods: the undelayed one wraps the call in a
 * MethodCall for SwingUtilities.invokeLater, the delayed one hands an Invocation to a one-shot
 * Swing Timer.
 */
package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class AwtUtil
{
  /**
   * Looks up the part after the last hyphen, so CTRL-VK_S yields the code for VK_S. Returns -1 for
   * null or for any name not in keyMap, such as VK_ENTER.
   */
  public static final int getKeyCode(String key)
  {
    if (key != null)
    {
      Integer i = (Integer) keyMap.get(getKeyCodeString(key));
      if (i != null)
        return i.intValue();
    }
    return -1;
  }

  /**
   * SHIFT-CTRL-VK_Z splits into prefix SHIFT-CTRL and key VK_Z, giving shift plus control. Only
   * the five prefix spellings below are recognised, in that exact order; CTRL-SHIFT, SHIFT alone
   * or any other prefix leaves the mask 0. Returns null when the key part is unknown.
   */
  public static final KeyStroke getKeyStroke(String key)
  {
    int keyCode = getKeyCode(key);
    if (keyCode == -1)
      return null;

    String smask = getMaskString(key);
    int mask = 0;
    if (smask == null)
      mask = 0;
    else if (smask.equals("CTRL"))
      mask = KeyEvent.CTRL_MASK;
    else if (smask.equals("ALT"))
      mask = KeyEvent.ALT_MASK;
    else if (smask.equals("SHIFT-CTRL"))
      mask = KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK;
    else if (smask.equals("SHIFT-ALT"))
      mask = KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK;
    else if (smask.equals("CTRL-ALT"))
      mask = KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK;

    return KeyStroke.getKeyStroke(keyCode, mask);
  }

  /**
   * key must be non-null; with no hyphen the whole key is returned.
   */
  protected static final String getKeyCodeString(String key)
  {
    int i = key.lastIndexOf("-");
    return i == -1 ? key : key.substring(i + 1);
  }

  /**
   * With no hyphen there is no modifier, and null is returned.
   */
  protected static final String getMaskString(String key)
  {
    int i = key.lastIndexOf("-");
    return i == -1 ? null : key.substring(0, i);
  }


  /**
   * Removes the first VK_ and recases the modifiers, so CTRL-VK_S becomes Ctrl-S; a key without
   * VK_ keeps its modifiers as written. A resource Action.<key>.Description, looked up with the
   * raw key, replaces the result when present.
   */
  public static final String getDisplayString(String key)
  {
    String s = key;
    int i = s.indexOf("VK_");
    if (i >= 0)
    {
      s = s.substring(0, i) + s.substring(i + 3);
      s = s.replaceAll("CTRL", "Ctrl");
      s = s.replaceAll("ALT", "Alt");
      s = s.replaceAll("SHIFT", "Shift");
    }
    String override = Resources.getInstance().getString("Action." + key + ".Description", true);
    return override == null ? s : override;
  }


  /**
   * Adds the dialog's border insets to the wanted content size: content 300x200 with insets of 4
   * on each side except 24 on top gives 308x228.
   */
  public static final Dimension getDialogSize(Dialog d, Dimension contentSize)
  {
    Insets insets = d.getInsets();
    int contentWidth = contentSize.width;
    int contentHeight = contentSize.height;
    return new Dimension(contentWidth + insets.left + insets.right, contentHeight + insets.top + insets.bottom);
  }

  public final static JPanel wrap(JComponent c, String position)
  {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new BorderLayout());
    p.add(c, position);
    return p;
  }

  public final static void invokeLater(Object target, String method)
  {
    AwtUtil.invokeLater(target, method, null, null, null);
  }

  public final static void invokeLater(Object target, String method, Object param)
  {
    AwtUtil.invokeLater(target, method, param, null, null);
  }

  /**
   * params must not be null; the array goes on with a delay of 0.
   */
  public final static void invokeLater(Object target, String method, Object[] params)
  {
    AwtUtil.invokeLater(0, target, method, params);
  }

  /**
   * Only the first three elements of params are used; extra ones are ignored and missing ones
   * become null.
   */
  public final static void invokeLater(int delay, Object target, String method, Object[] params)
  {
    AwtUtil.invokeLater(delay, target, method, params.length > 0 ? params[0] : null, params.length > 1 ? params[1] : null, params.length > 2 ? params[2] : null);
  }

  public final static void invokeLater(Object target, String method, Object param1, Object param2)
  {
    AwtUtil.invokeLater(target, method, param1, param2, null);
  }

  /**
   * Null parameters are dropped rather than kept as placeholders, so the array shrinks and later
   * values shift: param1 null and param2 x give [x]. The call itself runs later on the Swing event
   * thread.
   */
  public final static void invokeLater(Object target, String method, Object param1, Object param2, Object param3)
  {
    List l = new ArrayList();
    if (param1 != null)
    {
      l.add(param1);
    }
    if (param2 != null)
    {
      l.add(param2);
    }
    if (param3 != null)
    {
      l.add(param3);
    }
    Object[] params = new Object[l.size()];
    l.toArray(params);

    MethodCall methodCall = new MethodCall(target, method, params);

    SwingUtilities.invokeLater(methodCall);
  }
  public final static void invokeLater(int delay, Object target, String method)
  {
    AwtUtil.invokeLater(delay, target, method, null, null, null);
  }

  public final static void invokeLater(int delay, Object target, String method, Object param)
  {
    AwtUtil.invokeLater(delay, target, method, param, null, null);
  }

  public final static void invokeLater(int delay, Object target, String method, Object param1, Object param2)
  {
    AwtUtil.invokeLater(delay, target, method, param1, param2, null);
  }

  /**
   * A positive delay starts a single-shot Timer whose action fires on the event thread after delay
   * milliseconds; Invocation gets all three parameters as given, nulls included. A zero or
   * negative delay takes the immediate path above, where nulls are dropped.
   */
  public final static void invokeLater(int delay, Object target, String method, Object param1, Object param2, Object param3)
  {
    if (delay > 0)
    {
      Timer timer = new Timer(delay, new Invocation(target, method, param1, param2, param3));
      timer.setInitialDelay(delay);
      timer.setRepeats(false);
      timer.start();
    }
    else
    {
      invokeLater(target, method, param1, param2, param3);
    }
  }

  /**
   * Linear search returning the first match or -1; every element of ss must be non-null, since
   * equals is called on it.
   */
  public static final int getIndex(String[] ss, String s)
  {
    for (int i = 0; i < ss.length; i++)
    {
      if (ss[i].equals(s)) return i;
    }
    return -1;
  }

  public static final JPanel getTextPanel(String txt, int max)
  {
    return getTextPanel(txt, max, Font.PLAIN, 11);
  }

  public static final JPanel getTextPanel(String txt, int max, int style)
  {
    return getTextPanel(txt, max, style, 11);
  }

  public static final JPanel getTextPanel(String txt, int max, int style, int size)
  {
    return getTextPanel(txt, max, style, size, null);
  }

  /**
   * Wraps greedily on spaces: a word starts a new line when the current line's length, trailing
   * space included, plus the word's length exceeds max. With max 10, aaaa bbbb cc gives "aaaa bbbb
   * " (5+4=9, not over 10) and "cc ". Each line becomes one label in a one-column grid.
   */
  public static final JPanel getTextPanel(String txt, int max, int style, int size, Color c)
  {
    JPanel p = new JPanel();
    p.setOpaque(false);
    List labels = new ArrayList();
    StringTokenizer tok = new StringTokenizer(txt, " ");
    StringBuffer b = new StringBuffer();
    while (tok.hasMoreTokens())
    {
      String word = tok.nextToken();
      if (b.length() + word.length() > max)
      {
        JLabel label = getLabel(b.toString(), style);
        label.setForeground(c);
        labels.add(label);
        b = new StringBuffer();
      }
      b.append(word).append(" ");
    }
    if (b.length() > 0)
    {
      JLabel label = getLabel(b.toString(), style);
      label.setForeground(c);
      labels.add(label);
    }
    p.setLayout(new GridLayout(labels.size(), 1, 0, 0));
    for (int i = 0; i < labels.size(); i++)
    {
      p.add((JLabel) labels.get(i));
    }
    return p;
  }

  public static JLabel getLabel(String txt, int style)
  {
    return getLabel(txt, style, 11, null, null);
  }

  public static JLabel getLabel(String txt, int style, Color c)
  {
    return getLabel(txt, style, 11, c, null);
  }

  public static JLabel getLabel(String txt, int style, String icon)
  {
    return getLabel(txt, style, 11, null, icon);
  }

  public static JLabel getLabel(String txt, int style, int size, String icon)
  {
    return getLabel(txt, style, size, null, icon);
  }

  /**
   * A null txt becomes an empty label; with an icon the text sits to its left; a null colour keeps
   * the default foreground.
   */
  public static JLabel getLabel(String txt, int style, int size, Color c, String icon)
  {
    if (txt == null)
    {
      txt = "";
    }
    JLabel l = new JLabel(txt);
    if (icon != null)
    {
      l.setIcon(getImageIcon(icon));
      l.setHorizontalTextPosition(SwingConstants.LEFT);
    }
    l.setFont(new Font("SansSerif", style, size));
    if (c != null)
    {
      l.setForeground(c);
    }
    return l;
  }

  public static ImageIcon getImageIcon(String icon)
  {
    return new ImageIcon(Resources.getResource(icon));
  }

  /**
   * Maps VK_ names to KeyEvent codes for getKeyCode; only digits, letters, F1 to F12, arrows,
   * space, page up and down, end, home and delete are listed.
   */
  protected static Map keyMap = new HashMap();

  static
  {
    keyMap.put("VK_0", new Integer(KeyEvent.VK_0));
    keyMap.put("VK_1", new Integer(KeyEvent.VK_1));
    keyMap.put("VK_2", new Integer(KeyEvent.VK_2));
    keyMap.put("VK_3", new Integer(KeyEvent.VK_3));
    keyMap.put("VK_4", new Integer(KeyEvent.VK_4));
    keyMap.put("VK_5", new Integer(KeyEvent.VK_5));
    keyMap.put("VK_6", new Integer(KeyEvent.VK_6));
    keyMap.put("VK_7", new Integer(KeyEvent.VK_7));
    keyMap.put("VK_8", new Integer(KeyEvent.VK_8));
    keyMap.put("VK_9", new Integer(KeyEvent.VK_9));
    keyMap.put("VK_A", new Integer(KeyEvent.VK_A));
    keyMap.put("VK_B", new Integer(KeyEvent.VK_B));
    keyMap.put("VK_C", new Integer(KeyEvent.VK_C));
    keyMap.put("VK_D", new Integer(KeyEvent.VK_D));
    keyMap.put("VK_E", new Integer(KeyEvent.VK_E));
    keyMap.put("VK_F", new Integer(KeyEvent.VK_F));
    keyMap.put("VK_G", new Integer(KeyEvent.VK_G));
    keyMap.put("VK_H", new Integer(KeyEvent.VK_H));
    keyMap.put("VK_I", new Integer(KeyEvent.VK_I));
    keyMap.put("VK_J", new Integer(KeyEvent.VK_J));
    keyMap.put("VK_K", new Integer(KeyEvent.VK_K));
    keyMap.put("VK_L", new Integer(KeyEvent.VK_L));
    keyMap.put("VK_M", new Integer(KeyEvent.VK_M));
    keyMap.put("VK_N", new Integer(KeyEvent.VK_N));
    keyMap.put("VK_O", new Integer(KeyEvent.VK_O));
    keyMap.put("VK_P", new Integer(KeyEvent.VK_P));
    keyMap.put("VK_Q", new Integer(KeyEvent.VK_Q));
    keyMap.put("VK_R", new Integer(KeyEvent.VK_R));
    keyMap.put("VK_S", new Integer(KeyEvent.VK_S));
    keyMap.put("VK_T", new Integer(KeyEvent.VK_T));
    keyMap.put("VK_U", new Integer(KeyEvent.VK_U));
    keyMap.put("VK_V", new Integer(KeyEvent.VK_V));
    keyMap.put("VK_W", new Integer(KeyEvent.VK_W));
    keyMap.put("VK_X", new Integer(KeyEvent.VK_X));
    keyMap.put("VK_Y", new Integer(KeyEvent.VK_Y));
    keyMap.put("VK_Z", new Integer(KeyEvent.VK_Z));

    keyMap.put("VK_F1", new Integer(KeyEvent.VK_F1));
    keyMap.put("VK_F2", new Integer(KeyEvent.VK_F2));
    keyMap.put("VK_F3", new Integer(KeyEvent.VK_F3));
    keyMap.put("VK_F4", new Integer(KeyEvent.VK_F4));
    keyMap.put("VK_F5", new Integer(KeyEvent.VK_F5));
    keyMap.put("VK_F6", new Integer(KeyEvent.VK_F6));
    keyMap.put("VK_F7", new Integer(KeyEvent.VK_F7));
    keyMap.put("VK_F8", new Integer(KeyEvent.VK_F8));
    keyMap.put("VK_F9", new Integer(KeyEvent.VK_F9));
    keyMap.put("VK_F10", new Integer(KeyEvent.VK_F10));
    keyMap.put("VK_F11", new Integer(KeyEvent.VK_F11));
    keyMap.put("VK_F12", new Integer(KeyEvent.VK_F12));

    keyMap.put("VK_UP", new Integer(KeyEvent.VK_UP));
    keyMap.put("VK_DOWN", new Integer(KeyEvent.VK_DOWN));
    keyMap.put("VK_LEFT", new Integer(KeyEvent.VK_LEFT));
    keyMap.put("VK_RIGHT", new Integer(KeyEvent.VK_RIGHT));
    keyMap.put("VK_SPACE", new Integer(KeyEvent.VK_SPACE));
    keyMap.put("VK_PAGE_UP", new Integer(KeyEvent.VK_PAGE_UP));
    keyMap.put("VK_PAGE_DOWN", new Integer(KeyEvent.VK_PAGE_DOWN));
    keyMap.put("VK_END", new Integer(KeyEvent.VK_END));
    keyMap.put("VK_HOME", new Integer(KeyEvent.VK_HOME));
    keyMap.put("VK_DELETE", new Integer(KeyEvent.VK_DELETE));
  }

}
