package fr.bravetia.app;

/**
 * One turn-by-turn step: the index of the route point where it applies, its text and its icon.
 */
public final class NavigationInstruction {
    public final int shapeIndex;
    public final String text;
    public final String icon;
    public NavigationInstruction(int shapeIndex, String text, String icon) { this.shapeIndex = shapeIndex; this.text = text; this.icon = icon; }
}
