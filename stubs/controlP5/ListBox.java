// Stands in for ControlP5's ListBox: a caption bar above a column of items. A press on an item
// makes its value the list's value and calls the sketch's controlEvent().
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

public class ListBox extends Controller {

  static final int ITEM_HEIGHT = 15;
  Label caption = new Label();
  ArrayList<String> itemNames = new ArrayList<String>();
  ArrayList<Integer> itemValues = new ArrayList<Integer>();

  public Label captionLabel() {
    return caption;
  }

  public void addItem(String theName, int theValue) {
    itemNames.add(theName);
    itemValues.add(theValue);
  }

  void draw(PApplet p) {
    p.fill(colorBackground);
    p.rect(x, y - ITEM_HEIGHT, w, ITEM_HEIGHT);
    p.textAlign(PApplet.LEFT, PApplet.CENTER);
    p.fill(255);
    p.text(caption.toString(), x + 3, y - ITEM_HEIGHT / 2);
    // Items beyond the height are neither drawn nor pickable; a ControlP5 list box scrolls to
    // them.
    for (int i = 0; i < itemNames.size() && (i + 1) * ITEM_HEIGHT <= h; i++) {
      p.fill(colorForeground);
      p.rect(x, y + i * ITEM_HEIGHT, w, ITEM_HEIGHT - 1);
      p.fill(255);
      p.text(itemNames.get(i), x + 3, y + i * ITEM_HEIGHT + ITEM_HEIGHT / 2);
    }
  }

  void press(ControlP5 cp5, int mx, int my) {
    int i = (my - y) / ITEM_HEIGHT;
    if (i < itemNames.size()) {
      value = itemValues.get(i);
      cp5.invoke("controlEvent", ControlEvent.class, new ControlEvent(this));
    }
  }
}
