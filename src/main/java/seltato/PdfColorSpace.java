/*
 * Turns colour components from the PDF colour-space families into RGB floats in 0..1 or an AWT
 * Color. An instance is created for one type, by constant or by name, and then filled through
 * setters (palette, Lab range, white point, tint-function data) before toRgb runs. toRgb picks one
 * mapping routine by type. Separation colours pass through a TintTransform, and its output is then
 * mapped by the alternate space held in spaceName. Lab results are cached per instance.
 */
package seltato;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PdfColorSpace {
	/**
	 * Used for CalGray, Lab and ICC conversion; createColorSpace supplies a built-in default for
	 * the type, and setColorSpace replaces it only with a non-null value.
	 */
	private ColorSpace colorSpace;
	/**
	 * Maps a packed Lab key to a packed 0xRRGGBB result; only mapLab fills it.
	 */
	private Map<Integer, Integer> cache;
	private int type;
	private String separationName;
	/**
	 * Alternate space behind a separation; it defaults to DeviceRGB, so without setSpaceName the
	 * tint output is returned unchanged.
	 */
	private String spaceName;
	private int[] palette;
	private int[] colorantIndexes;
	/**
	 * Holds min a, max a, min b, max b, used both for Lab clamping and for cache keys.
	 */
	private float[] labRange = new float[] {-100, 100, -100, 100};
	private float[] whitePoint = new float[] { 0, 1, 0 };
	private float[] gammaValues = new float[] { 1, 1, 1 };
	private float[] blackPoint = new float[] { 0, 0, 0 };
	private TintTransform tintFunction  = new TintTransform(0);

	private PdfColorSpace(int type) {
		spaceName = "DeviceRGB";
		cache = new HashMap<Integer, Integer>();
		this.type = type;
		this.colorSpace = createColorSpace(this.type);
	}

	public static PdfColorSpace forType(int type) {
		return new PdfColorSpace(type);
	}

	/**
	 * A leading slash is stripped, so "/DeviceCMYK" and "DeviceCMYK" give the same type; a null
	 * name throws here.
	 */
	public static PdfColorSpace forName(String name) {
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		int type = typeFromName(name);
		return new PdfColorSpace(type);
	}

	public void setColorSpace(ColorSpace colorSpace) {
		if (colorSpace != null) {
			this.colorSpace = colorSpace;
		}
	}

	public int getType() {
		return type;
	}

	public static ColorSpace createColorSpace(int type) {
		ColorSpace colorSpace;
		switch (type) {
			case TYPE_DEVICE_CMYK:
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
				break;

			case TYPE_DEVICE_GRAY:
			case TYPE_CAL_GRAY:
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
				break;

			case TYPE_CAL_RGB:
			case TYPE_LAB:
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);
				break;

			default:
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
				break;
		}
		return colorSpace;
	}

	/**
	 * A null input yields black. Gray values above 1 are read as 0..255, so 128 becomes about
	 * 0.502, and an empty gray array gives a fixed dark gray.
	 */
	public float[] toRgb(float[] c) {
		if (c == null) {
			return new float[] { 0, 0, 0 };
		}
		switch (type) {
			case TYPE_DEVICE_CMYK:
				return cmykToRgb(c);

			case TYPE_DEVICE_GRAY: {
				if (c.length == 0) {
					return new float[] { 0.2509f, 0.2509f, 0.2509f };
				}
				float v = c[0];
				if (v > 1) {
					v /= 255;
				}
				return new float[] { v, v, v };
			}
			case TYPE_CAL_GRAY:
				return mapCalGray(c);

			case TYPE_ICC:
				return mapIcc(c);

			case TYPE_INDEXED:
				return mapIndexed(c);

			case TYPE_SEPARATION:
				return mapSeparation(c);

			case TYPE_LAB:
				return mapLab(c);

			// Other types pass components through: one is copied to all three channels, three are
			// copied, four keep only the first three, and any other count gives black.
			default:
				switch (c.length) {
					case 1:
						return new float[] { c[0], c[0], c[0] };

					case 3:
						return new float[] { c[0], c[1], c[2] };

					case 4:
						return new float[] { c[0], c[1], c[2] };

					default:
						return new float[] { 0, 0, 0 };
				}
		}
	}

	/**
	 * A null or empty conversion gives white, and a one-element result is treated as gray.
	 */
	public Color toColor(float[] c) {
		float[] rgb = toRgb(c);
		if (rgb == null) {
			return Color.white;
		}
		if (rgb.length == 0) {
			return Color.white;
		}
		if (rgb.length == 1) {
			return new Color(rgb[0], rgb[0], rgb[0]);
		}
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * Unknown tint function types are only logged and evaluation still runs; a null tint result
	 * falls back to black.
	 */
	private final float[] mapSeparation(float[] c) {
		float[] rgb = tintFunction.evaluate(c);
		int tintType = tintFunction.getFunctionType();
		if (tintType != 0 & tintType != 2 & tintType != 3 & tintType != 4) {
			Log.warn("cannot map " + (separationName != null ? separationName : "separated " + spaceName) + " into rgb");
			Log.warn("unknown function type " + tintType + " for mapping separation colorspot into rgb colorspace");
		}			
		if (rgb == null) {
			rgb = new float[] { 0, 0, 0 };
		}			
		// For a CMYK alternate space, four outputs go through cmykToRgb, and a separation named
		// Black whose RGB is not neutral is forced to black.
		switch(PdfColorSpace.typeFromName(spaceName)) {
			case PdfColorSpace.TYPE_DEVICE_CMYK:
				if (rgb.length == 4) {
					rgb = cmykToRgb(rgb);
				}
				if ("Black".equals(separationName) && (rgb[0] != rgb[1] || rgb[0] != rgb[2])) {
					Log.info("sampled seperation color " + Arrays.toString(rgb) + " does not match pantone name '" + separationName + "'");
					return new float[] { 0, 0, 0 };
				}
				else {
					return rgb;
				}
				
			case PdfColorSpace.TYPE_LAB:
				return mapLab(rgb);
				
			default:
				return rgb;
		}
	}

	/**
	 * Raises the first component to the first gamma, scales the white point by it to get XYZ and
	 * converts with colorSpace; c needs at least one element.
	 */
	private final float[] mapCalGray(float[] c) {        
		// convert to XYZ
		float[] xyz = new float[3];
		float a = (float) Math.pow(c[0], gammaValues[0]);
		xyz[0] = whitePoint[0] * a;
		xyz[1] = whitePoint[1] * a;
		xyz[2] = whitePoint[2] * a;

		// now convert XYZ to RGB.
		c = colorSpace.toRGB(xyz);
		return c;
	}

	/**
	 * One component is copied to all three channels; otherwise an ICC space converts directly, and
	 * any other space treats the input as CMYK, which needs four components.
	 */
	private final float[] mapIcc(float[] c) {
		if (c.length == 1) {
			return new float[] { c[0], c[0], c[0] };
		}
		if (colorSpace instanceof ICC_ColorSpace) {
			return colorSpace.toRGB(c);
		} else {
			return cmykToRgb(c);
		}
	}

	/**
	 * palette must be set first, with entries packed as 0xRRGGBB. The rounded index is clamped
	 * into range, so 2.6 gives 3 and -1 gives 0; entry 0x336699 yields 0.2, 0.4, 0.6.
	 */
	private final float[] mapIndexed(float[] c) {
		float[] rgb = new float[3];
		int index = Math.round(c[0]);
		if (index < 0) {
			index = 0;
		}
		if (index >= palette.length) {
			index = palette.length - 1;
		}
		int calculatedColor = palette[index];
		rgb[0] = ((calculatedColor >> 16) & 0xFF) / 255.0f;
		rgb[1] = ((calculatedColor >> 8) & 0xFF) / 255.0f;
		rgb[2] = (calculatedColor & 0xFF) / 255.0f;
		return rgb;
	}

	private final float[] mapLab(float[] c) {
		// Input without exactly three components is treated as gray, scaled down from 0..255 when
		// above 1.
		if (c.length != 3) {
			if (c[0] > 1) {
				return new float[] { c[0] / 255, c[0] / 255, c[0] / 255 };
			}
			else {
				return new float[] { c[0], c[0], c[0] };
			}
		}
		float l = c[0];
		float a = c[1];
		float b = c[2];
		
		// Clamping keeps the key in range: with the default range, L 50, a 0, b 0 gives 50<<16 +
		// 100<<8 + 100 = 3302500. Fractions are truncated, so nearby colours share one cached
		// result.
		if (l < 0) l = 0;
		else if (l > 100) l = 100;
		if (a < labRange[0]) a = labRange[0];
		else if (a > labRange[1]) a = labRange[1];
		if (b < labRange[2]) b = labRange[2];
		else if (b > labRange[3]) b = labRange[3];

		Integer sc = ((int) l) << 16;
		sc += ((int) (a - labRange[0])) << 8;
		sc += ((int) (b - labRange[2]));

		Integer ret = cache.get(sc);
		int red;
		int green;
		int blue;
		if (ret == null) {
			// Maps each f value back through the cube above the 6/29 threshold or a linear segment
			// below it, then scales by whitePoint and converts; bytes are clamped to 0..255 before
			// caching.
			float fy = (l + 16) / 116;
			float fx = fy + (a / 500);
			float fz = fy - (b / 200);
			float[] fxyz = new float[] { fx, fy, fz };
			float point = 6 / 29f;
			float[] xyz = new float[3];
			for (int i = 0; i < 3; i++) {
				if (fxyz[i] >= point) {
					xyz[i] = whitePoint[i] * fxyz[i] * fxyz[i] * fxyz[i];
				} else {
					xyz[i] = whitePoint[i] * 0.12841855f * (fxyz[i] - 0.13793103f);
				}
			}
			float[] rgbF = colorSpace.toRGB(xyz);
			int red1 = (int) (rgbF[0] * 255);
			int green1 = (int) (rgbF[1] * 255);
			int blue1 = (int) (rgbF[2] * 255);
			red = clampByte(red1);
			green = clampByte(green1);
			blue = clampByte(blue1);
			cache.put(sc, (red << 16) + (green << 8) + blue);
		} else {
			red = (ret >> 16) & 0xFF;
			green = (ret >> 8) & 0xFF;
			blue = ret & 0xFF;
		}
		return new float[] { red / 255f, green / 255f, blue / 255f };
	}
	
	private static int clampByte(int value) {
		if (value < 0) value = 0;
		return Math.min(value, 255);
	}

	/**
	 * Adds black to each of C, M and Y, capped at 1, so C 0.2 with K 0.5 gives red 0.3; this needs
	 * four components.
	 */
	private static float[] cmykToRgb(float[] cmyk) {
		float[] rgb = new float[3];
		rgb[0] = 1 - Math.min(1, cmyk[0] + cmyk[3]);
		rgb[1] = 1 - Math.min(1, cmyk[1] + cmyk[3]);
		rgb[2] = 1 - Math.min(1, cmyk[2] + cmyk[3]);
		return rgb;
	}

	public void setSeparationName(String name) {
		this.separationName = name;
	}

	public void setSpaceName(String name) {
		this.spaceName = name;
	}

	/**
	 * Zero or negative indexes become 255 before reaching the tint function.
	 */
	public void setColorantIndexes(int index) {
		colorantIndexes = new int[1];
		colorantIndexes[0] = index > 0 ? index : 255;
		tintFunction.setIntArray(colorantIndexes);
	}

	/**
	 * sets the range of vor example a lab color space
	 * @param floats float[4] with  min_a, max_a, min_b, max_b
	 */
	public void setRange(float[] floats) {
		// labRange changes only for non-null input, but the value, including null, is always
		// forwarded to the tint function.
		if (floats != null) {
			this.labRange = floats;
		}
		tintFunction.setColorRange(floats);
	}

	public void setWhitePoint(float[] whitePoint2) {
		if (whitePoint2 != null) {
			this.whitePoint = whitePoint2;
		}
	}

	public void setBlackPoint(float[] blackPoint) {
		if (blackPoint != null) {
			this.blackPoint = blackPoint;
		}
	}

	public void setFunctionData(byte[] bytes, int bps) {
		tintFunction.setSamples(bytes, bps);
	}

	public void setFunctionBytes(byte[] bytes) {
		tintFunction.setProgram(bytes);
	}

	public void setFunctionDomain(float[] floats) {
		tintFunction.setDomain(floats);
	}

	public void setFunctionRange(float[] floats) {
		tintFunction.setRange(floats);
	}

	public void setFunctionCoefficients(float[] floats) {
		tintFunction.setCoefficients(floats);
	}

	public void setFunctionEncode(float[] floats) {
		tintFunction.setEncode(floats);
	}

	public void setFunctionDecode(float[] floats) {
		tintFunction.setDecode(floats);
	}

	public void setFunctionSize(float[] floats) {
		tintFunction.setSize(floats);
	}

	public void setFunctionIntArray(int[] value) {
		tintFunction.setIntArray(value);
	}

	public void setFunctionDouble(double value) {
		tintFunction.setExponent(value);
	}

	public void setPalette(int[] palette) {
		if (palette != null) {
			this.palette = palette;
		}
	}

	public void setFunctionInt(int value) {
		tintFunction.setFunctionType(value);
	}

	public void setFunctionOutputs(int value) {
		tintFunction.setOutputs(value);		
	}

	public static final int TYPE_DEVICE_RGB = 1;
	public static final int TYPE_DEVICE_CMYK = 2;
	public static final int TYPE_DEVICE_GRAY = 3;
	public static final int TYPE_DEVICE_N = 4;
	public static final int TYPE_SEPARATION = 5;
	public static final int TYPE_ICC = 6;
	public static final int TYPE_INDEXED = 7;
	public static final int TYPE_CAL_GRAY = 8;
	public static final int TYPE_CAL_RGB = 9;
	public static final int TYPE_LAB = 10;
	public static final int TYPE_PATTERN = 11;

	/**
	 * Checks run in order and the first substring found wins, so any name containing RGB returns
	 * TYPE_DEVICE_RGB, and a name with an uppercase G but not CalGray returns TYPE_DEVICE_GRAY
	 * before later checks. Null or unmatched names give -1.
	 */
	public static int typeFromName(String name) {
		if (name == null) {
			return -1;
		}
		if (name.contains("DeviceRGB") || name.contains("RGB")) {
			return TYPE_DEVICE_RGB;
		} else if (name.contains("DeviceCMYK") || name.contains("CMYK")) {
			return TYPE_DEVICE_CMYK;
		} else if (name.contains("DeviceGray") || (name.contains("G") && !name.contains("CalGray"))) {
			return TYPE_DEVICE_GRAY;
		} else if (name.contains("Separation")) {
			return TYPE_SEPARATION;
		} else if (name.contains("ICCBased")) {
			return TYPE_ICC;
		} else if (name.contains("DeviceN")) {
			return TYPE_DEVICE_N;
		} else if (name.contains("Indexed")) {
			return TYPE_INDEXED;
		} else if (name.contains("CalGray")) {
			return TYPE_CAL_GRAY;
		} else if (name.contains("CalRGB")) {
			return TYPE_CAL_RGB;
		} else if (name.contains("Lab")) {
			return TYPE_LAB;
		} else if (name.contains("Pattern")) {
			return TYPE_PATTERN;
		} else {
			return -1;
		}
	}

	/**
	 * Unknown types, including -1, are named DeviceRGB.
	 */
	public static String nameOfType(int type) {
		switch (type) {
			case TYPE_DEVICE_RGB:
				return "DeviceRGB";
			case TYPE_DEVICE_CMYK:
				return "DeviceCMYK";
			case TYPE_DEVICE_GRAY:
				return "DeviceGray";
			case TYPE_DEVICE_N:
				return "DeviceN";
			case TYPE_SEPARATION:
				return "Separation";
			case TYPE_ICC:
				return "ICCBased";
			case TYPE_INDEXED:
				return "Indexed";
			case TYPE_CAL_GRAY:
				return "CalGray";
			case TYPE_CAL_RGB:
				return "CalRGB";
			case TYPE_LAB:
				return "Lab";
			case TYPE_PATTERN:
				return "Pattern";
		}
		return "DeviceRGB";
	}
}
