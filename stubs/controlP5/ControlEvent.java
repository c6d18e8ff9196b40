// Stands in for ControlP5's ControlEvent: what a list box hands to the sketch's controlEvent().
package controlP5;

public class ControlEvent {

  ListBox group;

  ControlEvent(ListBox theGroup) {
    group = theGroup;
  }

  public boolean isGroup() {
    return group != null;
  }

  public String name() {
    return group.name;
  }

  public ListBox group() {
    return group;
  }
}
