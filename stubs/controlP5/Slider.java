// Stands in for ControlP5's Slider: it only shows the value the sketch sets, filled in
// proportion along its longer side.
package controlP5;

import processing.core.PApplet;

/**
 * Ignores the mouse; a ControlP5 slider follows a drag.
 */
public class Slider extends Controller {

  void draw(PApplet p) {
    float f = (value - min) / (max - min);
    p.fill(colorBackground);
    p.rect(x, y, w, h);
    p.fill(colorForeground);
    if (h > w) {
      p.rect(x, y + h - h * f, w, h * f);
    } else {
      p.rect(x, y, w * f, h);
    }
    p.fill(255);
    p.textAlign(PApplet.LEFT, PApplet.CENTER);
    p.text(valueLabel() + " " + name, x + w + 3, y + h / 2);
  }
}
