/*
 * Holds sixteen lookup tables, each keyed by a reference diameter and mapping evenly spaced
 * integer diameters to a tabulated value. The companion registry picks a table with findCurve,
 * which asks each table through covers whether its reference matches within a small tolerance and
 * whether the diameter falls inside the table's span, widened by half a step at each end. A caller
 * then reads a value from the chosen table with valueAt, which turns an integer diameter into an
 * array index and clamps it to the table's ends. Nothing shown writes to a table after
 * construction, so the only state built at run time is the lazily created registry list.
 */
package ee.almemex.curves

import kotlin.math.abs

/**
 * The private constructor means only classes declared inside this one can extend it. Each table is
 * set by minValue (the diameter of entry 0), step (the diameter gap between entries) and values,
 * so entry k stands for diameter minValue + k * step, and the table needs at least one entry for
 * maxValue and the clamp in valueAt to make sense.
 */
abstract class DiameterCurve private constructor(
    private val referenceDiameter: Double,
    private val minValue: Int,
    val step: Int,
    private val values: DoubleArray,
) {
    /**
     * Owns the list of tables and the lookup over it; callers reach a table through findCurve
     * rather than naming the objects.
     */
    companion object CurveRegistry {
        /**
         * Built on first use rather than when the companion is set up. The companion is created
         * during class initialization of DiameterCurve, which each curve object needs before its
         * own construction, so an eager list could read curve objects that are not yet
         * constructed. Kotlin's lazy defaults to synchronized initialization, so concurrent first
         * calls still build the list once.
         */
        private val curves: Lazy<List<DiameterCurve>> = lazy {
            // This is the search order for findCurve. The reference diameters differ by at least
            // 0.1 and matching allows less than 0.005, so at most one table can match a given
            // reference and the order does not change the result.
            listOf(
                Curve2Point0, Curve2Point5,
                Curve3Point0, Curve3Point5, Curve3Point8, Curve3Point9,
                Curve4Point0, Curve4Point5, Curve4Point8,
                Curve5Point0, Curve5Point5,
                Curve6Point0, Curve6Point5,
                Curve7Point0, Curve7Point5,
                Curve8Point0,
            )
        }

        /**
         * Returns the table whose reference matches and whose widened span includes diameter, or
         * null. A matching reference with an out-of-range diameter gives null and does not fall
         * through to another table, because no other reference can match. For example, reference
         * 4.8 with diameter 50.0 gives Curve4Point8, while 4.8 with 102.0 gives null, since that
         * table's range ends at 101.0.
         */
        fun findCurve(
            diameter: Double,
            reference: Double,
        ): DiameterCurve? {
            // firstOrNull stops at the first table for which covers is true; reading the list
            // through curveList forces the lazy value on the first call.
            return curveList().firstOrNull { it.covers(diameter, reference) }
        }

        /**
         * Reading value builds the list once; every later call returns that same list.
         */
        private fun curveList(): List<DiameterCurve> {
            return curves.value
        }
    }

    /**
     * True when reference lies within 0.005 of this table's reference on either side. For example,
     * 3.804 selects Curve3Point8, while 3.85 is 0.05 from both 3.8 and 3.9 and matches neither.
     */
    private fun matchesReference(reference: Double): Boolean =
        abs(reference - referenceDiameter) < 0.005

    // The range extends half a step beyond the first and last table entries.
    private fun isInRange(diameter: Double): Boolean =
        diameter >= minValue - step / 2.0 && diameter <= maxValue + step / 2.0

    /**
     * Diameter of the last entry. Curve4Point8 has 49 entries, so 4 + 48 * 2 = 100; with the
     * half-step margin, covers accepts 3.0 up to 101.0 for it.
     */
    val maxValue: Int
        get() = minValue + (values.size - 1) * step

    /**
     * Takes an Int, while covers takes a Double, so a diameter checked with covers has to be
     * converted before lookup.
     */
    fun valueAt(i: Int): Double {
        // Integer division truncates toward zero. In Curve4Point8, 7 gives (7 - 4) / 2 = 1, the
        // entry for 6. 3 gives (3 - 4) / 2 = 0, the first entry. In a step-1 table, a value below
        // minValue gives a negative index, and one above maxValue gives an index past the end.
        // Both are held to the table's ends, since isInRange accepts diameters up to half a step
        // outside the table.
        val index = ((i - minValue) / step).coerceIn(0, values.size - 1)
        // For Curve4Point8, the top of its accepted range, 101, gives (101 - 4) / 2 = 48, the last
        // entry, without clamping; 102 gives 49 and is held to 48.
        return values[index]
    }

    /**
     * Both checks must pass. The reference check runs first, and && skips the range check when it
     * fails.
     */
    fun covers(
        diameter: Double,
        reference: Double,
    ): Boolean {
        return matchesReference(reference) && isInRange(diameter)
    }

    /**
     * Reference 2.0, starting at diameter 4 with step 1. Its 67 entries reach diameter 70, so
     * covers accepts 3.5 to 70.5.
     */
    object Curve2Point0 : DiameterCurve(
        2.0,
        4,
        1,
        doubleArrayOf(
            .0037, .0053, .0073, .01, .011, .014, .017, .022, .026, .03, .035,
            .039, .044, .05, .056, .063, .069, .076, .084, .094, .103, .113, .123,
            .133, .144, .154, .165, .177, .19, .2, .21, .22, .23, .25, .26,
            .27, .28, .3, .31, .33, .34, .36, .37, .39, .41, .43, .44,
            .46, .48, .51, .53, .55, .57, .59, .61, .64, .66, .68, .71,
            .73, .76, .78, .8, .82, .85, .87, .89,
        ),
    )

    /**
     * Reference 2.5, with the same layout as Curve2Point0: 67 entries from 4 to 70 and an accepted
     * range of 3.5 to 70.5.
     */
    object Curve2Point5 : DiameterCurve(
        2.5,
        4,
        1,
        doubleArrayOf(
            .0051, .0071, .0093, .012, .014, .018, .022, .027, .031, .036, .043,
            .049, .056, .064, .071, .079, .088, .098, .107, .118, .13, .142,
            .154, .167, .18, .193, .2, .22, .23, .25, .26, .28, .29,
            .31, .32, .34, .36, .37, .39, .41, .43, .45, .47, .49,
            .51, .53, .56, .58, .61, .63, .66, .69, .72, .74, .77,
            .8, .83, .85, .88, .91, .94, .97, 1.0, 1.02, 1.05, 1.09,
            1.12,
        ),
    )

    /**
     * Reference 3.0, starting at 3 with step 1; its 98 entries reach 100, so the accepted range is
     * 2.5 to 100.5.
     */
    object Curve3Point0 : DiameterCurve(
        3.0,
        3,
        1,
        doubleArrayOf(
            .0045, .0065, .0088, .012, .015, .017, .021, .026, .032, .038, .045,
            .052, .06, .069, .077, .086, .097, .107, .119, .13, .144, .157,
            .171, .185, .203, .22, .235, .25, .265, .28, .3, .32, .34, .36,
            .375, .39, .41, .43, .45, .47, .495, .515, .543, .57, .595, .62,
            .645, .67, .7, .73, .765, .8, .83, .86, .89, .92, .955, .99, 1.025, 1.06,
            1.095, 1.13, 1.165, 1.2, 1.235, 1.27, 1.305, 1.34, 1.375, 1.41, 1.45, 1.49, 1.53,
            1.57, 1.615, 1.66, 1.7, 1.74, 1.785, 1.83, 1.875, 1.92, 1.965, 2.01, 2.06, 2.11,
            2.16, 2.21, 2.255, 2.3, 2.355, 2.41, 2.46, 2.51, 2.565, 2.62, 2.67, 2.72,
        ),
    )

    /**
     * Reference 3.5, starting at 3 with step 1, so valueAt(i) reads entry i - 3 for diameters
     * inside the table.
     */
    object Curve3Point5 : DiameterCurve(
        3.5,
        3,
        1,
        doubleArrayOf(
            .0057, .0079, .011, .014, .018, .021, .026, .031, .037, .046, .053,
            .061, .071, .082, .092, .103, .115, .126, .14, .154, .169,
            .184, .197, .21, .23, .25, .27, .29, .31, .33, .35, .37, .395,
            .42, .44, .46, .48, .5, .53, .56, .585, .61, .64, .67,
            .7, .73, .76, .79, .825, .86, .895, .93, .97, 1.01, 1.045, 1.08, 1.12, 1.16, 1.2,
            1.24, 1.285, 1.33, 1.365, 1.4, 1.445, 1.49, 1.53, 1.57, 1.615, 1.66, 1.705, 1.75,
            1.8, 1.85, 1.9, 1.95, 2.0, 2.05, 2.1, 2.15, 2.205, 2.26, 2.315, 2.37,
            2.425, 2.48, 2.535, 2.59, 2.65, 2.71, 2.77, 2.83, 2.89, 2.95, 3.01, 3.07,
            3.135, 3.2,
        ),
    )

    /**
     * Reference 3.8, starting at 3 with step 1. Its 58 entries end at 60, which gives an accepted
     * range of 2.5 to 60.5, shorter than that of Curve3Point0 or Curve4Point0.
     */
    object Curve3Point8 : DiameterCurve(
        3.8,
        3,
        1,
        doubleArrayOf(
            .0063, .0087, .012, .016, .02, .024, .03, .034, .042, .05, .058,
            .068, .079, .09, .1015, .113, .126, .139, .1545, .17, .185,
            .2, .22, .24, .255, .27, .29, .31, .335, .36, .385, .41,
            .435, .46, .485, .51, .53, .55, .58, .61, .64, .67, .7,
            .73, .76, .79, .825, .86, .9, .94, .98, 1.02, 1.06, 1.1,
            1.14, 1.18, 1.225, 1.27,
        ),
    )

    /**
     * Reference 3.9, only 0.1 from Curve3Point8 but still far outside the 0.005 tolerance. Like
     * that table, it has 58 entries from 3 to 60.
     */
    object Curve3Point9 : DiameterCurve(
        3.9,
        3,
        1,
        doubleArrayOf(
            .0065, .0090, .012, .016, .020, .025, .031,
            .035, .043, .051, .060, .070, .081, .092, .1045, .117, .130,
            .143, .158, .173, .1865, .200, .220, .240, .260, .280, .300,
            .320, .345, .370, .395, .420, .445, .470, .495, .520, .545,
            .570, .595, .620, .650, .680, .715, .750, .785, .820, .855,
            .890, .930, .970, 1.010, 1.050, 1.090, 1.130, 1.170, 1.210, 1.255,
            1.300,
        ),
    )

    /**
     * Reference 4.0, starting at 3 with step 1; its 98 entries end at 100, so the accepted range
     * is 2.5 to 100.5.
     */
    object Curve4Point0 : DiameterCurve(
        4.0,
        3,
        1,
        doubleArrayOf(
            .0067, .0093, .013, .017, .021, .026, .032, .037, .045, .053, .062, .073,
            .084, .095, .107, .120, .134, .147, .163, .178, .194,
            .210, .230, .250, .270, .290, .310, .330, .355, .380,
            .405, .430, .455, .480, .505, .530, .555, .580, .610, .640, .670, .700,
            .735, .770, .805, .840, .875, .910, .950, .990,
            1.030, 1.070, 1.115, 1.160, 1.205, 1.250, 1.290, 1.330, 1.380,
            1.430, 1.475, 1.520, 1.565, 1.61, 1.655, 1.700, 1.750,
            1.800, 1.850, 1.900, 1.955, 2.010, 2.065, 2.120, 2.180,
            2.240, 2.295, 2.350, 2.410, 2.470, 2.530, 2.590, 2.650,
            2.710, 2.780, 2.850, 2.915, 2.980, 3.045, 3.110, 3.180,
            3.250, 3.320, 3.390, 3.460, 3.530, 3.600, 3.670,
        ),
    )

    /**
     * Reference 4.5, starting at 3 with step 1, so diameter 10 reads entry (10 - 3) / 1 = 7.
     */
    object Curve4Point5 : DiameterCurve(
        4.5,
        3,
        1,
        doubleArrayOf(
            .0078, .0110, .015, .019, .025, .031, .037, .044, .053, .063, .074,
            .084, .097, .110, .124, .138, .154, .170, .185, .200,
            .220, .240, .260, .280, .305, .330,
            .355, .380, .405, .430, .460, .490, .515, .540, .570, .600,
            .630, .660, .695, .730, .765, .800, .835, .870, .910, .950, .990,
            1.03, 1.075, 1.120, 1.165, 1.210, 1.260, 1.310,
            1.360, 1.410, 1.460, 1.510, 1.565, 1.620, 1.670, 1.720, 1.770, 1.820,
            1.870, 1.920, 1.970, 2.02, 2.08, 2.14, 2.20, 2.26, 2.325, 2.39, 2.455, 2.52, 2.59, 2.66, 2.73, 2.8,
            2.87, 2.94, 2.985, 3.03, 3.13, 3.23, 3.30, 3.37, 3.45, 3.53,
            3.605, 3.68, 3.76, 3.84, 3.92, 4.00, 4.085, 4.17,
        ),
    )

    /**
     * The only table with step 2, starting at 4. Its entries stand for even diameters 4, 6, up to
     * 100, and valueAt maps each odd diameter from 5 up to the entry for the even diameter below
     * it.
     */
    object Curve4Point8 : DiameterCurve(
        4.8,
        4,
        2,
        doubleArrayOf(
            .0120, .0210, .0340, .0480, .0690, .0920, .1180, .1500,
            .1830, .2200, .2600, .3100, .3500, .4100, .4600, .5200, .5800,
            .6400, .7100, .7800, .8600, .9400, 1.0200, 1.1100, 1.2000, 1.3000,
            1.4000, 1.5100, 1.6100, 1.7300, 1.8400, 1.9400, 2.0500, 2.1600, 2.2800,
            2.4100, 2.5500, 2.6900, 2.8400, 3.0000, 3.1600, 3.3100, 3.450,
            3.6100, 3.780, 3.9400, 4.1100, 4.2800, 4.46,
        ),
    )

    /**
     * Reference 5.0, starting at 3 with step 1. Diameter 3 reads the first entry, and 2 gives
     * index -1, which is clamped to it.
     */
    object Curve5Point0 : DiameterCurve(
        5.0,
        3,
        1,
        doubleArrayOf(
            .0092, .0130, .018, .022, .028, .035, .043, .051, .062, .073, .085,
            .097, .110, .124, .140, .156, .173, .190,
            .210, .230, .250, .270, .295, .320,
            .345, .370, .395, .420, .450, .480,
            .510, .540, .570, .600, .635, .670, .705, .740,
            .775, .810, .850, .890, .935, .980,
            1.020, 1.060, 1.105, 1.150, 1.200, 1.250,
            1.300, 1.350, 1.405, 1.460, 1.515, 1.570,
            1.625, 1.680, 1.740, 1.800, 1.855, 1.910,
            1.965, 2.020, 2.075, 2.130, 2.190, 2.250, 2.315,
            2.380, 2.450, 2.520, 2.595, 2.670, 2.745, 2.820, 2.895,
            2.970, 3.050, 3.130, 3.205, 3.280, 3.340, 3.400,
            3.500, 3.600, 3.685, 3.770, 3.855, 3.940,
            4.025, 4.110, 4.200, 4.290, 4.380, 4.470, 4.560, 4.650,
        ),
    )

    /**
     * Reference 5.5, starting at 3 with step 1, so entry k stands for diameter 3 + k.
     */
    object Curve5Point5 : DiameterCurve(
        5.5,
        3,
        1,
        doubleArrayOf(
            .0100, .0140, .020, .025, .032, .040, .049, .058, .070, .083, .097,
            .110, .125, .140, .157, .175, .193, .210,
            .230, .250, .275, .300, .325, .350,
            .380, .410, .440, .470, .500, .530,
            .565, .600, .635, .670, .705, .740, .780, .820,
            .860, .900, .945, .990, 1.035, 1.080,
            1.130, 1.180, 1.230, 1.280, 1.335, 1.390,
            1.445, 1.500, 1.560, 1.620, 1.680, 1.740,
            1.800, 1.860, 1.925, 1.990, 2.050, 2.110,
            2.170, 2.230, 2.290, 2.350, 2.415, 2.480, 2.550,
            2.620, 2.695, 2.770, 2.845, 2.920, 3.000, 3.080, 3.160,
            3.240, 3.325, 3.410, 3.495, 3.580, 3.675,
            3.770, 3.860, 3.950, 4.045, 4.140, 4.240, 4.340,
            4.430, 4.520, 4.625, 4.730, 4.830, 4.930, 5.035, 5.140,
        ),
    )

    /**
     * Reference 6.0. A reference of 6.004 still selects it, while 6.01 is 0.01 away and selects no
     * table.
     */
    object Curve6Point0 : DiameterCurve(
        6.0,
        3,
        1,
        doubleArrayOf(
            .0120, .0160, .023, .028, .036, .045, .055,
            .065, .080, .093, .108,
            .123, .139, .155, .174, .194, .212, .230,
            .255, .280, .305, .330, .360, .390,
            .420, .450, .485, .520, .555, .590,
            .625, .660, .700, .740, .780, .820, .860,
            .900, .950, 1.000, 1.045, 1.090, 1.140, 1.190,
            1.245, 1.300, 1.355, 1.410, 1.470, 1.530, 1.590,
            1.650, 1.715, 1.780, 1.845, 1.910, 1.980, 2.050, 2.115,
            2.180, 2.250, 2.320, 2.380, 2.440, 2.505, 2.570, 2.645, 2.720,
            2.795, 2.870, 2.950, 3.030, 3.115, 3.200, 3.290, 3.380,
            3.475, 3.570, 3.660, 3.750, 3.845, 3.940, 4.035, 4.130,
            4.235, 4.340, 4.450, 4.560, 4.670, 4.780, 4.890,
            5.000, 5.110, 5.220, 5.335, 5.450, 5.565, 5.680,
        ),
    )

    /**
     * Reference 6.5, starting at 3 with step 1. Its 98 entries end at 100, so the accepted range
     * is 2.5 to 100.5.
     */
    object Curve6Point5 : DiameterCurve(
        6.5,
        3,
        1,
        doubleArrayOf(
            .0130,
            .0180,
            .025,
            .031,
            .040,
            .051,
            .061,
            .075,
            .090,
            .103,
            .120,
            .135,
            .153,
            .172,
            .191,
            .210,
            .235,
            .260,
            .285,
            .310,
            .335,
            .360,
            .395,
            .430,
            .460,
            .490,
            .525,
            .560,
            .600,
            .640,
            .680,
            .720,
            .760,
            .800,
            .850,
            .900,
            .945,
            .990,
            1.035,
            1.080,
            1.140,
            1.200,
            1.250,
            1.300,
            1.355,
            1.410,
            1.475,
            1.540,
            1.605,
            1.670,
            1.735,
            1.800,
            1.875,
            1.950,
            2.015,
            2.080,
            2.155,
            2.230,
            2.300,
            2.370,
            2.445,
            2.520,
            2.590,
            2.660,
            2.735,
            2.810,
            2.890,
            2.970,
            3.055,
            3.140,
            3.230,
            3.320,
            3.415,
            3.510,
            3.605,
            3.700,
            3.800,
            3.900,
            4.005,
            4.110,
            4.215,
            4.320,
            4.430,
            4.540,
            4.655,
            4.770,
            4.880,
            4.990,
            5.105,
            5.220,
            5.345,
            5.470,
            5.580,
            5.690,
            5.810,
            5.930,
            6.060,
            6.190,
        ),
    )

    /**
     * Reference 7.0, with the same layout as Curve6Point5: 98 entries covering diameters 3 to 100.
     */
    object Curve7Point0 : DiameterCurve(
        7.0,
        3,
        1,
        doubleArrayOf(
            .0150,
            .0200,
            .029,
            .037,
            .045,
            .057,
            .069,
            .082,
            .098,
            .114,
            .132,
            .150,
            .169,
            .189,
            .209,
            .230,
            .255,
            .280,
            .310,
            .340,
            .370,
            .400,
            .430,
            .460,
            .495,
            .530,
            .570,
            .610,
            .655,
            .700,
            .740,
            .780,
            .830,
            .880,
            .925,
            .970,
            1.020,
            1.070,
            1.125,
            1.180,
            1.240,
            1.300,
            1.355,
            1.410,
            1.475,
            1.540,
            1.605,
            1.670,
            1.740,
            1.810,
            1.885,
            1.960,
            2.035,
            2.110,
            2.190,
            2.270,
            2.345,
            2.420,
            2.495,
            2.570,
            2.650,
            2.730,
            2.805,
            2.880,
            2.965,
            3.050,
            3.140,
            3.230,
            3.325,
            3.420,
            3.520,
            3.620,
            3.715,
            3.810,
            3.925,
            4.040,
            4.150,
            4.260,
            4.365,
            4.470,
            4.585,
            4.700,
            4.820,
            4.940,
            5.060,
            5.180,
            5.300,
            5.420,
            5.545,
            5.670,
            5.795,
            5.920,
            6.045,
            6.170,
            6.300,
            6.430,
            6.565,
            6.700,
        ),
    )

    /**
     * Reference 7.5, with the same layout: 98 entries covering diameters 3 to 100.
     */
    object Curve7Point5 : DiameterCurve(
        7.5,
        3,
        1,
        doubleArrayOf(
            .0170,
            .0230,
            .032,
            .042,
            .051,
            .064,
            .076,
            .090,
            .108,
            .125,
            .144,
            .164,
            .182,
            .200,
            .225,
            .250,
            .275,
            .300,
            .335,
            .370,
            .400,
            .430,
            .465,
            .500,
            .540,
            .580,
            .620,
            .660,
            .710,
            .760,
            .805,
            .850,
            .900,
            .950,
            1.000,
            1.050,
            1.105,
            1.160,
            1.220,
            1.280,
            1.340,
            1.400,
            1.465,
            1.530,
            1.600,
            1.670,
            1.740,
            1.810,
            1.890,
            1.970,
            2.045,
            2.120,
            2.200,
            2.280,
            2.365,
            2.450,
            2.535,
            2.620,
            2.700,
            2.780,
            2.865,
            2.950,
            3.030,
            3.110,
            3.210,
            3.310,
            3.410,
            3.510,
            3.615,
            3.720,
            3.820,
            3.920,
            4.030,
            4.140,
            4.255,
            4.370,
            4.485,
            4.600,
            4.710,
            4.820,
            4.945,
            5.070,
            5.195,
            5.320,
            5.445,
            5.570,
            5.700,
            5.830,
            5.960,
            6.090,
            6.225,
            6.360,
            6.495,
            6.630,
            6.770,
            6.910,
            7.055,
            7.200,
        ),
    )

    /**
     * Reference 8.0, the largest in the registry, also with 98 entries from 3 to 100. Any
     * reference above 8.005 finds no table.
     */
    object Curve8Point0 : DiameterCurve(
        8.0,
        3,
        1,
        doubleArrayOf(
            .0180,
            .0260,
            .036,
            .047,
            .058,
            .071,
            .080,
            .100,
            .120,
            .138,
            .158,
            .179,
            .199,
            .220,
            .250,
            .280,
            .305,
            .330,
            .365,
            .400,
            .435,
            .470,
            .505,
            .540,
            .585,
            .630,
            .675,
            .720,
            .770,
            .820,
            .870,
            .920,
            .970,
            1.020,
            1.075,
            1.130,
            1.190,
            1.250,
            1.315,
            1.380,
            1.445,
            1.510,
            1.580,
            1.650,
            1.725,
            1.800,
            1.875,
            1.950,
            2.035,
            2.120,
            2.205,
            2.290,
            2.375,
            2.460,
            2.545,
            2.630,
            2.720,
            2.810,
            2.900,
            2.990,
            3.080,
            3.170,
            3.275,
            3.380,
            3.485,
            3.590,
            3.695,
            3.800,
            3.910,
            4.020,
            4.135,
            4.250,
            4.365,
            4.480,
            4.600,
            4.720,
            4.835,
            4.950,
            5.085,
            5.220,
            5.345,
            5.470,
            5.595,
            5.720,
            5.860,
            6.000,
            6.135,
            6.270,
            6.410,
            6.550,
            6.690,
            6.830,
            6.975,
            7.120,
            7.280,
            7.440,
            7.585,
            7.730,
        ),
    )
}
