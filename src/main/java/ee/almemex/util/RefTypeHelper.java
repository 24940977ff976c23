/*
 * Maps reference-type codes 0, 1 and 2 to localised names and builds list items from them.
 * filterRefTypes drops code 2 when the QR_REF feature is disabled, unless it is the current value
 * and canCreateNew is set. toRefTypeItems pairs each remaining code with its name.
 */
package ee.almemex.util;

import ee.almemex.R;
import android.content.Context;

import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

import java.util.ArrayList;
import java.util.List;

public class RefTypeHelper {

  /**
   * @param canCreateNew whether the current value may stay in the list even if its feature is disabled
   */
  public static List<Integer> filterRefTypes (Context context, Integer current, boolean canCreateNew, int[] allValues) {
    List<Integer> out = new ArrayList<>();
    for (int value : allValues) {
      // For example, with values {0, 1, 2}, QR_REF disabled and current = 2, the result is {0, 1,
      // 2} if canCreateNew is true and {0, 1} if it is false.
      boolean shouldContain = !(2 == value && !FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.QR_REF));
      if ((shouldContain || (canCreateNew && EqualityUtil.areEqual(current, value)))) {
        out.add(value);
      }
    }
    return out;
  }

  public static String getRefTypeName (Context context, int value) {
    switch (value) {
      case 0: {
        return context.getString(R.string.REF_TYPE_NONE);
      }
      case 1: {
        return context.getString(R.string.REF_TYPE_STANDARD);
      }
      case 2: {
        return context.getString(R.string.REF_TYPE_QR);
      }
      default: {
        throw new IllegalArgumentException("Invalid ref type: " + value);
      }
    }
  }

  /**
   * getRefTypeName throws IllegalArgumentException for any code outside 0 to 2, so one such value
   * in the list aborts the whole conversion.
   */
  public static List<NamedItem> toRefTypeItems (Context context, List<Integer> values) {
    List<NamedItem> out = new ArrayList<>();
    for (int value : values) {
      out.add(new SimpleNamedItem(value, getRefTypeName(context, value)));
    }
    return out;
  }

}
