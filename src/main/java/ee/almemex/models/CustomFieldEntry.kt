package ee.almemex.models

import java.io.Serializable

/** A single answer to one custom field. */
data class CustomFieldEntry(
    val fieldKey: String,
    val value: String?
) : Serializable
