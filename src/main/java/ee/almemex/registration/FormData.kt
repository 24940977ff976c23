/*
 * Name and passphrase must be VALID, while email passes when VALID or BLANK.
 */
package ee.almemex.registration

data class RegistrationForm(val name: FieldState, val email: FieldState, val passphrase: FieldState) {
    val isValid: Boolean get() = name.isValid && email.validation != ValidationState.INVALID && passphrase.isValid
}
