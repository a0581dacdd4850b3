/*
 * Evaluates a PDF tint function in one call: evaluate picks the input components named by
 * intArray, clips them to the domain, dispatches on the function type and clips the outputs to the
 * range. The setters only store configuration in shared fields, so every needed field must be set
 * before evaluate runs. Sampled functions look up a bit-packed table, exponential ones interpolate
 * between coefficient rows, and calculator programs are tokenized and run on a Deque whose head is
 * the top of the stack, with run recursing into brace blocks for if and ifelse.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A PDF function as a separation or DeviceN colour space uses it to map tint values to the
 * alternate colour space: type 0 (sampled), type 2 (exponential interpolation, coefficients C0
 * followed by C1) and type 4 (PostScript calculator). Other types return the inputs clipped to
 * the range.
 */
public class TintTransform {

	private int functionType;
	private float[] domain;
	private float[] range;
	private float[] colorRange;
	private float[] coefficients;
	private float[] encode;
	private float[] decode;
	private float[] size;
	private int[] intArray;
	private double exponent = 1.0D;
	private int outputs;
	private byte[] samples;
	private int bitsPerSample;
	private byte[] program;

	public TintTransform(int functionType) {
		this.functionType = functionType;
	}

	public int getFunctionType() {
		return this.functionType;
	}

	/** Sets the function type. */
	public void setFunctionType(int functionType) {
		this.functionType = functionType;
	}

	/** Sets the exponent N of a type 2 function. */
	public void setExponent(double exponent) {
		this.exponent = exponent;
	}

	public void setOutputs(int outputs) {
		this.outputs = outputs;
	}

	/** The indexes of the input components the function reads (all when unset). */
	public void setIntArray(int[] intArray) {
		this.intArray = intArray;
	}

	/** The range of the colour space, used to clip outputs when the function has no range. */
	public void setColorRange(float[] colorRange) {
		this.colorRange = colorRange;
	}

	public void setSamples(byte[] samples, int bitsPerSample) {
		this.samples = samples;
		this.bitsPerSample = bitsPerSample;
	}

	/** The program text of a type 4 function. */
	public void setProgram(byte[] program) {
		this.program = program;
	}

	public void setDomain(float[] domain) {
		this.domain = domain;
	}

	public void setRange(float[] range) {
		this.range = range;
	}

	public void setCoefficients(float[] coefficients) {
		this.coefficients = coefficients;
	}

	public void setEncode(float[] encode) {
		this.encode = encode;
	}

	public void setDecode(float[] decode) {
		this.decode = decode;
	}

	public void setSize(float[] size) {
		this.size = size;
	}

	public float[] evaluate(float[] input) {
		float[] in = select(input);
		// Clipping stops at the last full domain pair, so inputs beyond it pass unclipped; in is
		// always a fresh array, so the caller's input is never modified.
		for (int i = 0; i < in.length && this.domain != null && 2 * i + 1 < this.domain.length; i++) {
			in[i] = clip(in[i], this.domain[2 * i], this.domain[2 * i + 1]);
		}
		float[] out;
		switch (this.functionType) {
			case 0:
				out = sampled(in);
				break;
			case 2:
				// Only the first input is read, as the exponential form takes a single input.
				out = exponential(in[0]);
				break;
			case 4:
				out = calculate(in);
				break;
			default:
				out = in;
		}
		// The function's own range wins; colorRange applies only when range is null, and outputs
		// beyond the available pairs stay unclipped.
		float[] r = this.range != null ? this.range : this.colorRange;
		for (int i = 0; out != null && r != null && i < out.length && 2 * i + 1 < r.length; i++) {
			out[i] = clip(out[i], r[2 * i], r[2 * i + 1]);
		}
		return out;
	}

	private float[] select(float[] input) {
		if (this.intArray == null) {
			return input.clone();
		}
		List<Float> values = new ArrayList<>();
		for (int index : this.intArray) {
			// Out-of-bounds indexes are dropped; for example, intArray {2, 5} with three inputs
			// yields just input[2], and if no index is valid all inputs are used.
			if (index >= 0 && index < input.length) {
				values.add(input[index]);
			}
		}
		if (values.isEmpty()) {
			return input.clone();
		}
		float[] in = new float[values.size()];
		for (int i = 0; i < in.length; i++) {
			in[i] = values.get(i);
		}
		return in;
	}

	private static float clip(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	private float[] exponential(float x) {
		// For example, coefficients {0, 0, 1, 1} with outputs unset give n = 2, C0 = {0, 0} and C1
		// = {1, 1}.
		int n = this.outputs > 0 ? this.outputs : (this.coefficients == null ? 1 : this.coefficients.length / 2);
		float[] out = new float[n];
		for (int j = 0; j < n; j++) {
			float c0 = this.coefficients != null && j < this.coefficients.length ? this.coefficients[j] : 0.0F;
			// Missing entries default to C0 = 0 and C1 = 1, so without coefficients the result is
			// x to the N; x = 0.5 with N = 2 gives 0.25.
			float c1 = this.coefficients != null && n + j < this.coefficients.length ? this.coefficients[n + j] : 1.0F;
			out[j] = (float) (c0 + Math.pow(x, this.exponent) * (c1 - c0));
		}
		return out;
	}

	/**
	 * Looks up the nearest sample of the (multi-dimensional) table after mapping each input
	 * through domain and encode, and maps the sample through decode.
	 */
	private float[] sampled(float[] in) {
		if (this.samples == null || this.size == null || this.bitsPerSample <= 0) {
			return in;
		}
		// The output count comes from outputs, else from the range pairs, else one.
		int n = this.outputs > 0 ? this.outputs : (this.range != null ? this.range.length / 2 : 1);
		int index = 0;
		int stride = 1;
		// The index is row-major with the first dimension varying fastest: size {4, 3} with k0 = 2
		// and k1 = 1 gives 2 + 1 * 4 = 6.
		for (int i = 0; i < this.size.length && i < in.length; i++) {
			int count = (int) this.size[i];
			float dMin = this.domain != null ? this.domain[2 * i] : 0.0F;
			float dMax = this.domain != null ? this.domain[2 * i + 1] : 1.0F;
			float eMin = this.encode != null ? this.encode[2 * i] : 0.0F;
			// Without encode the domain maps onto 0..count-1; domain 0..1, count 4 and input 0.5
			// give e = 1.5, which rounds to sample 2.
			float eMax = this.encode != null ? this.encode[2 * i + 1] : count - 1;
			// An empty domain interval maps straight to eMin, avoiding a division by zero.
			float e = dMax == dMin ? eMin : eMin + (in[i] - dMin) * (eMax - eMin) / (dMax - dMin);
			int k = Math.round(clip(e, 0, count - 1));
			index += k * stride;
			stride *= count;
		}
		float[] out = new float[n];
		// For 8 bits max is 255, so a sample of 128 decodes to rMin + 128 * (rMax - rMin) / 255.
		long max = (1L << this.bitsPerSample) - 1;
		for (int j = 0; j < n; j++) {
			// Each table entry holds n consecutive samples, so output j of entry index starts at
			// bit (index * n + j) * bitsPerSample.
			long s = readSample((long) (index * n + j) * this.bitsPerSample);
			float rMin = this.decode != null ? this.decode[2 * j] : (this.range != null ? this.range[2 * j] : 0.0F);
			float rMax = this.decode != null ? this.decode[2 * j + 1] : (this.range != null ? this.range[2 * j + 1] : 1.0F);
			out[j] = rMin + s * (rMax - rMin) / max;
		}
		return out;
	}

	private long readSample(long bitOffset) {
		long value = 0;
		// Bits are read most significant first across byte boundaries; a read past the end of the
		// table yields 0 instead of throwing.
		for (int b = 0; b < this.bitsPerSample; b++) {
			long bit = bitOffset + b;
			int byteIndex = (int) (bit / 8);
			if (byteIndex >= this.samples.length) {
				return 0;
			}
			value = (value << 1) | ((this.samples[byteIndex] >> (7 - (int) (bit % 8))) & 1);
		}
		return value;
	}

	/**
	 * Runs the PostScript calculator program on the inputs and returns the stack.
	 */
	private float[] calculate(float[] in) {
		if (this.program == null) {
			return in;
		}
		List<String> tokens = new ArrayList<>();
		// Braces are padded with spaces so that "{dup" still splits into separate tokens.
		String text = new String(this.program, StandardCharsets.ISO_8859_1).replace("{", " { ").replace("}", " } ");
		for (String t : text.trim().split("\\s+")) {
			if (!t.isEmpty()) {
				tokens.add(t);
			}
		}
		Deque<Double> stack = new ArrayDeque<>();
		// Inputs are pushed in order, leaving the last input on top.
		for (float f : in) {
			stack.push((double) f);
		}
		// The body starts after the first open brace; without one, indexOf gives -1 and the whole
		// token list runs.
		int start = tokens.indexOf("{") + 1;
		run(tokens, start, findEnd(tokens, start), stack);
		float[] out = new float[stack.size()];
		// Popping from the top into the highest slot keeps the result in bottom-to-top order.
		for (int i = out.length - 1; i >= 0; i--) {
			out[i] = stack.pop().floatValue();
		}
		return out;
	}

	private static int findEnd(List<String> tokens, int start) {
		// Depth counts nesting to find the matching close brace; an unmatched block extends to the
		// end of the tokens.
		int depth = 1;
		for (int i = start; i < tokens.size(); i++) {
			if (tokens.get(i).equals("{")) {
				depth++;
			} else if (tokens.get(i).equals("}") && --depth == 0) {
				return i;
			}
		}
		return tokens.size();
	}

	private static void run(List<String> tokens, int from, int to, Deque<Double> s) {
		for (int i = from; i < to; i++) {
			String t = tokens.get(i);
			if (t.equals("{")) {
				int end1 = findEnd(tokens, i + 1);
				// A block followed directly by a second block is ifelse, otherwise if; the
				// condition is popped only after both blocks are located, and the jumps past each
				// block also skip the keyword token that follows it.
				if (end1 + 1 < to && tokens.get(end1 + 1).equals("{")) {
					int end2 = findEnd(tokens, end1 + 2);
					boolean cond = s.pop() != 0.0D;
					if (cond) {
						run(tokens, i + 1, end1, s);
					} else {
						run(tokens, end1 + 2, end2, s);
					}
					i = end2 + 1;
				} else {
					if (s.pop() != 0.0D) {
						run(tokens, i + 1, end1, s);
					}
					i = end1 + 1;
				}
				continue;
			}
			operate(t, s);
		}
	}

	private static double bool(boolean b) {
		return b ? 1.0D : 0.0D;
	}

	private static void operate(String t, Deque<Double> s) {
		double a;
		double b;
		switch (t) {
			case "add": b = s.pop(); a = s.pop(); s.push(a + b); break;
			case "sub": b = s.pop(); a = s.pop(); s.push(a - b); break;
			case "mul": b = s.pop(); a = s.pop(); s.push(a * b); break;
			case "div": b = s.pop(); a = s.pop(); s.push(a / b); break;
			case "idiv": b = s.pop(); a = s.pop(); s.push((double) ((long) a / (long) b)); break;
			case "mod": b = s.pop(); a = s.pop(); s.push((double) ((long) a % (long) b)); break;
			case "neg": s.push(-s.pop()); break;
			case "abs": s.push(Math.abs(s.pop())); break;
			case "ceiling": s.push(Math.ceil(s.pop())); break;
			case "floor": s.push(Math.floor(s.pop())); break;
			case "round": s.push((double) Math.round(s.pop())); break;
			case "truncate": case "cvi": a = s.pop(); s.push(a < 0 ? Math.ceil(a) : Math.floor(a)); break;
			case "cvr": break;
			case "sqrt": s.push(Math.sqrt(s.pop())); break;
			// sin and cos take their argument in degrees.
			case "sin": s.push(Math.sin(Math.toRadians(s.pop()))); break;
			case "cos": s.push(Math.cos(Math.toRadians(s.pop()))); break;
			// The angle is returned in degrees and normalized to 0..360.
			case "atan": b = s.pop(); a = s.pop(); s.push((Math.toDegrees(Math.atan2(a, b)) + 360.0D) % 360.0D); break;
			case "exp": b = s.pop(); a = s.pop(); s.push(Math.pow(a, b)); break;
			case "ln": s.push(Math.log(s.pop())); break;
			case "log": s.push(Math.log10(s.pop())); break;
			case "eq": b = s.pop(); a = s.pop(); s.push(bool(a == b)); break;
			case "ne": b = s.pop(); a = s.pop(); s.push(bool(a != b)); break;
			case "gt": b = s.pop(); a = s.pop(); s.push(bool(a > b)); break;
			case "ge": b = s.pop(); a = s.pop(); s.push(bool(a >= b)); break;
			case "lt": b = s.pop(); a = s.pop(); s.push(bool(a < b)); break;
			case "le": b = s.pop(); a = s.pop(); s.push(bool(a <= b)); break;
			case "and": b = s.pop(); a = s.pop(); s.push((double) ((long) a & (long) b)); break;
			case "or": b = s.pop(); a = s.pop(); s.push((double) ((long) a | (long) b)); break;
			case "xor": b = s.pop(); a = s.pop(); s.push((double) ((long) a ^ (long) b)); break;
			// Values 0 and 1 are treated as booleans and flipped; any other value is complemented
			// bitwise as a long.
			case "not": a = s.pop(); s.push(a == 0.0D || a == 1.0D ? 1.0D - a : (double) ~(long) a); break;
			case "bitshift": b = s.pop(); a = s.pop(); s.push((double) (b >= 0 ? (long) a << (long) b : (long) a >> (long) -b)); break;
			case "true": s.push(1.0D); break;
			case "false": s.push(0.0D); break;
			case "pop": s.pop(); break;
			case "exch": b = s.pop(); a = s.pop(); s.push(b); s.push(a); break;
			case "dup": s.push(s.peek()); break;
			case "copy": copy(s, s.pop().intValue()); break;
			case "index": index(s, s.pop().intValue()); break;
			case "roll": b = s.pop(); a = s.pop(); roll(s, (int) a, (int) b); break;
			// Any token that is not an operator must parse as a number, otherwise parseDouble
			// throws NumberFormatException.
			default: s.push(Double.parseDouble(t));
		}
	}

	private static void copy(Deque<Double> s, int n) {
		// Iterating the deque lists the top first, so the sublist holds the top n entries; pushing
		// them from the deepest down preserves their order.
		List<Double> top = new ArrayList<>(s).subList(0, n);
		for (int i = n - 1; i >= 0; i--) {
			s.push(top.get(i));
		}
	}

	private static void index(Deque<Double> s, int n) {
		// Index 0 duplicates the top entry.
		s.push(new ArrayList<>(s).get(n));
	}

	private static void roll(Deque<Double> s, int n, int j) {
		List<Double> top = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			top.add(0, s.pop());
		}
		// The shift is normalized for negative j; n = 3, j = 1 turns a b c (c on top) into c a b.
		int shift = ((j % n) + n) % n;
		for (int i = 0; i < n; i++) {
			s.push(top.get((i - shift + n) % n));
		}
	}
}
