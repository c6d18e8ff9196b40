// Stands in for ControlP5's Button: a press calls the sketch's method named after it with its value.
package controlP5;

import processing.core.PApplet;

public class Button extends Controller {

  void draw(PApplet p) {
    p.fill(colorBackground);
    p.rect(x, y, w, h);
    p.fill(255);
    p.textAlign(PApplet.LEFT, PApplet.CENTER);
    p.text(name, x + 3, y + h / 2);
  }

  /**
   * Fires on press; ControlP5 buttons fire on release by default.
   */
  void press(ControlP5 cp5, int mx, int my) {
    cp5.invoke(name, int.class, (int) value);
  }
}
