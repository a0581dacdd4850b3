/*
 * Converts signature annotation settings between a NoAnnotation, a key/value map and JSON text,
 * and builds the annotation's contact-info line from name parts. Encoding runs toMap and then
 * JsonUtil. Decoding parses raw or Base64-wrapped JSON and passes the object to fromJsonObject,
 * which fills a new NoAnnotation. Both directions address keys by position in two parallel name
 * tables, one long and one short. appendContactInfo is separate from the codec and writes its
 * result straight into the given annotation.
 */
package seltato;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnnotationDataCodec {

	/**
	 * Used for labels that contain a comma, so spaces stay inside a name part and only commas and
	 * semicolons split "Last, First".
	 */
	private static final char[] separatorsComma = new char[] { ',', ';' };
	private static final char[] separatorsAll = new char[] { ' ', ',', ';' };

	/**
	 * Index i here and in shortFieldNames names the same property, and toMap and fromJsonObject
	 * use only that index (17 is the page number in both). The two tables must keep the same
	 * length and order, and a new field goes at the same position in each.
	 */
	private static String[] fieldNames = { "formfield", "outline", "display", "reason", "contactinfo", "location", "showdate", "position", "width", "height", "padding", "coordinates", "showcontactinfo", "fontsize", "fontcolor", "bgcolor", "usespercent", "pageno", "sigPosTemplateId", "sigPosKeyword", "sigPosAlignment", "showtime", "endorsement", "initials", "virtual", "contactinfotype" };
	/**
	 * No short key equals a long key, which lets fromJsonObject tell the two forms apart.
	 */
	private static String[] shortFieldNames = { "f", "o", "d", "r", "c", "l", "sd", "pos", "w", "h", "p", "coord", "sc", "fs", "fc", "bgc", "perc", "page", "spt", "spk", "spa", "st", "is_e", "is_i", "virt", "cit" };

	public static Map<String, Object> toMap(NoAnnotation d) {
		return toMap(d, false);
	}

	/**
	 * Returns null for a null annotation. Object-valued properties are left out when null, but
	 * primitive ones are always written, so a map always has display, position, sizes and flags.
	 */
	public static Map<String, Object> toMap(final NoAnnotation d, boolean isShort) {
		if (d == null) {
			return null;
		}
		final Map<String, Object> map = new HashMap<String, Object>();
		final String[] fields = isShort ? shortFieldNames : fieldNames;
						
		if (d.getFormField() != null) {
			map.put(fields[0], d.getFormField());
		}
		if (d.getOutline() != null) {
			map.put(fields[1], d.getOutline());
		}
		map.put(fields[2], d.isDisplay());
		if (d.getReason() != null) {
			map.put(fields[3], d.getReason());
		}
		if (d.getContactInfo() != null) {
			map.put(fields[4], d.getContactInfo());
		}
		if (d.getLocation() != null) {
			map.put(fields[5], d.getLocation());
		}
		map.put(fields[6], d.isShowDate());
		map.put(fields[7], d.getPosition());
		map.put(fields[8], d.getWidth());
		map.put(fields[9], d.getHeight());
		map.put(fields[10], d.getPadding());
		
		// When coordinates are set, the page entry comes from their first element instead of
		// getPageNo, so coordinates [3, 100, 200] store page 3.
		if (d.getCoordinates() != null) {
			int[] pos = d.getCoordinates();
			map.put(fields[11], pos);
			map.put(fields[17], pos[0]);
		} else {
			map.put(fields[17], d.getPageNo());
		}
		
		map.put(fields[12], d.isShowContactInfo());
		map.put(fields[13], d.getFontSize());
		if (d.getFontColor() != null) {
			map.put(fields[14], d.getFontColor());
		}
		if (d.getBgColor() != null) {
			map.put(fields[15], d.getBgColor());
		}
		map.put(fields[16], d.isUsesPercent());
		
		if (d.getSigPosTemplateId() != null) {
			map.put(fields[18], d.getSigPosTemplateId());
		}
		if (d.getSigPosKeyword() != null) {
			map.put(fields[19], d.getSigPosKeyword());
		}
		map.put(fields[20], d.getSigPosAlignment());
		
		map.put(fields[21], d.isShowTime());
		map.put(fields[22], d.isEndorsement());
		map.put(fields[23], d.isInitials());
		map.put(fields[24], d.isVirtual());
		map.put(fields[25], d.getContactInfoType());
		return map;
	}

	/**
	 * Returns null for a null annotation; any encoder failure is rethrown as a ServiceException
	 * that carries the cause.
	 */
	public static String encode(NoAnnotation d, boolean isShort) throws ServiceException {
		Map<String, Object> keyMap = toMap(d, isShort);
		if (keyMap == null) {
			return null;
		}
		try {
			return JsonUtil.encode(keyMap, false);
		} catch (Exception e) {
			throw new ServiceException("Cannot encode pdf annotation data item: " + e.getMessage(), e);
		}
	}

	/**
	 * Base64-decodes to a string, parses it as JSON and maps it; null gives null, and any decode
	 * or parse failure is logged and reported as ServiceException.
	 */
	public static NoAnnotation decodeBase64(String encoded) throws ServiceException {
		if (encoded == null) {
			return null;
		}
		JsonObject json;
		try {
			json = JsonParser.parse(Base64Codec.decodeToString(encoded));
		} catch (Exception e) {
			Log.error(e);
			throw new ServiceException("Cannot decode base64 encoded pdf annotation data item: " + e.getMessage());
		}
		return fromJsonObject(json);
	}

	public static NoAnnotation decodeRaw(String jsonData) throws ServiceException {
		if (jsonData == null) {
			return null;
		}
		JsonObject json;
		try {
			json = JsonParser.parse(jsonData);
		} catch (Exception e) {
			Log.error(e);
			throw new ServiceException("Cannot decode base64 encoded pdf annotation data item: " + e.getMessage());
		}
		return fromJsonObject(json);
	}

	private static NoAnnotation fromJsonObject(JsonObject json) {

		// Short names are the default; one long key anywhere switches the whole read to long
		// names, and keys of the other form are then ignored.
		String[] fieldNames = AnnotationDataCodec.shortFieldNames;
		for (String fn : AnnotationDataCodec.fieldNames) {
			if (json.has(fn)) {
				fieldNames = AnnotationDataCodec.fieldNames;
				break;
			}
		}

		// Every value is read with getString and converted here, so an absent key leaves the
		// NoAnnotation default in place.
		final NoAnnotation ret = new NoAnnotation();

		ret.setFormField(json.getString(fieldNames[0]));
		ret.setOutline(json.getString(fieldNames[1]));

		String tv = json.getString(fieldNames[2]);
		if (tv != null) {
			ret.setDisplay(Boolean.parseBoolean(tv));
		}
		ret.setReason(json.getString(fieldNames[3]));
		ret.setContactInfo(json.getString(fieldNames[4]));
		ret.setLocation(json.getString(fieldNames[5]));
		tv = json.getString(fieldNames[6]);
		if (tv != null) {
			ret.setShowDate(Boolean.parseBoolean(tv));
		}
		// These integers are parsed without a catch, so a non-numeric value aborts the decode,
		// unlike page number, template id and alignment below, whose parse errors are only logged.
		String t = json.getString(fieldNames[7]);
		if (t != null) {
			ret.setPosition(Integer.parseInt(t));
		}
		t = json.getString(fieldNames[8]);
		if (t != null) {
			ret.setWidth(Integer.parseInt(t));
		}
		t = json.getString(fieldNames[9]);
		if (t != null) {
			ret.setHeight(Integer.parseInt(t));
		}
		t = json.getString(fieldNames[10]);
		if (t != null) {
			ret.setPadding(Integer.parseInt(t));
		}
		// Coordinate numbers arrive as longs and are narrowed with intValue; a JsonException is
		// logged and leaves coordinates unset.
		if (json.has(fieldNames[11])) {
			try {
				int[] pos = null;
				List<Long> l = json.getArray(fieldNames[11]).getLongList();
				if (l != null) {
					pos = new int[l.size()];
					int ndx = 0;
					for (Long x : l) {
						pos[ndx++] = x.intValue();
					}
				}
				ret.setCoordinates(pos);
			} catch (JsonException e) {
				Log.error(e);
			}
		}
		t = json.getString(fieldNames[12]);
		if (t != null) {
			ret.setShowContactInfo(Boolean.parseBoolean(t));
		}
		t = json.getString(fieldNames[13]);
		if (t != null) {
			ret.setFontSize(Integer.parseInt(t));
		}
		if (json.has(fieldNames[14])) {
			try {
				float[] c = null;
				List<Float> l = json.getArray(fieldNames[14]).getFloatList();
				if (l != null) {
					c = new float[l.size()];
					int ndx = 0;
					for (Float x : l) {
						c[ndx++] = x;
					}
				}
				ret.setFontColor(c);
			} catch (JsonException e) {
				Log.error(e);
			}
		}
		if (json.has(fieldNames[15])) {
			try {
				float[] c = null;
				List<Float> l = json.getArray(fieldNames[15]).getFloatList();
				if (l != null) {
					c = new float[l.size()];
					int ndx = 0;
					for (Float x : l) {
						c[ndx++] = x;
					}
				}
				ret.setBgColor(c);
			} catch (JsonException e) {
				Log.error(e);
			}
		}
		tv = json.getString(fieldNames[16]);
		if (tv != null) {
			ret.setUsesPercent(Boolean.parseBoolean(tv));
		}
		t = json.getString(fieldNames[17]);
		if (t != null) {
			try {
				ret.setPageNo(Integer.parseInt(t));
			} catch (Exception e) {
				Log.error(e);
			}
		}
		t = json.getString(fieldNames[18]);
		if (t != null) {
			try {
				ret.setSigPosTemplateId(Long.valueOf(t));
			} catch (Exception e) {
				Log.error(e);
			}
		}
		t = json.getString(fieldNames[19]);
		if (t != null) {
			ret.setSigPosKeyword(t);
		}
		t = json.getString(fieldNames[20]);
		if (t != null) {
			try {
				ret.setSigPosAlignment(Integer.parseInt(t));
			} catch (Exception e) {
				Log.error(e);
			}
		}
		tv = json.getString(fieldNames[21]);
		if (tv != null) {
			ret.setShowTime(Boolean.parseBoolean(tv));
		}
		tv = json.getString(fieldNames[22]);
		if (tv != null) {
			ret.setEndorsement(Boolean.parseBoolean(tv));
		}
		tv = json.getString(fieldNames[23]);
		if (tv != null) {
			ret.setInitials(Boolean.parseBoolean(tv));
		}
		tv = json.getString(fieldNames[24]);
		if (tv != null) {
			ret.setVirtual(Boolean.parseBoolean(tv));
		}
		tv = json.getString(fieldNames[25]);
		if (tv != null) {
			ret.setContactInfoType(Integer.parseInt(tv));
		}
		return ret;
	}

	/**
	 * m selects a name part, taken from the explicit arguments or parsed from label, followed by
	 * optional organisation, unit and locality suffixes. When m is 0 and commonName is non-empty,
	 * the common name is used alone.
	 */
	public static void appendContactInfo(NoAnnotation info, int m, String commonName, String label, String salutation, String firstName, String lastName, String organisation, String organisationUnit, String locality) {
		
		if (m == 0 && StringUtils.isNotEmpty(commonName)) {
			info.setContactInfo(commonName);
			return;
		}
		
		// set the contact info
		final StringBuilder sb = new StringBuilder();

		String firstName1 = null;
		String lastName1 = null;
		if (!StringUtils.isEmpty(label)) {
			boolean hasComma = 0 <= label.indexOf(',');
			String[] t = 
				hasComma ? StringUtils.split(label, separatorsComma) : StringUtils.split(label, separatorsAll);
			if (t != null && t.length != 0) {
				if (t.length > 1) {
					// With a comma the label reads as "Last, First": "Roe, Jane" gives first name
					// Jane and last name Roe.
					if (hasComma) {
						firstName1 = t[t.length - 1].trim();
						lastName1 = t[0].trim();
					} else {
						// The first name starts after the last degree token and the last name is
						// the final token: [Dr., Jane, Roe] gives tx 1, so Jane and Roe. A
						// trailing degree would push tx past the end, so it resets to 0.
						int tx = 0;
						Set<String> degrees = new HashSet<String>(Arrays.asList(new String[] { "Dr.", "PhD" }));
						for (int i = 0; i < t.length; i++) {
							if (degrees.contains(t[i])) {
								tx = i + 1;
							}
						}
						if (tx >= t.length) {
							tx = 0;
						}
						firstName1 = t[tx].trim();
						lastName1 = t[t.length - 1].trim();
					}
				} else {
					// A single token becomes the first name, with an empty last name.
					firstName1 = t[0].trim();
					lastName1 = "";
				}
			}
		}

		// 0 gives the raw label, 1, 4, ..., 22 the full name, 2, 5, ..., 23 the first name and 3,
		// 6, ..., 24 the last name; 25 has no name part.
		if (m >= 0 && m <= 25) {
			switch (m) {
				case 0:
					if (label != null) {
						sb.append(label);
					}
					break;

				case 1:
				case 4:
				case 7:
				case 10:
				case 13:
				case 16:
				case 19:
				case 22:
					if (!StringUtils.isEmpty(label)) {
						if (salutation != null && !label.startsWith(salutation)) {
							sb.append(salutation).append(" ");
						}
						sb.append(label);
					} else if (firstName != null || lastName != null) {
						if (salutation != null) {
							sb.append(salutation);
						}
						if (firstName != null) {
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(firstName);
						}
						if (lastName != null) {
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(lastName);
						}
					}
					break;
					
				case 2:
				case 5:
				case 8:
				case 11:
				case 14:
				case 17:
				case 20:
				case 23:
					if (firstName != null) {
						sb.append(firstName);
					} else if (firstName1 != null) {
						sb.append(firstName1);
					}
					break;

				case 3:
				case 6:
				case 9:
				case 12:
				case 15:
				case 18:
				case 21:
				case 24: {
					// Salutation plus lastName survives only when label yielded no last name;
					// whenever lastName1 is set it replaces the name, and it is empty for a
					// one-token label.
					String name = null;
					if (salutation != null && null != lastName) {
						name = salutation + " " + lastName;
					}
					if (salutation == null && null != lastName1 && null != lastName && lastName1.endsWith(lastName)) {
						name = lastName1;
					} else if (lastName1 != null) {
						name = lastName1;
					}
					if (null != name) {
						sb.append(name);
					}
					break;
				}
			}

			// Suffixes are joined with ", ". Cases 16 to 18 and 22 to 24 fall through to share the
			// unit and locality steps, so m 17 with first name Jane, organisation Org and unit
			// Unit gives "Jane, Org, Unit". m 0 to 3 add nothing.
			switch (m) {
				case 4:
				case 5:
				case 6:
				case 25:
					appendSeparated(locality, sb);
					break;

				case 16:
				case 17:
				case 18:
					appendItem(organisation, sb);
				case 7:
				case 8:
				case 9:
					appendPart(organisationUnit, sb);
					break;

				case 22:
				case 23:
				case 24:
					appendItem(organisation, sb);
				case 10:
				case 11:
				case 12:
					appendPart(organisationUnit, sb);
					appendSeparated(locality, sb);
					break;

				case 13:
				case 14:
				case 15:
					appendItem(organisation, sb);
					break;

				case 19:
				case 20:
				case 21:
					appendItem(organisation, sb);
					appendSeparated(locality, sb);
					break;
			}
		} else {
			// Outside 0 to 25 the label is used unchanged after logging.
			Log.info("Found invalid pdf signature annotation contact info type '" + m
					+ "'. Use common name for signature annotation.");
			if (label != null) {
				sb.append(label);
			}
		}

		info.setContactInfo(sb.toString());
	}

	/**
	 * Skips null or empty text and puts ", " first only when something is already written;
	 * appendPart and appendItem behave the same way.
	 */
	private static void appendSeparated(String str, final StringBuilder sb) {
		if (StringUtils.isNotEmpty(str)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(str);
		}
	}

	private static void appendPart(String str, final StringBuilder sb) {
		if (StringUtils.isNotEmpty(str)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(str);
		}
	}

	private static void appendItem(String str, final StringBuilder sb) {
		if (StringUtils.isNotEmpty(str)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(str);
		}
	}
}
