// Test helper: reads what the ControlP5 replacement shows, as a user sees it on screen.
package controlP5;

import java.util.List;

/**
 * Kept in package controlP5 to read the controls' package-private fields; items and itemValues
 * hand back the list box's own lists, not copies.
 */
public class Inspect {

  public static int background(Controller c) {
    return c.colorBackground;
  }

  public static String text(Textlabel l) {
    return l.text;
  }

  public static List<String> items(ListBox l) {
    return l.itemNames;
  }

  public static List<Integer> itemValues(ListBox l) {
    return l.itemValues;
  }
}
