package seltato;

/** A width and height, such as the size of a signature annotation. */
public class Dimensions {

	private final int width;
	private final int height;

	public Dimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
