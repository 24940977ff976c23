package ee.almemex.util.features

// Feature keys that are skipped when enabling features
val legacyFeatureKeys = listOf(
    "panorama",
    "containers",
    "density",
    "feat_dammix_gost",
    "top_diameter_percentage",
    "pile_height_steps",
    "coef_truck",
    "polish_formula")
