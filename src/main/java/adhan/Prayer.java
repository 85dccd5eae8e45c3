/*
 * The five daily prayers. Ordinal order fixes row placement and the cached-time next-prayer
 * search, so reordering them moves rows.
 */
package adhan;

public enum Prayer {
  FAJR("الفجر", "\u0627\u0644\u0641\u064e\u062c\u0652\u0631", "\u2736"),
  DHUHR("الظهر", "\u0627\u0644\u0638\u064f\u0651\u0647\u0652\u0631", "\u2600"),
  ASR("العصر", "\u0627\u0644\u0639\u064e\u0635\u0652\u0631", "\u263C"),
  MAGHRIB("المغرب", "\u0627\u0644\u0645\u064e\u063a\u0652\u0631\u0650\u0628", "\u25D3"),
  ISHA("العشاء", "\u0627\u0644\u0639\u0650\u0634\u064e\u0627\u0621", "\u263E");

  /**
   * label is the text drawn in the rows and the countdown title.
   */
  public final String label;
  public final String vocalizedLabel;
  /** One short symbol drawn faintly on the prayer tile. */
  public final String symbol;

  Prayer(String label, String vocalizedLabel, String symbol) {
    this.label = label;
    this.vocalizedLabel = vocalizedLabel;
    this.symbol = symbol;
  }
}
