/*
 * Extracts price packages by searching each entry's JSON text for key substrings instead of
 * reading parsed fields. parsePrices turns each entry into text. extractValue cuts the slice after
 * a key up to the next comma. keepDigits with padDecimals, or cleanText, then turns that slice
 * into a display string. Prices come out with at least two decimals; the headline is uppercased
 * and may be null.
 */
@file:JvmName("PricesParser")

package ee.almemex.sync

import org.json.JSONArray
import org.json.JSONException

/**
 * Reads the measurement packages from the text of each price entry.
 */
@Throws(JSONException::class)
fun parsePrices(prices: JSONArray): List<MeasurementPackage> {
    val result = mutableListOf<MeasurementPackage>()

    for (i in 0 until prices.length()) {
        // The entry is serialized back to JSON text, so key order and formatting decide what the
        // searches below find.
        val priceAsString = prices.get(i).toString()
        val pricePerPicture = extractPrice(priceAsString, "price_per_picture\":")
        val measurementCount = extractNumber(priceAsString, "measurements\":", false)
        val price = extractPrice(priceAsString, "price\":")
        val headline = extractHeadline(priceAsString)

        val measurementPackage = MeasurementPackage(pricePerPicture, measurementCount, price, headline)
        result.add(measurementPackage)
    }

    return result
}

private fun extractHeadline(priceString: String): String? {
    val value = extractValue(priceString, "headline\":\"")
    if (value != null) {
        val headline = cleanText(value)
        return headline.uppercase()
    }
    return null
}

private fun extractPrice(priceString: String, name: String): String {
    val priceAsString = extractNumber(priceString, name, true)
    return padDecimals(priceAsString)
}

/**
 * Pads to two decimals: "12" becomes "12." and then "12.00", "12.5" becomes "12.50", and "12.50"
 * is unchanged.
 */
private fun padDecimals(value: String): String {
    var price = value
    if (!price.contains(".")) {
        price += "."
    }
    val decimalPointIndex = price.indexOf(".")
    // For "12." the point is at index 2 and the length is 3; since 2 > 0 and 2 > 1, "00" is added.
    if (decimalPointIndex > price.length - 3) {
        if (decimalPointIndex > price.length - 2) {
            price += "00"
        } else {
            price += "0"
        }
    }
    return price
}


private fun extractNumber(priceAsString: String, name: String, hasDecimal: Boolean): String {
    // A missing key makes the !! throw NullPointerException, not JSONException.
    return keepDigits(extractValue(priceAsString, name)!!, hasDecimal)
}

private fun extractValue(priceString: String, valueName: String): String? {
    val valueIndex = priceString.indexOf(valueName)
    if (valueIndex != -1) {
        var value = priceString.substring(valueIndex + valueName.length)
        var endIndex = value.indexOf(",")
        // With no comma after the key, the last character is dropped, so a final `9.5}` becomes
        // `9.5`.
        if (endIndex == -1) {
            endIndex = value.length - 1
        }
        value = value.substring(0, endIndex)
        return value
    }
    return null
}

/**
 * Replaces "_" with " " and removes " characters.
 */
private fun cleanText(sequence: CharSequence): String {
    val sb = StringBuilder(sequence.length)
    for (i in 0 until sequence.length) {
        val c = sequence[i]
        if (c == '_') {
            sb.append(" ")
        } else if (c != '"') {
            sb.append(c)
        }
    }
    return sb.toString()
}

/**
 * Keeps only digits, plus every '.' when hasDecimal is set; signs, quotes and braces are removed,
 * so `"9.5}` becomes `9.5`.
 */
private fun keepDigits(sequence: CharSequence, hasDecimal: Boolean): String {
    val sb = StringBuilder(sequence.length)
    for (i in 0 until sequence.length) {
        val c = sequence[i]
        if (hasDecimal && c == '.') {
            sb.append(c)
        } else if (c in '0'..'9') {
            sb.append(c)
        }
    }
    return sb.toString()
}
