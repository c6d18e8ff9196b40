// Stands in for ControlP5's Textlabel: a line of text.
package controlP5;

import processing.core.PApplet;

public class Textlabel extends Controller {

  String text;

  public void setValue(String theText) {
    text = theText;
  }

  void draw(PApplet p) {
    p.fill(255);
    p.textAlign(PApplet.LEFT, PApplet.TOP);
    p.text(text, x, y);
  }
}
