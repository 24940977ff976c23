/*
 * Adds an estimated bark thickness to a diameter, using a separate linear or power formula for
 * each supported tree type id.
 */
package ee.almemex.curves;

public class BarkModel {
    private static double barkThickness(double diameter, int treeType) {
        double result;

        switch (treeType) {
            case 1:
                result = Math.pow(diameter * 0.070902 + 1.576824, 1.5);
                break;
            case 2:
                result = Math.pow(diameter * 0.0568 + 1.96176, 2);
                break;
            case 3:
                result = diameter * 0.6447 + 1.1115;
                break;
            case 4:
                result = diameter * 0.5919 + 3.0469;
                break;
            case 6:
                result = diameter * 0.3573 + 3.2163;
                break;
            case 9:
                result = diameter * 0.6076 + 3.5274;
                break;
            case 10:
                result = diameter * 0.4261 + 1.9312;
                break;
            default:
                // Only ids 1, 2, 3, 4, 6, 9 and 10 have a formula; any other id throws instead of
                // returning a thickness.
                throw new IllegalStateException("Invalid tree type id: " + treeType);
        }
        // Every formula's result is divided by ten: type 3 at diameter 20 gives 14.0055, so
        // 1.40055 is added.
        return result / 10;
    }

    public static double withBark(double diameter, int treeType) {
        return diameter + barkThickness(diameter, treeType);
    }
}
