/**
 * A spacer item; heights 10, 20 and 30 become half, one and one-and-a-half font heights.
 */
public final class Scale extends Item {

	public Scale() {
	}

	public Scale(int size) {
		if (size == 20) {
			size = Gfx.getFontHeight(0);
		} else if (size == 10) {
			size = Gfx.getFontHeight(0) / 2;
		} else if (size == 30) {
			size = 3 * Gfx.getFontHeight(0) / 2;
		}
		this.height = size;
	}
}
