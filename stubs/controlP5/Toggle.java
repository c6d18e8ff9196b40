// Stands in for ControlP5's Toggle: a press flips it and calls the sketch's method with its state.
package controlP5;

import processing.core.PApplet;

public class Toggle extends Controller {

  void draw(PApplet p) {
    p.fill(value == 1 ? colorForeground : colorBackground);
    p.rect(x, y, w, h);
    p.fill(255);
    p.textAlign(PApplet.LEFT, PApplet.TOP);
    p.text(name, x, y + h + 2);
  }

  void press(ControlP5 cp5, int mx, int my) {
    value = 1 - value;
    cp5.invoke(name, boolean.class, value == 1);
  }
}
