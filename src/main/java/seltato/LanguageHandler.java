/*
 * Maps numeric language ids to lowercase two-letter codes and back, cuts longer language tags down
 * to their first two characters, and loads Language rows by id. Both lookup tables are static:
 * codeById is filled first in the static block and idByCode is then derived from it, so the two
 * hold the same 184 pairs. Ids run from 1 to 184 with the codes in alphabetical order, and getId
 * returns 0 when nothing matches.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.bo.Language;

public class LanguageHandler extends AbstractDao<Language> {
  
  /**
   * Private and written only in the static block; getCode reads it directly.
   */
  private static Map<Integer, String>            codeById = new HashMap<>();
  /**
   * Inverse of codeById, built once after all the puts.
   */
  private static Map<String, Integer>                   idByCode;
  
  static {
    codeById.put(1, "aa");
    codeById.put(2, "ab");
    codeById.put(3, "ae");
    codeById.put(4, "af");
    codeById.put(5, "ak");
    codeById.put(6, "am");
    codeById.put(7, "an");
    codeById.put(8, "ar");
    codeById.put(9, "as");
    codeById.put(10, "av");
    codeById.put(11, "ay");
    codeById.put(12, "az");
    codeById.put(13, "ba");
    codeById.put(14, "be");
    codeById.put(15, "bg");
    codeById.put(16, "bh");
    codeById.put(17, "bi");
    codeById.put(18, "bm");
    codeById.put(19, "bn");
    codeById.put(20, "bo");
    codeById.put(21, "br");
    codeById.put(22, "bs");
    codeById.put(23, "ca");
    codeById.put(24, "ce");
    codeById.put(25, "ch");
    codeById.put(26, "co");
    codeById.put(27, "cr");
    codeById.put(28, "cs");
    codeById.put(29, "cu");
    codeById.put(30, "cv");
    codeById.put(31, "cy");
    codeById.put(32, "da");
    codeById.put(33, "de");
    codeById.put(34, "dv");
    codeById.put(35, "dz");
    codeById.put(36, "ee");
    codeById.put(37, "el");
    codeById.put(38, "en");
    codeById.put(39, "eo");
    codeById.put(40, "es");
    codeById.put(41, "et");
    codeById.put(42, "eu");
    codeById.put(43, "fa");
    codeById.put(44, "ff");
    codeById.put(45, "fi");
    codeById.put(46, "fj");
    codeById.put(47, "fo");
    codeById.put(48, "fr");
    codeById.put(49, "fy");
    codeById.put(50, "ga");
    codeById.put(51, "gd");
    codeById.put(52, "gl");
    codeById.put(53, "gn");
    codeById.put(54, "gu");
    codeById.put(55, "gv");
    codeById.put(56, "ha");
    codeById.put(57, "he");
    codeById.put(58, "hi");
    codeById.put(59, "ho");
    codeById.put(60, "hr");
    codeById.put(61, "ht");
    codeById.put(62, "hu");
    codeById.put(63, "hy");
    codeById.put(64, "hz");
    codeById.put(65, "ia");
    codeById.put(66, "id");
    codeById.put(67, "ie");
    codeById.put(68, "ig");
    codeById.put(69, "ii");
    codeById.put(70, "ik");
    codeById.put(71, "io");
    codeById.put(72, "is");
    codeById.put(73, "it");
    codeById.put(74, "iu");
    codeById.put(75, "ja");
    codeById.put(76, "jv");
    codeById.put(77, "ka");
    codeById.put(78, "kg");
    codeById.put(79, "ki");
    codeById.put(80, "kj");
    codeById.put(81, "kk");
    codeById.put(82, "kl");
    codeById.put(83, "km");
    codeById.put(84, "kn");
    codeById.put(85, "ko");
    codeById.put(86, "kr");
    codeById.put(87, "ks");
    codeById.put(88, "ku");
    codeById.put(89, "kv");
    codeById.put(90, "kw");
    codeById.put(91, "ky");
    codeById.put(92, "la");
    codeById.put(93, "lb");
    codeById.put(94, "lg");
    codeById.put(95, "li");
    codeById.put(96, "ln");
    codeById.put(97, "lo");
    codeById.put(98, "lt");
    codeById.put(99, "lu");
    codeById.put(100, "lv");
    codeById.put(101, "mg");
    codeById.put(102, "mh");
    codeById.put(103, "mi");
    codeById.put(104, "mk");
    codeById.put(105, "ml");
    codeById.put(106, "mn");
    codeById.put(107, "mr");
    codeById.put(108, "ms");
    codeById.put(109, "mt");
    codeById.put(110, "my");
    codeById.put(111, "na");
    codeById.put(112, "nb");
    codeById.put(113, "nd");
    codeById.put(114, "ne");
    codeById.put(115, "ng");
    codeById.put(116, "nl");
    codeById.put(117, "nn");
    codeById.put(118, "no");
    codeById.put(119, "nr");
    codeById.put(120, "nv");
    codeById.put(121, "ny");
    codeById.put(122, "oc");
    codeById.put(123, "oj");
    codeById.put(124, "om");
    codeById.put(125, "or");
    codeById.put(126, "os");
    codeById.put(127, "pa");
    codeById.put(128, "pi");
    codeById.put(129, "pl");
    codeById.put(130, "ps");
    codeById.put(131, "pt");
    codeById.put(132, "qu");
    codeById.put(133, "rm");
    codeById.put(134, "rn");
    codeById.put(135, "ro");
    codeById.put(136, "ru");
    codeById.put(137, "rw");
    codeById.put(138, "sa");
    codeById.put(139, "sc");
    codeById.put(140, "sd");
    codeById.put(141, "se");
    codeById.put(142, "sg");
    codeById.put(143, "si");
    codeById.put(144, "sk");
    codeById.put(145, "sl");
    codeById.put(146, "sm");
    codeById.put(147, "sn");
    codeById.put(148, "so");
    codeById.put(149, "sq");
    codeById.put(150, "sr");
    codeById.put(151, "ss");
    codeById.put(152, "st");
    codeById.put(153, "su");
    codeById.put(154, "sv");
    codeById.put(155, "sw");
    codeById.put(156, "ta");
    codeById.put(157, "te");
    codeById.put(158, "tg");
    codeById.put(159, "th");
    codeById.put(160, "ti");
    codeById.put(161, "tk");
    codeById.put(162, "tl");
    codeById.put(163, "tn");
    codeById.put(164, "to");
    codeById.put(165, "tr");
    codeById.put(166, "ts");
    codeById.put(167, "tt");
    codeById.put(168, "tw");
    codeById.put(169, "ty");
    codeById.put(170, "ug");
    codeById.put(171, "uk");
    codeById.put(172, "ur");
    codeById.put(173, "uz");
    codeById.put(174, "ve");
    codeById.put(175, "vi");
    codeById.put(176, "vo");
    codeById.put(177, "wa");
    codeById.put(178, "wo");
    codeById.put(179, "xh");
    codeById.put(180, "yi");
    codeById.put(181, "yo");
    codeById.put(182, "za");
    codeById.put(183, "zh");
    codeById.put(184, "zu");
    
    // Collectors.toMap throws IllegalStateException on a duplicate key, so adding a code that is
    // already present would make class initialisation fail. This line must stay after the last
    // put, or later codes would be missing from idByCode.
    idByCode = codeById.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

  }
  public LanguageHandler(RequestContext rc, DaoSettings daoSettings) {
    super(rc, daoSettings);
  }

  @Override
  protected Language create() {
    return new Language();
  }

  /**
   * Widens the int id to Long for the inherited loadById.
   */
  public Language loadLanguage(int id, Connection connection) throws SQLException, ServiceException {
    return loadById(Long.valueOf(id), connection);
  }

  /**
   * Keeps the first two characters without changing case: "de-DE" gives "de" and "EN" stays "EN".
   * Null or empty input is returned unchanged.
   */
  public static String truncateToCode(String lang) {
    if (StringUtils.isEmpty(lang)) {
      return lang;
    } else if (lang.length() > 2) {
      return lang.substring(0, 2);
    } else {
      return lang;
    }  
  }
  
  /**
   * Returns 0 for null, for an empty or one-letter string and for any unknown code; no language
   * has id 0.
   */
  public static int getId(String recipientLanguage) {
    if (recipientLanguage == null) return 0;
    // Truncating and then lowercasing lets full tags match: "EN-us" becomes "en" and yields 38.
    if (recipientLanguage.length() > 2) {
      recipientLanguage = recipientLanguage.substring(0, 2);
    }
    Integer id = idByCode.get(recipientLanguage.toLowerCase());
    return id == null ? 0 : id.intValue();
  }
  
  /**
   * Returns null for an id outside 1 to 184, for example getCode(0); getCode(33) gives "de".
   */
  public static String getCode(int langId) {
    return codeById.get(langId);
  }

}
