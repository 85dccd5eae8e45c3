/*
 * Immutable pair of a DailySchedule and a label with value-based equals, hashCode and toString.
 */
package app.widget;

import adhan.DailySchedule;

import java.util.Arrays;

public final class KeyedValue {

  public final DailySchedule key;
  public final String label;

  public KeyedValue(DailySchedule key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public final boolean equals(Object other) {
    if (other == null || KeyedValue.class != other.getClass()) {
      return false;
    }
    KeyedValue that = (KeyedValue) other;
    // Arrays.equals compares element by element with null-safe equals, so equality depends on
    // DailySchedule.equals and String.equals, and two nulls count as equal.
    return Arrays.equals(new Object[] {key, label}, new Object[] {that.key, that.label});
  }

  @Override
  public final int hashCode() {
    // Hashes both fields in order and mixes in the class hash, staying consistent with equals.
    return Arrays.hashCode(new Object[] {key, label}) * 31 + KeyedValue.class.hashCode();
  }

  @Override
  public final String toString() {
    Object[] values = {key, label};
    // Fields are printed under the names "a" and "b", giving output such as "KeyedValue[a=…,
    // b=…]".
    String[] names = "a;b".split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(KeyedValue.class.getSimpleName());
    builder.append("[");
    for (int index = 0; index < names.length; index++) {
      builder.append(names[index]);
      builder.append("=");
      builder.append(values[index]);
      if (index != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }

}
