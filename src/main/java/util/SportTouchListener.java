package util;

/**
 * The sport button's feedback, the same as eco's.
 */
public final class SportTouchListener extends EcoTouchListener {
}
