// Stands in for ControlP5's Numberbox: dragging along its direction changes the value by its
// multiplier per pixel, kept within min and max.
package controlP5;

import processing.core.PApplet;

public class Numberbox extends Controller {

  int direction;  // 0 horizontal, else vertical
  float multiplier = 1;

  public void setDirection(int theDirection) {
    direction = theDirection;
  }

  public void setMin(float theMin) {
    min = theMin;
  }

  public void setMax(float theMax) {
    max = theMax;
  }

  public void setMultiplier(float theMultiplier) {
    multiplier = theMultiplier;
  }

  void draw(PApplet p) {
    p.fill(colorBackground);
    p.rect(x, y, w, h);
    p.fill(255);
    p.textAlign(PApplet.LEFT, PApplet.CENTER);
    p.text(valueLabel(), x + 3, y + h / 2);
    p.textAlign(PApplet.LEFT, PApplet.TOP);
    p.text(name, x, y + h + 2);
  }

  void press(ControlP5 cp5, int mx, int my) {
    cp5.dragged = this;
  }

  /**
   * Changes only the value; ControlP5 would also call the sketch's method of that name.
   */
  void drag(int dx, int dy) {
    setValue(value + (direction == 0 ? dx : dy) * multiplier);
  }
}
