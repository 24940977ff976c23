/*
 * Pairs a form field's text with its ValidationState and derives checks from it, where
 * isAcceptable counts BLANK as acceptable but isValid does not.
 */
package ee.almemex.registration

import java.io.Serializable

data class FieldState(val value: String?, val validation: ValidationState) : Serializable {
    val isNotBlank: Boolean
        get() = validation != ValidationState.BLANK

    val isValid: Boolean
        get() = validation == ValidationState.VALID

    val isAcceptable: Boolean
        get() = validation == ValidationState.VALID || validation == ValidationState.BLANK

}
